// Stand-in of the form platform: the current request's organisation and login channel (set by the runner's login).
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext();

    private long orgId;
    private long channelId;

    public static RequestContext get() {
        return current;
    }

    public static RequestContext getOrCreate() {
        return current;
    }

    public static void reset() {
        current = new RequestContext();
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    /** The channel the logged-in dealer user acts for, 0 for none. */
    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public String getClientFullContextPath() {
        return "http://localhost:8080/";
    }
}
