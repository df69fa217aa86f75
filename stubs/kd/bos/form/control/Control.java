// Stand-in of the form platform: a control of a view, found by key.
package kd.bos.form.control;

import kd.bos.host.FormView;

public class Control {
    protected final String key;
    protected final FormView view;

    public Control(String key, FormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }
}
