// Stand-in of the form platform: flat queries over the in-memory store; a selected entry path gives one row per entry row.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        List<String[]> columns = new ArrayList<>();
        String entry = null;
        for (String column : selectFields.split(",")) {
            String[] parts = column.trim().split("\\s+");
            String path = parts[0];
            columns.add(new String[] {path, parts.length > 1 ? parts[1] : path});
            if (path.contains(".") && entry == null) {
                entry = path.substring(0, path.indexOf('.'));
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject record : Store.get().query(entity, filters)) {
            List<DynamicObject> rows = entry != null && record.get(entry) instanceof DynamicObjectCollection
                ? record.getDynamicObjectCollection(entry) : new ArrayList<>();
            if (rows.isEmpty()) {
                rows = java.util.Collections.singletonList(null);
            }
            for (DynamicObject entryRow : rows) {
                DynamicObject row = new DynamicObject(null);
                for (String[] column : columns) {
                    Object value = column[0].contains(".") && entryRow != null
                        ? entryRow.get(column[0].substring(column[0].indexOf('.') + 1)) : record.get(column[0]);
                    row.set(column[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                result.add(row);
            }
        }
        return result;
    }
}
