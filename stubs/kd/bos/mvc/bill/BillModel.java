// Stand-in of the form platform: the model of a bill or base-data form.
package kd.bos.mvc.bill;

import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.host.FormView;

public class BillModel extends AbstractFormDataModel {
    public BillModel(FormView view, EntityType type) {
        super(view, type);
    }

    public Object getPKValue() {
        return data.getPkValue();
    }
}
