package kd.occ.ocdpm.business.promote.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocdpm.common.util.ArabicToChineseUtils;

/**
 * 促销方案规则页面初始化公共方法
 * 
 * 按规则主键加载促销方案规则，把存储的分录逐字段填入页面同名分录。页面分录通过数据包新增行，不触发新增行事件，
 * 所以阶梯编号和合计在这里写入。
 */
final class PromoteRuleHelper {
    private static final String RULE_ENTITY = "ocdpm_promote_rule";

    private PromoteRuleHelper() {
    }

    /**
     * 初始化阶梯分录并写阶梯编号
     * 
     * @param model 页面模型
     * @param pkId 规则主键，0 表示新方案，不加载
     * @param entryKey 阶梯分录
     * @param fields 阶梯分录字段
     */
    static void initLadder(IDataModel model, long pkId, String entryKey, String... fields) {
        setLadNumber(fillEntry(model, pkId, entryKey, fields, null));
    }

    /**
     * 初始化带明细的规则分录，写阶梯编号和明细合计
     * 
     * @param model 页面模型
     * @param pkId 规则主键，0 表示新方案，不加载
     * @param field 规则分录的满足条件字段
     * @param subEntryKey 明细分录
     * @param subField 明细数量字段
     * @param sumField 规则分录的合计字段
     */
    static void initLadderSum(IDataModel model, long pkId, String field, String subEntryKey, String subField,
        String sumField) {
        DynamicObjectCollection rules =
            fillEntry(model, pkId, "ruleentity", new String[] {field}, subEntryKey, subField);
        setLadNumber(rules);
        for (DynamicObject rule : rules) {
            DynamicObjectCollection subRows = rule.getDynamicObjectCollection(subEntryKey);
            rule.set(sumField, subRows.stream().mapToInt(s -> s.getInt(subField)).sum());
        }
    }

    /**
     * 按规则填充页面分录
     * 
     * @param model 页面模型
     * @param pkId 规则主键，0 或规则不存在时不加载
     * @param entryKey 分录
     * @param fields 分录字段
     * @param subEntryKey 子分录，没有时为 null
     * @param subFields 子分录字段
     * @return 页面分录
     */
    static DynamicObjectCollection fillEntry(IDataModel model, long pkId, String entryKey, String[] fields,
        String subEntryKey, String... subFields) {
        DynamicObjectCollection rows = model.getDataEntity(true).getDynamicObjectCollection(entryKey);
        DynamicObject rule = pkId == 0L ? null : BusinessDataServiceHelper.loadSingle(pkId, RULE_ENTITY);
        if (rule != null) {
            copyRows(rule.getDynamicObjectCollection(entryKey), rows, fields, subEntryKey, subFields);
        }
        return rows;
    }

    private static void copyRows(DynamicObjectCollection from, DynamicObjectCollection to, String[] fields,
        String subEntryKey, String[] subFields) {
        for (DynamicObject source : from) {
            DynamicObject row = to.addNew();
            for (String field : fields) {
                row.set(field, source.get(field));
            }
            if (subEntryKey != null) {
                copyRows(source.getDynamicObjectCollection(subEntryKey), row.getDynamicObjectCollection(subEntryKey),
                    subFields, null, null);
            }
        }
    }

    /**
     * 阶梯编号：行号的中文数字
     */
    private static void setLadNumber(DynamicObjectCollection ladders) {
        for (DynamicObject ladder : ladders) {
            ladder.set("ladnumber", ArabicToChineseUtils.formatInteger(ladder.getInt("seq")));
        }
    }
}
