// Stand-in of the app's open promotion service (the promotion engine is not in the tree): which policies are open today.
package kd.occ.ocdpm.mservice;

import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Answer: {"policies":[{"id":..,"billno":"..","promotetype":"<type number>"}]}, those of the given policies that are
 * audited and open now (effectivedate &lt;= now &lt;= expirationdate).
 */
public class OpenPromotionServiceImpl {
    public JSONObject queryOpenPromotion(List<Long> ids) {
        Date now = new Date();
        QFilter filter = new QFilter("id", "in", ids).and("status", "=", "C")
            .and("effectivedate", "<=", now).and("expirationdate", ">=", now);
        JSONArray policies = new JSONArray();
        for (DynamicObject policy : BusinessDataServiceHelper.load("ocdpm_promotepolicy", "id", filter.toArray())) {
            DynamicObject type = policy.getDynamicObject("promotetype");
            JSONObject open = new JSONObject(true);
            open.put("id", policy.getPkValue());
            open.put("billno", policy.getString("billno"));
            open.put("promotetype", type == null ? null : type.getString("number"));
            policies.add(open);
        }
        JSONObject answer = new JSONObject();
        answer.put("policies", policies);
        return answer;
    }
}
