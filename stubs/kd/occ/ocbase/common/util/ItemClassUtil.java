// Small working replacement of the OCC base module: the item classes a promotion may use.
package kd.occ.ocbase.common.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ItemClassUtil {
    /** Filter on mdr_item_class: audited and enabled; for link "A" also only classes of items the channels sell. */
    public static QFilter getItemClassFilter(String promlink, List<Long> saleChannelIds) {
        QFilter filter = F7Utils.getCommonStatusFilter();
        if (!"A".equals(promlink)) {
            return filter;
        }
        Set<Object> classIds = new HashSet<>();
        for (Long channelId : saleChannelIds) {
            QFilter[] items = {ItemNSaleControlUtil.getMyItemFilter(channelId, false)};
            for (DynamicObject item : BusinessDataServiceHelper.load("ocdbd_iteminfo", "itemclassentity.goodsclasssid", items)) {
                for (DynamicObject row : item.getDynamicObjectCollection("itemclassentity")) {
                    if (row.getDynamicObject("goodsclasssid") != null) {
                        classIds.add(row.getDynamicObject("goodsclasssid").getPkValue());
                    }
                }
            }
        }
        return filter.and(new QFilter("id", "in", classIds));
    }
}
