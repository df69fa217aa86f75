// Stand-in of the form platform: a data object (record, entry row or link row) holding typed values.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.entity.FieldProperty;
import kd.bos.host.Store;

public class DynamicObject {
    private final EntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(EntityType type) {
        this.type = type;
        values.put("id", 0L);
        if (type == null) {
            return;
        }
        if (type.getParent() != null) {
            values.put("seq", 0);
        }
        for (String key : type.getFields().keySet()) {
            values.put(key, type.field(key).defaultValue());
        }
        for (EntityType entry : type.entries().values()) {
            values.put(entry.getName(), new DynamicObjectCollection(entry));
        }
    }

    public EntityType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String key) {
        if (values.containsKey(key)) {
            return values.get(key);
        }
        if (key.endsWith("_id") && values.containsKey(key.substring(0, key.length() - 3))) {
            Object ref = values.get(key.substring(0, key.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        // A key that is neither held nor the "_id" of a held reference gives null in this stub,
        // unlike the platform's DynamicObject, which throws for a property its type does not
        // declare.
        return null;
    }

    public Object get(int index) {
        return type == null ? null : get(type.propertyNames().get(index));
    }

    public void set(String key, Object value) {
        FieldProperty field = type == null ? null : type.field(key);
        if (field == null && key.endsWith("_id") && type != null) {
            FieldProperty refField = type.field(key.substring(0, key.length() - 3));
            if (refField != null && refField.isRef()) {
                values.put(refField.getName(), refField.coerce(value == null ? null : Store.get().loadRef(refField.getRef(), value)));
                return;
            }
        }
        if ("id".equals(key)) {
            value = value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : value;
        }
        values.put(key, field == null ? value : field.coerce(value));
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public long getLong(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        String s = v == null ? "" : v.toString().trim();
        return s.isEmpty() ? 0 : new BigDecimal(s).longValue();
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v == null ? "" : v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObject getDynamicObject(int index) {
        Object v = get(index);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    /** The values as they are held, for the store and the runner. */
    public Map<String, Object> values() {
        return values;
    }

    @Override
    public String toString() {
        Object number = values.get("number");
        return number == null || number.toString().isEmpty() ? String.valueOf(getPkValue()) : number.toString();
    }
}
