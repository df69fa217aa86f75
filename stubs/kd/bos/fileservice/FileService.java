// Stand-in of the form platform: a file service that serves stored files by their url.
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {
    InputStream getInputStream(String url);
}
