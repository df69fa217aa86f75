// Stand-in of the form platform: the grid of an entry; its selection lives in the view's model.
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.host.FormView;

public class EntryGrid extends Control {
    public EntryGrid(String key, FormView view) {
        super(key, view);
    }

    public int[] getSelectRows() {
        return view.model().getSelectRows(key);
    }

    public void selectRows(int row, boolean focus) {
        view.model().setSelectRows(key, new int[] {row});
    }

    public void addRowClickListener(RowClickEventListener listener) {
        view.listeners("rowclick", key).add(listener);
    }

    public void setColumnProperty(String field, String property, Object value) {
        view.state(property, key + "." + field, value instanceof LocaleString ? value.toString() : value);
    }
}
