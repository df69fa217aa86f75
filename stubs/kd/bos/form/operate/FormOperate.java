// Stand-in of the form platform: an operation run from a form or list view.
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRow;

public class FormOperate extends AbstractOperate {
    private final ListSelectedRow listFocusRow;

    public FormOperate(String operateKey, ListSelectedRow listFocusRow) {
        super(operateKey);
        this.listFocusRow = listFocusRow;
    }

    public ListSelectedRow getListFocusRow() {
        return listFocusRow;
    }
}
