// Small working replacement of the OCC base module: the item class of an item.
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class PosItemUtil {
    /** The class (mdr_item_class) of the item's first class row that has one, or null. */
    public static DynamicObject queryItemClass(DynamicObject item) {
        DynamicObjectCollection rows = item == null ? null : item.getDynamicObjectCollection("itemclassentity");
        if (rows != null) {
            for (DynamicObject row : rows) {
                if (row.getDynamicObject("goodsclasssid") != null) {
                    return row.getDynamicObject("goodsclasssid");
                }
            }
        }
        return null;
    }
}
