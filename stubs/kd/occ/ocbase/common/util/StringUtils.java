// Small working replacement of the OCC base module: emptiness of any value.
package kd.occ.ocbase.common.util;

public class StringUtils {
    /** True for null and for a value whose text is empty or blank. */
    public static boolean isEmpty(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }
}
