// Stand-in of the form platform: which base data an organisation may use. A record with no create org is shared;
// one with a create org is usable by that org only.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return getBaseDataFilter(entity, Collections.singletonList(orgId), true);
    }

    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeShared) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject record : Store.get().query(entity, null)) {
            DynamicObject org = record.getDynamicObject("createorg");
            if (org == null ? includeShared : orgIds.stream().anyMatch(id -> QFilter.norm(id).equals(QFilter.norm(org)))) {
                ids.add(record.getPkValue());
            }
        }
        return new QFilter("id", "in", ids);
    }
}
