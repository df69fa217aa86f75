// Small working replacement of the OCC base module: the items a channel may sell.
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class ItemNSaleControlUtil {
    /**
     * Filter on ocdbd_iteminfo: shared items, the channel's own (create org = the channel) and, unless ownOnly, those
     * of the sales orgs of the enabled authorizations where the channel orders. Null without a channel.
     */
    public static QFilter getMyItemFilter(Long channelId, boolean ownOnly) {
        if (channelId == null) {
            return null;
        }
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(channelId);
        if (!ownOnly) {
            QFilter[] filters = {new QFilter("orderchannel", "=", channelId), new QFilter("enable", "=", "1")};
            for (DynamicObject authorize : BusinessDataServiceHelper.load("ocdbd_channel_authorize", "saleorg", filters)) {
                orgIds.add(DynamicObjectUtils.getPkValue(authorize, "saleorg"));
            }
        }
        return BaseDataServiceHelper.getBaseDataFilter("ocdbd_iteminfo", orgIds, true);
    }
}
