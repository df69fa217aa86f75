// Small working replacement of the OCC base module: base of bill edit plug-ins, with short hands on the data model.
package kd.occ.ocbase.formplugin.base;

import java.math.BigDecimal;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.FieldEdit;

public abstract class OcbaseBillPlugin extends AbstractBillPlugIn {
    protected static final BigDecimal ZERO = BigDecimal.ZERO;

    /** False while setValue(key, value, row, false) runs: the subclass's propertyChanged then skips that one change. */
    protected boolean triggerChangeEvent = true;

    protected void setValue(String key, Object value) {
        getModel().setValue(key, value);
    }

    protected void setValue(String key, Object value, int row) {
        getModel().setValue(key, value, row);
    }

    /** fireChangeEvent false: the change event of this set is swallowed; the flag is on again afterwards either way. */
    protected void setValue(String key, Object value, int row, boolean fireChangeEvent) {
        if (fireChangeEvent) {
            setValue(key, value, row);
            return;
        }
        triggerChangeEvent = false;
        getModel().setValue(key, value, row);
        triggerChangeEvent = true;
    }

    protected Object getValue(String key, int row) {
        return getModel().getValue(key, row);
    }

    protected int createNewEntryRow(String entryKey) {
        return getModel().createNewEntryRow(entryKey);
    }

    /** The pk of the base data in that entry cell, null when the row or the value is missing. */
    protected Object getEntryF7PKValue(String entryKey, String fieldKey, int row) {
        DynamicObject rowInfo = getRowInfo(entryKey, row);
        DynamicObject value = rowInfo == null ? null : rowInfo.getDynamicObject(fieldKey);
        return value == null ? null : value.getPkValue();
    }

    protected DynamicObject getF7Value(String fieldKey, int row) {
        return (DynamicObject) getModel().getValue(fieldKey, row);
    }

    /** The entry row, or null when the entry has no such row. */
    protected DynamicObject getRowInfo(String entryKey, int row) {
        DynamicObjectCollection rows = getModel().getEntryEntity(entryKey);
        return rows != null && row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    protected void setMustInput(String fieldKey, boolean mustInput) {
        FieldEdit edit = getView().getControl(fieldKey);
        edit.setMustInput(mustInput);
    }
}
