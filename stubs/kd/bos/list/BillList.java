// Stand-in of the form platform: the list control of a list view.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.host.FormView;

public class BillList extends Control {
    public BillList(String key, FormView view) {
        super(key, view);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return view.getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return view.focusedRow();
    }
}
