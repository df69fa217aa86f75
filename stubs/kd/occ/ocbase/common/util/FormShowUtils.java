// Small working replacement of the OCC base module: builds the parameters that open a picker list or a form.
package kd.occ.ocbase.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class FormShowUtils {
    /** A list of the records of formId to pick from, with those filters; the host's pickers take no select or look-up mode. */
    public static ListShowParameter openChooseList(String caption, String formId, ShowType showType, List<QFilter> filters,
            boolean multiSelect, boolean lookUp) {
        ListShowParameter param = new ListShowParameter();
        param.setCaption(caption);
        param.setFormId(formId);
        param.getOpenStyle().setShowType(showType);
        param.getListFilterParameter().getQFilters().addAll(filters);
        return param;
    }

    /** A form with those custom params; the host opens a form alike whatever the status. */
    public static FormShowParameter openNewForm(String caption, String formId, ShowType showType, OperationStatus status,
            Map<String, Object> customParams) {
        FormShowParameter param = new FormShowParameter();
        param.setCaption(caption);
        param.setFormId(formId);
        param.getOpenStyle().setShowType(showType);
        param.getCustomParams().putAll(customParams);
        return param;
    }
}
