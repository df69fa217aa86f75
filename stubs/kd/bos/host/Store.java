// Stand-in of the form platform: the in-memory data store, one table of records per entity.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.FieldProperty;
import kd.bos.orm.query.QFilter;

public class Store {
    /**
     * All records live in this one static in-memory object, not in the database the platform uses.
     * reset() swaps in an empty store, so every table and the id counter start over.
     */
    private static Store current = new Store();

    /** Records in stored form: base data as pks, entries as lists of row maps. */
    private final Map<String, Map<String, Map<String, Object>>> tables = new LinkedHashMap<>();
    private long nextId = 1_000_000_000L;

    public static Store get() {
        return current;
    }

    public static void reset() {
        current = new Store();
    }

    /** Key of a pk whatever its type: 5, 5L, "5" and '5' are the same record. */
    public static String pkKey(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return new BigDecimal(pk.toString()).stripTrailingZeros().toPlainString();
        }
        return pk == null ? null : pk.toString();
    }

    public static boolean isEmptyPk(Object pk) {
        String key = pkKey(pk);
        return key == null || key.isEmpty() || "0".equals(key);
    }

    /**
     * Ids here come from a plain counter that starts at 1000000000 and goes up by one per call,
     * not from the platform's id generator.
     */
    public long newId() {
        return nextId++;
    }

    private Map<String, Map<String, Object>> table(String entity) {
        return tables.computeIfAbsent(entity, e -> new LinkedHashMap<>());
    }

    public DynamicObject load(String entity, Object pk) {
        Map<String, Object> stored = table(entity).get(pkKey(pk));
        return stored == null ? null : materialize(entity, stored, new HashMap<>());
    }

    /** The referenced record, or an object holding just the pk when the store has none. */
    public DynamicObject loadRef(String entity, Object pk) {
        DynamicObject found = load(entity, pk);
        if (found == null) {
            found = new DynamicObject(typeOf(entity));
            found.values().put("id", pk instanceof Number ? (Object) ((Number) pk).longValue() : pk);
        }
        return found;
    }

    /**
     * Every stored record of the entity is built into an object and tested against the filters in
     * Java through QFilter.testAll, rather than the filters being turned into a database query as
     * the platform does.
     */
    public List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> stored : new ArrayList<>(table(entity).values())) {
            DynamicObject record = materialize(entity, stored, new HashMap<>());
            if (QFilter.testAll(record, filters)) {
                result.add(record);
            }
        }
        return result;
    }

    public DynamicObject save(DynamicObject record) {
        assignIds(record);
        table(record.getDataEntityType().getName()).put(pkKey(record.getPkValue()), stored(record));
        return record;
    }

    /** Saves a form's record: fields it holds as it loaded them keep what the store holds now (another update may have set them). */
    public DynamicObject save(DynamicObject record, DynamicObject loaded) {
        Map<String, Object> now = loaded == null ? null : table(record.getDataEntityType().getName()).get(pkKey(record.getPkValue()));
        save(record);
        if (now != null) {
            Map<String, Object> base = stored(loaded);
            table(record.getDataEntityType().getName()).get(pkKey(record.getPkValue()))
                .replaceAll((key, v) -> now.containsKey(key) && java.util.Objects.equals(v, base.get(key)) ? now.get(key) : v);
        }
        return record;
    }

    /** A copy of a record as new data: same values, no pks. */
    public DynamicObject copyAsNew(DynamicObject record) {
        DynamicObject copy = materialize(record.getDataEntityType().getName(), stored(record), new HashMap<>());
        clearIds(copy);
        return copy;
    }

    private static void clearIds(DynamicObject record) {
        record.values().put("id", 0L);
        for (Object value : record.values().values()) {
            if (value instanceof DynamicObjectCollection && !isLink((DynamicObjectCollection) value)) {
                ((DynamicObjectCollection) value).forEach(Store::clearIds);
            }
        }
    }

    public void delete(String entity, Object pk) {
        table(entity).remove(pkKey(pk));
    }

    /** Puts a record given as JSON (field keys, base data by pk, entries as row arrays) and returns its pk. */
    public Object put(String entity, Map<String, Object> json) {
        return save(materialize(entity, json, new HashMap<>())).getPkValue();
    }

    /** Whether any stored record refers to that record of the entity through a base-data field. */
    public boolean isReferenced(String entity, Object pk) {
        for (Map.Entry<String, Map<String, Map<String, Object>>> table : tables.entrySet()) {
            EntityType type = typeOf(table.getKey());
            for (Map<String, Object> stored : table.getValue().values()) {
                if (type != null && refers(type, stored, entity, pkKey(pk))) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static boolean refers(EntityType type, Map<String, Object> stored, String entity, String key) {
        for (Map.Entry<String, Object> value : stored.entrySet()) {
            FieldProperty field = type.field(value.getKey());
            EntityType entry = type.entries().get(value.getKey());
            if (field != null && field.isRef() && entity.equals(field.getRef())) {
                Object v = value.getValue();
                for (Object pk : v instanceof List ? (List<Object>) v : java.util.Collections.singletonList(v)) {
                    if (key.equals(pkKey(pk))) {
                        return true;
                    }
                }
            } else if (entry != null) {
                for (Map<String, Object> row : (List<Map<String, Object>>) value.getValue()) {
                    if (refers(entry, row, entity, key)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static EntityType typeOf(String entity) {
        return EntityMetadataCache.getFormMeta(entity) == null ? null : EntityMetadataCache.getDataEntityType(entity);
    }

    private void assignIds(DynamicObject record) {
        if (isEmptyPk(record.getPkValue())) {
            record.values().put("id", newId());
        }
        for (Object value : record.values().values()) {
            if (value instanceof DynamicObjectCollection && !isLink((DynamicObjectCollection) value)) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }

    private static boolean isLink(DynamicObjectCollection rows) {
        return rows.getDynamicObjectType() != null && rows.getDynamicObjectType().isLink();
    }

    private static Map<String, Object> stored(DynamicObject record) {
        Map<String, Object> stored = new LinkedHashMap<>();
        for (Map.Entry<String, Object> value : record.values().entrySet()) {
            Object v = value.getValue();
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(isLink((DynamicObjectCollection) v) ? pkOf(row.get("fbasedataid")) : stored(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = pkOf(v);
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            stored.put(value.getKey(), v);
        }
        return stored;
    }

    private static Object pkOf(Object ref) {
        return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
    }

    private DynamicObject materialize(String entity, Map<String, Object> stored, Map<String, DynamicObject> memo) {
        DynamicObject record = new DynamicObject(typeOf(entity));
        if (stored.get("id") != null) {
            memo.put(entity + ":" + pkKey(stored.get("id")), record);
        }
        fill(record, stored, memo);
        return record;
    }

    @SuppressWarnings("unchecked")
    private void fill(DynamicObject record, Map<String, Object> stored, Map<String, DynamicObject> memo) {
        EntityType type = record.getDataEntityType();
        for (Map.Entry<String, Object> value : stored.entrySet()) {
            String key = value.getKey();
            Object v = value.getValue();
            FieldProperty field = type == null ? null : type.field(key);
            EntityType entry = type == null ? null : type.entries().get(key);
            if (entry != null && v instanceof List) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(key);
                for (Map<String, Object> rowValues : (List<Map<String, Object>>) v) {
                    DynamicObject row = new DynamicObject(entry);
                    fill(row, rowValues, memo);
                    rows.add(row);
                }
            } else if (field != null && "bd".equals(field.getType())) {
                record.values().put(key, resolve(field.getRef(), v, memo));
            } else if (field != null && "mbd".equals(field.getType())) {
                List<Object> refs = new ArrayList<>();
                for (Object pk : v instanceof List ? (List<Object>) v : java.util.Collections.singletonList(v)) {
                    refs.add(resolve(field.getRef(), pk, memo));
                }
                record.set(key, refs);
            } else if (!"seq".equals(key)) {
                record.set(key, v);
            }
        }
    }

    private DynamicObject resolve(String entity, Object pk, Map<String, DynamicObject> memo) {
        if (pk instanceof DynamicObject || isEmptyPk(pk)) {
            return (DynamicObject) (pk instanceof DynamicObject ? pk : null);
        }
        DynamicObject known = memo.get(entity + ":" + pkKey(pk));
        if (known != null) {
            return known;
        }
        Map<String, Object> stored = table(entity).get(pkKey(pk));
        return stored == null ? loadRef(entity, pk) : materialize(entity, stored, memo);
    }
}
