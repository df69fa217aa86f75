// Stand-in of the form platform: the attachment file service; uploads are kept in memory by url.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class FileServiceFactory {
    private static final Map<String, byte[]> FILES = new HashMap<>();

    public static FileService getAttachmentFileService() {
        return url -> {
            byte[] data = FILES.get(url);
            if (data == null) {
                throw new IllegalArgumentException("no file at " + url);
            }
            return new ByteArrayInputStream(data);
        };
    }

    /** Stores an uploaded file and returns its url. */
    public static String upload(String name, byte[] data) {
        String url = "/attachments/" + (FILES.size() + 1) + "/" + name;
        FILES.put(url, data);
        return url;
    }
}
