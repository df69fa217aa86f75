// Small working replacement of the OCC base module: whether a changed value really differs from the old one.
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;

public class CommonUtils {
    /** Null equals empty, numbers compare by value, data objects by pk. */
    public static boolean isRealChanged(ChangeData cd) {
        Object oldValue = comparable(cd.getOldValue());
        Object newValue = comparable(cd.getNewValue());
        if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
            return ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) != 0;
        }
        return !Objects.equals(oldValue, newValue);
    }

    private static Object comparable(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return value == null || value.toString().isEmpty() ? null : value;
    }
}
