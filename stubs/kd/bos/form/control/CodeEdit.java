// Stand-in of the form platform: a code editor bound to a text field of the model.
package kd.bos.form.control;

import kd.bos.host.FormView;

public class CodeEdit extends Control {
    public CodeEdit(String key, FormView view) {
        super(key, view);
    }

    public String getText() {
        Object text = view.getModel().getValue(key);
        return text == null ? "" : text.toString();
    }

    public void setText(String text) {
        view.getModel().setValue(key, text);
    }
}
