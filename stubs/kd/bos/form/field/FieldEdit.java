// Stand-in of the form platform: the edit control of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.host.FormView;

public class FieldEdit extends Control {
    public FieldEdit(String key, FormView view) {
        super(key, view);
    }

    public String getFieldKey() {
        return key;
    }

    public void setMustInput(boolean mustInput) {
        view.state("mustinput", key, mustInput);
    }
}
