// Small working replacement of the OCC base module: the channel of the logged-in dealer user.
package kd.occ.ocbase.business.b2b;

import kd.bos.context.RequestContext;

public class B2BUserHelper {
    /** The ocdbd_channel id the user acts for, 0 for none. */
    public static long getLoginChannelId() {
        return RequestContext.get().getChannelId();
    }
}
