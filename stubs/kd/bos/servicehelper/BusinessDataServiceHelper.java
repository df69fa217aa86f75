// Stand-in of the form platform: loads and saves business data in the in-memory store (records come back whole).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.get().load(entity, pk);
    }

    /**
     * selectProps is ignored, so the whole record comes back, unlike the platform, which loads
     * only the listed properties.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String selectProps) {
        return Store.get().load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, EntityType type) {
        return Store.get().load(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entity, String selectProps, QFilter[] filters) {
        List<DynamicObject> found = Store.get().query(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * selectProps is ignored here too, unlike the platform, which fills only the listed
     * properties.
     */
    public static DynamicObject[] load(String entity, String selectProps, QFilter[] filters) {
        return Store.get().query(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, EntityType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject record = Store.get().load(type.getName(), pk);
            if (record != null) {
                found.add(record);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] save(EntityType type, Object[] records) {
        DynamicObject[] saved = new DynamicObject[records.length];
        for (int i = 0; i < records.length; i++) {
            saved[i] = Store.get().save((DynamicObject) records[i]);
        }
        return saved;
    }
}
