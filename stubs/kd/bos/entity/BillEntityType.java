// Stand-in of the form platform: the main type of a bill or base-data entity.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class BillEntityType extends EntityType {
    public BillEntityType(String name, String displayName) {
        super(name, displayName);
    }

    /** Every entry and sub-entry by key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        for (EntityType entry : type.entries().values()) {
            all.put(entry.getName(), entry);
            collect(entry, all);
        }
    }
}
