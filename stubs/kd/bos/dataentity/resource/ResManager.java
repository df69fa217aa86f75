// Stand-in of the form platform: resource texts; one language here, so the text is returned as given.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resKey, String project, Object... args) {
        return text;
    }
}
