/*
 * Backs the gift-group sub-page of a full-quantity gift promotion, whose groups feed the give
 * total of a ladder row in the parent form. On creation it copies the groups and their items from
 * the promote rule whose id was passed in. Edits to item quantity or pick quantity recompute the
 * current group's give count as item quantity × pick quantity. All group counts are then summed
 * into the selected ladder row of the parent form. The "select" button opens an item list, and its
 * close callback appends the chosen items to the focused group. Group letters are reassigned from
 * A upward after binding and after each operation.
 */
package kd.occ.ocdpm.formplugin.promote;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.PosItemUtil;

/**
*满件赠礼子页面插件
*/
public class FqtyGiftFormSubPlugin extends AbstractBillPlugIn implements RowClickEventListener {
    /**
     * 新建数据后按规则加载物品组
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // With no "id" custom parameter no rule is loaded, so the sub-page keeps whatever
        // groupentry the new data has.
        if (showParameter.getCustomParams().get("id") == null) {
            return;
        }
        String id = showParameter.getCustomParams().get("id").toString();

        // Loads the complete promote rule, including its groupentry and each group's
        // subgiftitementry, which setGroupEntry reads.
        DynamicObject group = BusinessDataServiceHelper.loadSingle(id, EntityMetadataCache.getDataEntityType("ocdpm_promote_rule"));
        DynamicObjectCollection subGroupEntry = getView().getModel().getDataEntity(true).getDynamicObjectCollection("groupentry");
        // Writes straight into the data entity's collection, so the copied groups become the
        // sub-page's rows without going through setValue.
        setGroupEntry(group, subGroupEntry);
    }

    /** 属性变化监听
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("pickqty".equals(e.getProperty().getName())){
            // A null old value is treated as 0 so the revert below can always parse it.
            Object oldValue = e.getChangeSet()[0].getOldValue();
            if (oldValue==null){
                oldValue=0;
            }
            Object newValue = e.getChangeSet()[0].getNewValue();
            int index = e.getChangeSet()[0].getRowIndex();
            DynamicObject selectLadEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("groupentry").get(index);
            // The pick count may not exceed the group's item total: with sumitemqty 3 and a new
            // pickqty of 5 the tip is shown and the old value is restored.
            if (selectLadEntry.getInt("sumitemqty")<Integer.parseInt(newValue.toString())){
                this.getView().showTipNotification(ResManager.loadKDString("选择数量不可大于商品总数。", "FqtyGiftFormSubPlugin_0", "occ-ocdpm-formplugin", new Object[0]));
                this.getView().getModel().setValue("pickqty",Integer.parseInt(oldValue.toString()),index);
            }
        }
        // 物品数量
        if ("itemqty".equals(e.getProperty().getName()) && CommonUtils.isRealChanged(e.getChangeSet()[0])) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            // The target group is the focused groupentry row, not a row index taken from the
            // change set.
            int index = this.getView().getModel().getEntryCurrentRowIndex("groupentry");
            DynamicObject ruleEntry = this.getView().getModel().getEntryRowEntity("groupentry", index);
            // 获取物品明细中所有行
            DynamicObjectCollection itemEntrys = ruleEntry.getDynamicObjectCollection("groupitementry");

            if (CollectionUtils.isEmpty(itemEntrys)) {
                return;
            }

            // Every item in the group is given the same quantity, which lets upDataNumber and
            // closedCallBack read the group's quantity from the first item alone.
            for (DynamicObject itemEntry : itemEntrys) {
                itemEntry.set("itemqty", newValue);
            }
            // 重新加载物品明细视图
            this.getView().updateView("groupitementry");
            // Recomputes the group total and pushes the new sum to the parent form.
            upDataNumber();
        }
        if ("pickqty".equals(e.getProperty().getName()) && CommonUtils.isRealChanged(e.getChangeSet()[0])){
            // Runs after the range check above, so a rejected pick count is recomputed with the
            // value restored by that check.
            upDataNumber();
        }
        // Only the item grid is refreshed for delivery field changes, and no totals change.
        if ("deliverystocktype".equals(e.getProperty().getName())||"deliverymode".equals(e.getProperty().getName())) {
            this.getView().updateView("groupitementry");
        }
    }

    /**
     * 重新计算当前物品组的赠送数量并回写主单据
     */
    private void upDataNumber(){
        // Reads groupentry from the data entity, then recomputes only the focused group before
        // handing the totals to upDataToParent.
        DynamicObjectCollection ladEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("groupentry");
        if (CollectionUtils.isEmpty(ladEntry)){
            // With no groups the parent row still receives a sum, which is 0.
            this.upDataToParent();
            return;
        }
        int index = this.getView().getModel().getEntryCurrentRowIndex("groupentry");
        DynamicObjectCollection itemEntry = ladEntry.get(index).getDynamicObjectCollection("groupitementry");
        if (CollectionUtils.isEmpty(itemEntry)){
            // A group without items contributes 0 to the total and shows 0 as its per-item
            // quantity.
            ladEntry.get(index).set("entrynumberofthis",0);
            this.getView().getModel().setValue("numberofthis",0);
        }else {
            // 本组赠送数量 = 单品数量 × 选择数量
            int number = itemEntry.get(0).getInt("itemqty")*ladEntry.get(index).getInt("pickqty");
            ladEntry.get(index).set("entrynumberofthis",number);
            // numberofthis shows the per-item quantity, not the product stored in
            // entrynumberofthis.
            this.getView().getModel().setValue("numberofthis",itemEntry.get(0).getInt("itemqty"));
        }
        this.upDataToParent();
    }

