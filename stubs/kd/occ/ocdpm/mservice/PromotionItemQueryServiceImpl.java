// Stand-in of the app's promotion item query service (the promotion engine is not in the tree): finds the policies of items.
package kd.occ.ocdpm.mservice;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Input: {"itemIds":[1,2]} (ids of ocdbd_iteminfo). Answer: {"policies":[{"id":..,"billno":"..","promotetype":"<type
 * number>","itemIds":[..]}]}, one entry per audited policy whose rule rows name a requested item, with those items.
 */
public class PromotionItemQueryServiceImpl {
    public JSONObject promotionItemSearch(String json) {
        JSONObject request = JSON.parseObject(json);
        JSONArray itemIds = request == null ? null : request.getJSONArray("itemIds");
        if (itemIds == null) {
            throw new IllegalArgumentException("expected {\"itemIds\":[id,...]}");
        }
        List<Long> wanted = itemIds.toJavaList(Long.class);
        QFilter filter = new QFilter("status", "=", "C").and("entryentity.item.id", "in", wanted);
        JSONArray policies = new JSONArray();
        for (DynamicObject policy : BusinessDataServiceHelper.load("ocdpm_promotepolicy", "id", filter.toArray())) {
            JSONArray matched = new JSONArray();
            for (DynamicObject rule : policy.getDynamicObjectCollection("entryentity")) {
                long item = rule.getLong("item_id");
                if (wanted.contains(item) && !matched.contains(item)) {
                    matched.add(item);
                }
            }
            DynamicObject type = policy.getDynamicObject("promotetype");
            JSONObject found = new JSONObject(true);
            found.put("id", policy.getPkValue());
            found.put("billno", policy.getString("billno"));
            found.put("promotetype", type == null ? null : type.getString("number"));
            found.put("itemIds", matched);
            policies.add(found);
        }
        JSONObject answer = new JSONObject();
        answer.put("policies", policies);
        return answer;
    }
}
