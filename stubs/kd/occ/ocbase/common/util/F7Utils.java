// Small working replacement of the OCC base module: the common filter of usable base data.
package kd.occ.ocbase.common.util;

import kd.bos.orm.query.QFilter;

public class F7Utils {
    /** Audited and enabled. */
    public static QFilter getCommonStatusFilter() {
        return new QFilter("status", "=", "C").and(new QFilter("enable", "=", "1"));
    }
}