    /**
     * 数值回写到主单据的当前选中阶梯
     */
    private void upDataToParent(){
        DynamicObjectCollection groupentry = this.getView().getModel().getEntryEntity("groupentry");
        // Sums entrynumberofthis over all groups. For example, groups holding 6 and 4 write 10 to
        // the parent ladder row.
        int sum = 0;
        for (DynamicObject dyo : groupentry) {
            sum += dyo.getInt("entrynumberofthis");
        }
        EntryGrid entryGrid = this.getView().getParentView().getControl("ladentry");
        int[] selectRows = entryGrid.getSelectRows();
        // 获取主单据对象
        // 更新主界面的ladsumgiveqty
        DynamicObjectCollection ladentry = this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("ladentry");
        // Exactly one selected parent row receives the sum. With no selection, row 0 receives it.
        // With several rows selected, nothing is written.
        if (selectRows.length==1){
            ladentry.get(selectRows[0]).set("ladsumgiveqty", sum);
            this.getView().getParentView().updateView("ladentry");
            // After updateView the row is selected again, and the parent view's actions are sent
            // through this view so that the client shows the new value.
            entryGrid.selectRows(selectRows[0],true);
            getView().sendFormAction(this.getView().getParentView());
        }else if (selectRows.length==0){
            ladentry.get(0).set("ladsumgiveqty", sum);
            this.getView().getParentView().updateView("ladentry");
            entryGrid.selectRows(0,true);
            getView().sendFormAction(this.getView().getParentView());
        }
    }


    /**
     * 布局完成更新物品组页签
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection ruleEntrys = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("groupentry");
        if (CollectionUtils.isEmpty(ruleEntrys)){
            return;
        }
        // 遍历所有阶梯给予物品，给编号赋值
        int index = 65;
        // Code 65 is 'A', so the rows are lettered A, B, C and so on in collection order.
        for (DynamicObject ruleEntry : ruleEntrys) {
            ruleEntry.set("groupno", String.valueOf((char) index++));
        }
        // 重新加载阶梯给予物品视图
        this.getView().updateView("groupentry");
    }

    /**
     * 操作完成后设置按钮可用性并重排组编号
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        DynamicObjectCollection ruleEntrys = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("groupentry");
        // Selecting items and deleting rows both need a group to act on, so these buttons are
        // disabled while there are no groups.
        if (CollectionUtils.isEmpty(ruleEntrys)){
            this.getView().setEnable(Boolean.FALSE,new String[]{"select","delete"});
        }else {
            this.getView().setEnable(Boolean.TRUE,new String[]{"select","delete"});

        }
        // 遍历所有阶梯给予物品，给编号赋值
        int index = 65;
        // Uses setValue per row so the letters go through the model, not by direct assignment as
        // in afterBindData.
        for (int y = 0; y < ruleEntrys.size(); y++) {
            this.getView().getModel().setValue("groupno", String.valueOf((char) (index+y)), y);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the click on "select" and the row click on the groupentry grid, so that click
        // and entryRowClick are called.
        this.addClickListeners(new String[]{"select"});
        EntryGrid entryGrid = this.getView().getControl("groupentry");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The event source is assumed to be a Button, which holds for the only registered key.
        if ("select".equals(((Button)evt.getSource()).getKey())){
            showPage("ocdbd_iteminfo","iteminfock");
        }
    }

    /**
     * 打开物品选择界面
     * @param datasourceFormid 物品选择单据
     * @param callbacktag 回调标
     */
    public void showPage(String datasourceFormid,String callbacktag) {
        QFilter filter = F7Utils.getCommonStatusFilter();
        // Opens the item form's list modally, limited by the common status filter.
        ListShowParameter listParam = FormShowUtils.openChooseList(null, datasourceFormid, ShowType.Modal, Arrays.asList(filter.toArray()), true, true);
        // The callback tag comes back as the action id and selects the branch in closedCallBack.
        listParam.setCloseCallBack(new CloseCallBack(this, callbacktag));
        this.getView().showForm(listParam);
    }

