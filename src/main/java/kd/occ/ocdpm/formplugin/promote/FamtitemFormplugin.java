/*
 * Edits gift-item groups, where each "ladentry" row is a group holding "groupitementry" item rows.
 * The "select" button opens a modal multi-select list of ocdbd_iteminfo, and the close callback
 * turns the chosen ids into item rows under the focused group, skips items without an inventory
 * record, and sets the group's "sumitemqty" to its item count. Edits to "pickqty" are capped by
 * "sumitemqty", and an "itemqty" edit is copied to every item of the focused group. Both edits
 * recompute the header "sumgiveqty". Groups are lettered A, B, C after binding and after each
 * operation.
 */
package kd.occ.ocdpm.formplugin.promote;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.PosItemUtil;
import kd.occ.ocdpm.business.promote.helper.FamtitemHelper;

public class FamtitemFormplugin extends AbstractPromoteFormPlugin {
    /***
     * 初始化界面
     * @param pkId
     */
    @Override
    public void initpage(long pkId) {
        FamtitemHelper.initpage(this.getView().getModel(),pkId);
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Without this registration click() would not receive the "select" button's events.
        this.addClickListeners(new String[] {"select"});
    }
    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        // The source is cast to Button; only the "select" key is acted on.
        final String key = ((Button)evt.getSource()).getKey();
        if ("select".equals(key)) {
            //选择商品信息
            this.showPage("ocdbd_iteminfo", "iteminfock");
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
        final ChangeData[] changeSet = propertyChangedArgs.getChangeSet();
        // A null change set returns early, skipping the grid refresh at the end too.
        if (null == changeSet) {
            return;
        }
        Object oldValue = changeSet[0].getOldValue();
        final Object newValue = changeSet[0].getNewValue();
        final String field = propertyChangedArgs.getProperty().getName();
        switch (field) {
            case "pickqty": {
                // A blank old value is treated as 0, so a rejected first entry resets pickqty to
                // 0.
                if (oldValue == null) {
                    oldValue = 0;
                }
                final int index = changeSet[0].getRowIndex();
                final DynamicObject selectLadEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("ladentry").get(index);
                // Example: a group holding 3 items rejects a pickqty of 5, shows the tip and
                // writes the old value back; the total below is recomputed either way.
                if (selectLadEntry.getInt("sumitemqty") < Integer.parseInt(newValue.toString())) {
                    this.getView().showTipNotification(ResManager.loadKDString("选择数量不可大于商品总数。", "FamtitemFormplugin_0", "occ-ocdpm-formplugin", new Object[0]));
                    this.getView().getModel().setValue("pickqty", Integer.parseInt(oldValue.toString()), index);
                }
                this.updateSumQty();
                break;
            }
            case "itemqty": {
                // The new quantity is applied to the focused group's items so all items in a group
                // share one quantity, which updateSumQty relies on by reading only the first item.
                final int entryCurrentRowIndex = this.getView().getModel().getEntryCurrentRowIndex("ladentry");
                final DynamicObject ruleEntry = this.getView().getModel().getEntryRowEntity("ladentry", entryCurrentRowIndex);
                final DynamicObjectCollection itemEntrys = ruleEntry.getDynamicObjectCollection("groupitementry");
                for (final DynamicObject itemEntry : itemEntrys) {
                    itemEntry.set("itemqty", newValue);
                }
                this.getView().updateView("groupitementry");
                this.updateSumQty();
                break;
            }
        }
        // Runs after every handled or unhandled field change.
        this.getView().updateView("groupitementry");
    }

    /**
     * Example: group A with first-item itemqty 2 and pickqty 3 gives 6, group B with no items is
     * skipped, group C with 1 and 4 gives 4, so sumgiveqty becomes 10.
     */
    private void updateSumQty() {
        int qty = 0;
        final DynamicObjectCollection ladEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("ladentry");
        for (final DynamicObject entry : ladEntry) {
            final DynamicObjectCollection itemEntry = entry.getDynamicObjectCollection("groupitementry");
            if (CollectionUtils.isEmpty(itemEntry)) {
                continue;
            }
            qty += itemEntry.get(0).getInt("itemqty") * entry.getInt("pickqty");
        }
        this.getView().getModel().setValue("sumgiveqty", qty);
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        final DynamicObjectCollection ruleEntrys = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("ladentry");
        if (CollectionUtils.isEmpty(ruleEntrys)) {
            return;
        }
        // 65 is the char code of 'A', so groups get A, B, C in row order; a 27th group would get
        // '['.
        int index = 65;
        for (final DynamicObject ruleEntry : ruleEntrys) {
            // Letters are set on the row objects directly, so both grids are redrawn afterwards.
            ruleEntry.set("groupno", String.valueOf((char)index++));
        }
        this.getView().updateView("ladentry");
        this.getView().updateView("groupitementry");
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArg) {
        super.afterDoOperation(afterDoOperationEventArg);
        // After any operation, select and delete are enabled only while at least one group exists.
        final DynamicObjectCollection ruleEntrys = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("ladentry");
        if (CollectionUtils.isEmpty(ruleEntrys)) {
            this.getView().setEnable(false, new String[] {"select", "delete"});
        }
        else {
            this.getView().setEnable(true, new String[] {"select", "delete"});
        }
        final int index = 65;
        for (int y = 0; y < ruleEntrys.size(); ++y) {
            // Here the letters go through the model by row index, giving the same A, B, C sequence
            // as afterBindData.
            this.getView().getModel().setValue("groupno", String.valueOf((char)(index + y)), y);
        }
    }

