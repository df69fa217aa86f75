// Stand-in of the form platform: a button (also an upload button).
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;
import kd.bos.host.FormView;

public class Button extends Control {
    public Button(String key, FormView view) {
        super(key, view);
    }

    public void addUploadListener(UploadListener listener) {
        view.listeners("upload", key).add(listener);
    }
}
