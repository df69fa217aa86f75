// Stand-in of the app's promotion policy service (the promotion engine is not in the tree): discount-rate promotions of a bill.
package kd.occ.ocdpm.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * For each entry row (entryentity: item, material, unit, qty, price) of the bill, the first audited single-product
 * policy (promotion type's promobject CXDX0001) with a rule row for the row's item whose strategies include CXCL0003
 * (discount rate) gives one result; other rows give none. The rule row's discounttate is a percentage off: 10 means
 * 10 % off, so promotionPrice = price * (100 - rate) / 100. Results carry PromotionDetailParams property names;
 * taxAmount is the row amount after the discount and deductAmount what the discount takes off (amounts to 2 places).
 */
public class PromotionPolicyServiceImpl {
    public List<JSONObject> calculateBillPromotionPolicyResult(String billEntity, long billPk) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billPk, billEntity);
        QFilter filter = new QFilter("status", "=", "C").and("promotetype.promobject.number", "=", "CXDX0001")
            .and("entryentity.prostrategy.number", "=", "CXCL0003");
        DynamicObject[] policies = BusinessDataServiceHelper.load("ocdpm_promotepolicy", "id", filter.toArray());
        List<JSONObject> results = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            for (DynamicObject policy : policies) {
                JSONObject result = apply(row, policy, results.size() + 1);
                if (result != null) {
                    results.add(result);
                    break;
                }
            }
        }
        return results;
    }

    private static JSONObject apply(DynamicObject row, DynamicObject policy, int seq) {
        for (DynamicObject rule : policy.getDynamicObjectCollection("entryentity")) {
            DynamicObject strategy = null;
            for (DynamicObject link : rule.getDynamicObjectCollection("prostrategy")) {
                DynamicObject s = link.getDynamicObject("fbasedataid");
                strategy = s != null && "CXCL0003".equals(s.getString("number")) ? s : strategy;
            }
            if (strategy == null || rule.getLong("item_id") == 0 || rule.getLong("item_id") != row.getLong("item_id")) {
                continue;
            }
            BigDecimal qty = row.getBigDecimal("qty");
            BigDecimal price = row.getBigDecimal("price");
            BigDecimal rate = rule.getBigDecimal("discounttate");
            BigDecimal priceOff = price.multiply(rate).movePointLeft(2);
            BigDecimal amount = qty.multiply(price).setScale(2, RoundingMode.HALF_UP);
            BigDecimal taxAmount = qty.multiply(price.subtract(priceOff)).setScale(2, RoundingMode.HALF_UP);
            String condition = rule.getString("procondition");
            JSONObject result = new JSONObject(true);
            result.put("resultSeq", seq);
            result.put("itemId", row.get("item_id"));
            result.put("materialId", row.get("material_id"));
            result.put("unitId", row.get("unit_id"));
            result.put("qty", qty);
            result.put("unitTaxPrice", price);
            result.put("billNo", policy.getString("billno"));
            result.put("discount", rate);
            result.put("priceDiscountAmount", priceOff);
            result.put("promotionPrice", price.subtract(priceOff));
            result.put("taxAmount", taxAmount);
            result.put("deductAmount", amount.subtract(taxAmount));
            result.put("groupId", rule.get("promotiongroupno_id"));
            result.put("ladderNo", rule.get("ladderno_id"));
            result.put("rowType", "A");
            result.put("proCondition", condition);
            result.put("promStrategyId", strategy.getPkValue());
            result.put("achieveScalar", "A".equalsIgnoreCase(condition) ? qty : amount);
            return result;
        }
        return null;
    }
}