    public void showPage(final String datasourceFormid, final String callbacktag) {
        // The list is filtered by F7Utils' common status filter; callbacktag becomes the action id
        // that closedCallBack checks.
        final QFilter filter = F7Utils.getCommonStatusFilter();
        final ListShowParameter listParam = FormShowUtils.openChooseList(null, datasourceFormid, ShowType.Modal, Arrays.asList(filter.toArray()), true, true);
        listParam.setCloseCallBack(new CloseCallBack(this, callbacktag));
        this.getView().showForm(listParam);
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // When no data is returned, nothing is added and no count is updated.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        final ListSelectedRowCollection returnDatas = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        final List<Object> ids = returnDatas.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        final String callBack = closedCallBackEvent.getActionId();
        // Chosen items always go to the focused group row.
        final int index = this.getView().getModel().getEntryCurrentRowIndex("ladentry");
        final DynamicObject ruleEntry = this.getView().getModel().getEntryRowEntity("ladentry", index);
        final DynamicObjectCollection itemEntry = ruleEntry.getDynamicObjectCollection("groupitementry");
        if ("iteminfock".equals(callBack)) {
            final StringBuilder tip = new StringBuilder();
            for (final Object id : ids) {
                final DynamicObject item = BusinessDataServiceHelper.loadSingle(id, "ocdbd_iteminfo");
                // Each new row is built from the item entry's own type so it fits the collection.
                final DynamicObject itemInfo = new DynamicObject(itemEntry.getDynamicObjectType());
                itemInfo.set("itemid", item);
                itemInfo.set("itembrand", item.getDynamicObject("itembrands"));
                itemInfo.set("unit", item.getDynamicObject("retailunit"));
                itemInfo.set("itemclassid", PosItemUtil.queryItemClass(item));
                itemInfo.set("itemname", item.getString("name"));
                final DynamicObject barCode = getBarCodeInfo(item);
                itemInfo.set("barcodeid", barCode);
                itemInfo.set("retailprice", item.get("retailprice"));
                final DynamicObject materialinventoryinfo = this.getMaterialinventoryinfo(item);
                // Items without an inventory record are not added; their names are joined with an
                // ideographic comma for a single tip shown after the loop.
                if (null == materialinventoryinfo) {
                    if (tip.length() > 0) {
                        tip.append('\u3001');
                    }
                    tip.append(item.get("name"));
                }
                else {
                    itemInfo.set("materialinfo", materialinventoryinfo);
                    // A new row copies the group's first itemqty to keep quantities uniform; in an
                    // empty group the field keeps its default.
                    if (!CollectionUtils.isEmpty(itemEntry)) {
                        itemInfo.set("itemqty", itemEntry.get(0).getInt("itemqty"));
                    }
                    itemEntry.add(itemInfo);
                }
            }
            if (tip.length() > 0) {
                tip.append(ResManager.loadKDString("未维护物料库存信息,无法作为赠品", "FamtitemFormplugin_1", "occ-ocdpm-formplugin", new Object[0]));
                this.getView().showTipNotification(tip.toString(), 3000);
            }
        }
        this.getView().updateView("groupitementry");
        // sumitemqty is reset to the group's current item count, which is the cap later checked
        // for pickqty.
        this.getView().getModel().setValue("sumitemqty", ruleEntry.getDynamicObjectCollection("groupitementry").size(),index);
    }

    private DynamicObject getMaterialinventoryinfo(final DynamicObject item) {
        // Finds the inventory record whose masterid equals the item's "material" key, loading only
        // masterid; null means no record, and the item is then skipped.
        final QFilter filter = new QFilter("masterid", "=", DynamicObjectUtils.getPkValue(item, "material"));
        return BusinessDataServiceHelper.loadSingle("bd_materialinventoryinfo", "masterid", filter.toArray());
    }

    private static DynamicObject getBarCodeInfo(final DynamicObject item) {
        // Loads a barcode record linked to the item by its primary key, reading only its id field.
        return BusinessDataServiceHelper.loadSingle("ocdbd_item_barcode", "id", new QFilter[] { new QFilter("item.id", "=", item.getPkValue()) });
    }
}