    /**
     * 物品行单据删除后触发计算
     * @param e
     */
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Recomputes the focused group and the parent total after any row is removed.
        this.upDataNumber();

    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // No return data means the list was closed without a selection.
        if (e.getReturnData() == null) {
            return;
        }
        ListSelectedRowCollection returnDatas = (ListSelectedRowCollection) e.getReturnData();
        List<Object> ids = returnDatas.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        // 确认回调标记
        String callBack = e.getActionId();
        // Selected items are appended to the focused group.
        int index = this.getView().getModel().getEntryCurrentRowIndex("groupentry");
        DynamicObject ruleEntry = this.getView().getModel().getEntryRowEntity("groupentry", index);
        // 获取物品明细中所有行
        DynamicObjectCollection itemEntry = ruleEntry.getDynamicObjectCollection("groupitementry");

        if ("iteminfock".equals(callBack)){
            StringBuilder tip = new StringBuilder();
            for (Object id :ids) {
                // Each selected item is loaded separately by its primary key.
                DynamicObject item = BusinessDataServiceHelper.loadSingle(id, "ocdbd_iteminfo");
                DynamicObject itemInfo = new DynamicObject(itemEntry.getDynamicObjectType());
                itemInfo.set("itemid", item);
                itemInfo.set("itembrand", item.getDynamicObject("itembrands"));
                itemInfo.set("unit",item.getDynamicObject("retailunit"));
                itemInfo.set("itemclassid", PosItemUtil.queryItemClass(item));
                itemInfo.set("itemname", item.getString("name"));

                DynamicObject barCode = getBarCodeInfo(item);
                itemInfo.set("barcodeid", barCode);
                itemInfo.set("retailprice", item.get("retailprice"));
                DynamicObject materialinventoryinfo = getMaterialinventoryinfo(item);
                // An item without a material inventory record is left out, and its name is added
                // to a list joined with '、' for a single warning.
                if (null==materialinventoryinfo){
                    if (tip.length()>0){
                        tip.append('、');
                    }
                    tip.append(item.get("name"));
                    continue;
                }

                itemInfo.set("submaterialinfo", materialinventoryinfo);
                // A new item takes the quantity of the group's first item so the group stays
                // uniform. In an empty group itemqty is left unset.
                if (!CollectionUtils.isEmpty(itemEntry)){
                    itemInfo.set("itemqty", itemEntry.get(0).getInt("itemqty"));
                }
                itemEntry.add(itemInfo);
            }
            if (tip.length()>0){
                tip.append(ResManager.loadKDString("未维护物料库存信息,无法作为赠品", "FqtyGiftFormSubPlugin_1", "occ-ocdpm-formplugin", new Object[0]));
                // One combined tip lists every rejected item and shows for 3000 ms.
                this.getView().showTipNotification(tip.toString(),3000);
            }
        }
        this.getView().updateView("groupitementry");
        // sumitemqty is reset to the group's item count, which is the upper bound the pickqty
        // check uses.
        this.getView().getModel().setValue("sumitemqty",ruleEntry.getDynamicObjectCollection("groupitementry").size(),index);

    }

    /**
     * 根据商品获取条码
     * @param obj 商品动态对象
     * @return 条码动态对象
     */
    private static DynamicObject getBarCodeInfo(DynamicObject obj) {
        // Loads a single barcode record, with only its id, whose item matches the given item.
        return BusinessDataServiceHelper.loadSingle("ocdbd_item_barcode", "id", new QFilter[]{new QFilter("item.id", "=", obj.getPkValue())});
    }


    /**
     * 初始化给赋值子页面组合件
     * @param group 组合件主数据
     * @param subGroupEntry 需要赋值的子页面实体
     */
    private static void setGroupEntry(DynamicObject group, DynamicObjectCollection subGroupEntry) {
        // Clearing first means a second call rebuilds the groups rather than appending duplicates.
        subGroupEntry.clear();

        DynamicObjectCollection ruleGroupEntry = group.getDynamicObjectCollection("groupentry");
        for (DynamicObject ruleGroup : ruleGroupEntry) {
            DynamicObject newSubGroup = new DynamicObject(subGroupEntry.getDynamicObjectType());
            // The rule's group fields carry a "g" prefix, and its item fields carry "subg" or
            // "sub", which map onto the sub-page's plain names.
            newSubGroup.set("groupno", ruleGroup.get("ggroupno"));
            newSubGroup.set("sumitemqty", ruleGroup.get("gsumitemqty"));
            newSubGroup.set("pickqty", ruleGroup.get("gpickqty"));
            DynamicObjectCollection ruleItemEntry = ruleGroup.getDynamicObjectCollection("subgiftitementry");
            if (!CollectionUtils.isEmpty(ruleItemEntry)){
                // Same formula as upDataNumber: the first item's quantity × the group's pick
                // quantity, for example 2 × 3 = 6. Groups without items leave entrynumberofthis
                // unset.
                int pickQty = ruleGroup.getInt("gpickqty");
                int number = ruleItemEntry.get(0).getInt("subitemqty");
                newSubGroup.set("entrynumberofthis",number * pickQty);
            }
            DynamicObjectCollection groupItemEntry = newSubGroup.getDynamicObjectCollection("groupitementry");
            for (DynamicObject ruleItem : ruleItemEntry) {
                DynamicObject subGroupItem = new DynamicObject(groupItemEntry.getDynamicObjectType());
                subGroupItem.set("itemid", ruleItem.get("subgitemid"));
                subGroupItem.set("itemname", ruleItem.getDynamicObject("subgitemid").getString("name"));
                subGroupItem.set("itemclassid", ruleItem.get("subgitemclassid"));
                subGroupItem.set("itembrand", ruleItem.get("subgbrandid"));
                subGroupItem.set("barcodeid", ruleItem.get("subgbarcodeid"));
                subGroupItem.set("itemqty", ruleItem.get("subitemqty"));
                // The unit comes from the item's retail unit, and the price comes from the rule's
                // promote price rather than the item's retail price.
                subGroupItem.set("unit", ruleItem.getDynamicObject("subgitemid").get("retailunit"));
                subGroupItem.set("retailprice", ruleItem.get("subgpromoteprice"));
                subGroupItem.set("deliverystocktype", ruleItem.get("subgdeliverystocktype"));
                subGroupItem.set("deliverymode", ruleItem.get("subgdeliverymode"));
                groupItemEntry.add(subGroupItem);
            }
            subGroupEntry.add(newSubGroup);
        }
    }


    /**
     * 获取物料库存信息
     * @param item 商品动态对象
     * @return 物料库存信息动态对象
     */
    private DynamicObject getMaterialinventoryinfo(DynamicObject item) {
        // Matches inventory records whose masterid equals the item's material key. A null result
        // makes closedCallBack reject the item.
        QFilter filter = new QFilter("masterid", "=", DynamicObjectUtils.getPkValue(item,"material"));
        return BusinessDataServiceHelper.loadSingle("bd_materialinventoryinfo", "masterid", filter.toArray());
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        // Only clicks in the group card entry are handled, and the source is cast to CardEntry.
        if ("groupentry".equals(((CardEntry)evt.getSource()).getEntryKey())){
            int row = evt.getRow();
            DynamicObjectCollection groupitementry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("groupentry").get(row).getDynamicObjectCollection("groupitementry");
            if (!CollectionUtils.isEmpty(groupitementry)){
                // Shows the clicked group's per-item quantity, taken from its first item, or 0
                // when it has no items.
                this.getView().getModel().setValue("numberofthis",groupitementry.get(0).get("itemqty"));
            }else {
                this.getView().getModel().setValue("numberofthis",0);
            }
        }
    }
}
