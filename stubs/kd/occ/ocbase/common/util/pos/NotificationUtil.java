// Small working replacement of the OCC base module: notifications shown on a view.
package kd.occ.ocbase.common.util.pos;

import kd.bos.form.IFormView;

public class NotificationUtil {
    public static void showTipNotification(String msg, IFormView view, int durationMs) {
        view.showTipNotification(msg, durationMs);
    }
}
