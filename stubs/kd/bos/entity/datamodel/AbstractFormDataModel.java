// Stand-in of the form platform: one model over one live data object; value changes reach the view's plug-ins.
package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.FieldProperty;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.host.FormView;

public class AbstractFormDataModel implements IDataModel {
    protected final FormView view;
    protected final EntityType type;
    protected DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, int[]> selectedRows = new HashMap<>();
    private int init;

    public AbstractFormDataModel(FormView view, EntityType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    /** Replaces the data object (new data or a loaded record). */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
        selectedRows.clear();
    }

    public EntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        // includeEntries is ignored in this stub, which always keeps its entry rows in memory,
        // whereas on the platform passing true makes the model also load entry rows that might
        // otherwise not be loaded yet.
        return data;
    }

    /** The type owning the field, or null when neither the header nor an entry declares it. */
    public EntityType ownerOf(String key) {
        return type == null ? null : type.ownerOf(key);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        EntityType owner = ownerOf(key);
        if (owner == null || owner == type) {
            return data.get(key);
        }
        DynamicObject target = getEntryRowEntity(owner.getName(), row < 0 ? getEntryCurrentRowIndex(owner.getName()) : row);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        EntityType owner = ownerOf(key);
        if (owner == null) {
            throw new IllegalArgumentException("no field " + key + " on " + type.getName());
        }
        FieldProperty field = owner.field(key);
        DynamicObject target = data;
        int rowIndex = 0;
        int parentRow = -1;
        if (owner != type) {
            rowIndex = row < 0 ? getEntryCurrentRowIndex(owner.getName()) : row;
            target = getEntryEntity(owner.getName()).get(rowIndex);
            if (owner.getParent() != type) {
                parentRow = getEntryCurrentRowIndex(owner.getParent().getName());
            }
        }
        Object oldValue = target.get(key);
        Object newValue = field.coerce(value);
        if (field.same(oldValue, newValue)) {
            return;
        }
        target.values().put(key, newValue);
        if (init == 0) {
            view.firePropertyChanged(new PropertyChangedArgs(field,
                new ChangeData[] {new ChangeData(target, rowIndex, parentRow, oldValue, newValue)}));
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        EntityType entry = type.entry(entryKey);
        if (entry == null) {
            throw new IllegalArgumentException("no entry " + entryKey + " on " + type.getName());
        }
        if (entry.getParent() == type) {
            return data.getDynamicObjectCollection(entryKey);
        }
        String parentKey = entry.getParent().getName();
        DynamicObject parent = getEntryRowEntity(parentKey, getEntryCurrentRowIndex(parentKey));
        return parent == null ? new DynamicObjectCollection(entry) : parent.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryEntity(entryKey).size();
        Integer row = currentRows.get(entryKey);
        return size == 0 ? -1 : row == null ? 0 : Math.min(row, size - 1);
    }

    public int[] getSelectRows(String entryKey) {
        int[] rows = selectedRows.get(entryKey);
        int size = getEntryEntity(entryKey).size();
        return rows == null ? new int[0] : Arrays.stream(rows).filter(r -> r < size).toArray();
    }

    /** Selects rows of an entry; the first becomes the focused row. */
    public void setSelectRows(String entryKey, int[] rows) {
        selectedRows.put(entryKey, rows);
        if (rows.length > 0) {
            currentRows.put(entryKey, rows[0]);
        }
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        int row = rows.size() - 1;
        setSelectRows(entryKey, new int[] {row});
        if (init == 0) {
            view.fireAfterAddRow(new AfterAddRowEventArgs(type.entry(entryKey)));
        }
        return row;
    }

    /** Deletes rows unless a plug-in cancels; true when they were deleted. */
    public boolean deleteEntryRows(String entryKey, int[] rows) {
        EntityType entry = type.entry(entryKey);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entry, rows);
        view.fireBeforeDeleteRow(before);
        if (before.isCancel()) {
            return false;
        }
        DynamicObjectCollection entryRows = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            entryRows.remove(sorted[i]);
        }
        selectedRows.remove(entryKey);
        view.fireAfterDeleteRow(new AfterDeleteRowEventArgs(entry));
        return true;
    }

    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (Object[] values : setter.rows) {
            // Rows added here fire neither an after-add-row nor a property-changed event in this
            // stub, whereas the platform's batch row creation raises after-add-row for the new
            // rows.
            DynamicObject row = rows.addNew();
            for (int i = 0; i < setter.fields.size() && i < values.length; i++) {
                row.set(setter.fields.get(i), values[i]);
            }
        }
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init = Math.max(0, init - 1);
    }
}
