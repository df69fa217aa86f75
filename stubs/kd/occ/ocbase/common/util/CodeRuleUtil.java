// Small working replacement of the OCC base module: the next bill number of an entity.
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CodeRuleUtil {
    /** PREFIX-000001 style, PREFIX being the entity number after its app part; one past the largest stored such number. */
    public static String getCodeRule(String entityNumber) {
        String prefix = entityNumber.substring(entityNumber.indexOf('_') + 1).toUpperCase() + "-";
        long last = 0;
        for (DynamicObject record : BusinessDataServiceHelper.load(entityNumber, "billno", null)) {
            String billno = record.getString("billno");
            if (billno != null && billno.startsWith(prefix) && billno.substring(prefix.length()).matches("\\d{1,18}")) {
                last = Math.max(last, Long.parseLong(billno.substring(prefix.length())));
            }
        }
        return String.format("%s%06d", prefix, last + 1);
    }
}
