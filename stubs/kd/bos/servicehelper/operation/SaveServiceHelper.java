// Stand-in of the form platform: writes records to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static void update(DynamicObject record) {
        Store.get().save(record);
    }

    public static void update(DynamicObject[] records) {
        for (DynamicObject record : records) {
            Store.get().save(record);
        }
    }

    public static Object[] save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            Store.get().save(record);
        }
        return records;
    }
}
