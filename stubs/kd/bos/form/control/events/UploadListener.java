// Stand-in of the form platform: listener of uploads.
package kd.bos.form.control.events;

public interface UploadListener {
    void afterUpload(UploadEvent evt);
}
