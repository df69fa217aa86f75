// Small working replacement of the OCC base module: null-safe primary keys of data objects.
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {
    /** The pk as a primitive long (callers compare with ==), 0 for null or new data. */
    public static long getPkValue(DynamicObject obj) {
        Object pk = obj == null ? null : obj.getPkValue();
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        return pk == null || pk.toString().isEmpty() ? 0L : Long.parseLong(pk.toString());
    }

    /** The pk of the base data in obj's property refProp, 0 when either is missing. */
    public static long getPkValue(DynamicObject obj, String refProp) {
        return obj == null ? 0L : getPkValue(obj.getDynamicObject(refProp));
    }
}
