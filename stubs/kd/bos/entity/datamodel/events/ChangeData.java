// Stand-in of the form platform: one changed value of a property change.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
    private final DynamicObject dataEntity;
    private final int rowIndex;
    private final int parentRowIndex;
    private final Object oldValue;
    private final Object newValue;

    public ChangeData(DynamicObject dataEntity, int rowIndex, int parentRowIndex, Object oldValue, Object newValue) {
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
        this.parentRowIndex = parentRowIndex;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /** The row (or header) object whose value changed. */
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** Row of the field's own entry; 0 for a header field. */
    public int getRowIndex() {
        return rowIndex;
    }

    /** Row of the parent entry for a sub-entry field, else -1. */
    public int getParentRowIndex() {
        return parentRowIndex;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
