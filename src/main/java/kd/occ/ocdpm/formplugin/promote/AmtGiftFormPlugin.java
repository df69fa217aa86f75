/*
 * Runs a full-amount gift promotion form: it labels ladder rows from their sequence numbers,
 * counts how many of class, brand and label are filled on each item row, fills item rows from
 * selection and import pages, and checks that each ladder's target amount is above the previous
 * one. A toolbar click calls showPage with a callback tag. When that page closes, closedCallBack
 * switches on the tag and sends the selected keys to fillItemEntity, which loads the records and
 * appends one item row per record through the matching add method. A successful import operation
 * opens the import form, and its returned list goes to fillImportDataItemEntry. Rows appended
 * straight to the collection only appear after updateView("itementry").
 */
package kd.occ.ocdpm.formplugin.promote;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.PosItemUtil;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocdpm.business.promote.helper.AmtItemHelper;
import kd.occ.ocdpm.business.promote.helper.PromotionHelper;
import kd.occ.ocdpm.common.enums.PromoteItemEnum;
import kd.occ.ocdpm.common.util.ArabicToChineseUtils;

/**
 * @description 满额赠
 */
public class AmtGiftFormPlugin extends GiftFormPlugintpl {

    @Override
    public void initpage(long pkId) {
        AmtItemHelper.initpage(this.getView(), pkId);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // 阶梯更新序号中文字
        IDataModel model = this.getView().getModel();
        // Every ladder row is relabelled on each add, not just the new row. The row index written
        // is seq - 1, so this relies on seq starting at 1 and matching row order. For example, the
        // row with seq 3 is written at index 2 with formatInteger(3).
        DynamicObjectCollection ladEntry = model.getDataEntity(true).getDynamicObjectCollection("ladentry");
        for (DynamicObject ladEntity : ladEntry) {
            this.getView().getModel().setValue("ladnumber",
                ArabicToChineseUtils.formatInteger(ladEntity.getInt("seq")), ladEntity.getInt("seq") - 1);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 赋值类型
        ChangeData[] changeSet = e.getChangeSet();
        // An empty change set returns here, so updateType never reads changeSet[0] from an empty
        // array.
        if (changeSet.length <= 0) {
            return;
        }
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "itemclass":
            case "itemlabel":
            case "itembrand":
                updateType(changeSet);
                break;
            default:
                break;
        }
    }

    /**
     * Reacts to a class, label or brand change on an item row. Only the first change in the set is
     * used, and its row drives both the reads and the writes. Filling an empty field raises count
     * by one and forces type "5"; replacing a value changes neither. Clearing a value lowers count,
     * and at zero the type falls back to typecopy. Example: count 1, brand cleared, count becomes 0
     * and type returns to typecopy.
     */
    private void updateType(ChangeData[] changeSet) {
        int row = changeSet[0].getRowIndex();
        DynamicObject entry = this.getModel().getDataEntity(true).getDynamicObjectCollection("itementry").get(row);
        int count = entry.getInt("count");
        if (changeSet[0].getNewValue() != null && changeSet[0].getOldValue() == null) {
            this.getModel().setValue("type", "5", row);
            this.getModel().setValue("count", count + 1, row);
        } else if (changeSet[0].getNewValue() == null) {
            this.getModel().setValue("count", count - 1, row);
            if (count - 1 == 0) {
                this.getModel().setValue("type", entry.get("typecopy"), row);
            }
        }

        this.getView().updateView("itementry", row);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // itemClick handles four of these keys. The "bar" key has no case of its own and is left
        // to super.itemClick.
        this.addItemClickListeners(new String[] {"bar", "baritem", "baritembrand", "baritemclass", "baritemlabel"});

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemkey = evt.getItemKey();
        switch (itemkey) {
            // 商品信息
            case "baritem":
                // Each showPage call pairs a data-source form id with a callback tag.
                // closedCallBack later matches that tag against the action id.
                this.showPage("ocdbd_iteminfo", "item");
                break;
            // 品牌信息
            case "baritembrand":
                this.showPage("mdr_item_brand", "itembrand");
                break;
            // 商品类目
            case "baritemclass":
                this.showPage("mdr_item_class", "itemclass");
                break;
            // 商品标签
            case "baritemlabel":
                this.showPage("ocdbd_item_label_layout", "itemlabel");
                break;
            default:
                break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        // A missing or failed operation result stops here, so the import page opens only after a
        // successful "importitementry" operation.
        if (e.getOperationResult() == null || !e.getOperationResult().isSuccess()) {
            return;
        }
        if (StringUtils.equals("importitementry", opKey)) {
            // 打开导入页面
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("ocdpm_promote_import");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // This action id routes the import form's close to fillImportDataItemEntry rather than
            // to the selection branches.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "importitem_closedcallback"));
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (e.getReturnData() == null) {
            return;
        }
        ListSelectedRowCollection returnDatas = null;
        // returnDatas stays null when the return data is not a row collection, as with the import
        // form's list. fillItemEntity then returns at once, so a selection tag with the wrong data
        // type adds nothing.
        if (e.getReturnData() instanceof ListSelectedRowCollection) {
            returnDatas = (ListSelectedRowCollection)e.getReturnData();
        }
        String callBack = e.getActionId();
        IDataModel model = this.getView().getModel();
        DynamicObjectCollection itemEntry = model.getDataEntity(true).getDynamicObjectCollection("itementry");
        switch (callBack) {
            // 商品
            case "item":
                this.fillItemEntity(returnDatas, itemEntry, "ocdbd_iteminfo");
                break;
            // 商品类目
            case "itemclass":
                this.fillItemEntity(returnDatas, itemEntry, "mdr_item_class");
                break;
            // 品牌
            case "itembrand":
                this.fillItemEntity(returnDatas, itemEntry, "mdr_item_brand");
                break;
            // 商品标签
            case "itemlabel":
                this.fillItemEntity(returnDatas, itemEntry, "ocdbd_item_label");
                break;
            case "importitem_closedcallback":
                this.fillImportDataItemEntry(e);
                break;
            default:
                break;
        }
    }

    /**
     * @description 赋值商品信息
     */
    public void fillItemEntity(ListSelectedRowCollection returnDatas, DynamicObjectCollection itemEntitys, String formid) {
        if (returnDatas == null) {
            return;
        }
        // The primary keys of the selected rows become the id list for the "in" filter of the
        // loader that is chosen.
        List<Object> id = returnDatas.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        switch (formid) {
            case "ocdbd_iteminfo":
                this.addItemInfo(itemEntitys, id, formid);
                break;
            case "mdr_item_class":
                this.addItemClass(itemEntitys, id, formid);
                break;
            case "mdr_item_brand":
                this.addItemBrand(itemEntitys, id, formid);
                break;
            case "ocdbd_item_label":
                this.addItemLabel(itemEntitys, id, formid);
                break;
            default:
                break;
        }
        // The view is refreshed once, after every new row has been appended to the collection.
        this.getView().updateView("itementry");
    }

    /**
     * @description 赋值商品信息
     */
    public void addItemInfo(DynamicObjectCollection itemEntitys, List<Object> itemId, String formid) {
        // Item rows get type from PromoteItemEnum but no typecopy, unlike class, brand and label
        // rows. Each item also costs two extra single-record queries, for its barcode and its
        // label, so 10 items mean 20 more loads.
        DynamicObject[] items = this.getItemEntity(itemId);
        for (DynamicObject item : items) {
            DynamicObject entry = new DynamicObject(itemEntitys.getDynamicObjectType());
            String type = PromoteItemEnum.getTypeValueByKey(formid);
            entry.set("type", type);
            entry.set("material", item.get("material"));
            entry.set("item", item);
            entry.set("itembrand", item.getDynamicObject("itembrands"));
            entry.set("itemname", item.get("name"));
            entry.set("barcode", this.getBarCodeInfo(item));
            entry.set("itemlabel", this.getItemLabel(item));
            entry.set("itemclass", PosItemUtil.queryItemClass(item));
            entry.set("unit", item.getDynamicObject("retailunit"));
            entry.set("retailprice", item.get("retailprice"));
            entry.set("modelnum", item.get("modelnum"));
            itemEntitys.add(entry);
        }
    }

    /**
     * @description 赋值商品类目
     */
    public void addItemClass(DynamicObjectCollection itemEntitys, List<Object> id, String formid) {
        // Only id is loaded, because the row needs just the class reference. type and typecopy are
        // set to the same value so updateType can restore type once count drops to zero.
        DynamicObject[] classInfo = BusinessDataServiceHelper.load("mdr_item_class", "id",
            new QFilter[] {new QFilter("id", "in", id)});
        for (DynamicObject itemclass : classInfo) {
            DynamicObject entry = new DynamicObject(itemEntitys.getDynamicObjectType());
            entry.set("itemclass", itemclass);
            String type = PromoteItemEnum.getTypeValueByKey(formid);
            entry.set("type", type);
            entry.set("typecopy", type);
            itemEntitys.add(entry);
        }
    }

    /**
     * @description 赋值品牌
     */
    public void addItemBrand(DynamicObjectCollection itemEntitys, List<Object> id, String formid) {
        // Brand rows follow the same pattern: a reference-only load, with type and typecopy both
        // set from the enum for this form id.
        DynamicObject[] brandInfo =
            BusinessDataServiceHelper.load("mdr_item_brand", "id", new QFilter[] {new QFilter("id", "in", id)});
        for (DynamicObject brand : brandInfo) {
            DynamicObject entry = new DynamicObject(itemEntitys.getDynamicObjectType());
            entry.set("itembrand", brand);
            String type = PromoteItemEnum.getTypeValueByKey(formid);
            entry.set("type", type);
            entry.set("typecopy", type);
            itemEntitys.add(entry);
        }
    }

    /**
     * @description 赋值商品标签
     */
    public void addItemLabel(DynamicObjectCollection itemEntitys, List<Object> id, String formid) {
        // Label rows likewise hold only the label reference, with matching type and typecopy.
        DynamicObject[] labelInfo =
            BusinessDataServiceHelper.load("ocdbd_item_label", "id", new QFilter[] {new QFilter("id", "in", id)});
        for (DynamicObject label : labelInfo) {
            DynamicObject entry = new DynamicObject(itemEntitys.getDynamicObjectType());
            entry.set("itemlabel", label);
            String type = PromoteItemEnum.getTypeValueByKey(formid);
            entry.set("type", type);
            entry.set("typecopy", type);
            itemEntitys.add(entry);
        }
    }

    /**
     * @description 填充导入数据
     */
    private void fillImportDataItemEntry(ClosedCallBackEvent e) {

        // The return data is cast unchecked to a list of JSON objects. Their camel-case keys
        // (itemClass, itemBrand, itemLabel, barCode) are mapped onto the row's lower-case fields.
        // Neither count nor typecopy is set on imported rows.
        List<JSONObject> importList = (List)e.getReturnData();
        if (!CollectionUtils.isEmpty(importList)) {
            IDataModel model = this.getModel();
            DynamicObjectCollection itemEntry = model.getDataEntity(true).getDynamicObjectCollection("itementry");
            for (JSONObject importInfo : importList) {
                // addNew both creates the row and attaches it to the collection, so no separate
                // add call is needed.
                DynamicObject entryRow = itemEntry.addNew();
                entryRow.set("type", importInfo.get("type"));
                entryRow.set("item", importInfo.get("item"));
                entryRow.set("itemclass", importInfo.get("itemClass"));
                entryRow.set("itembrand", importInfo.get("itemBrand"));
                entryRow.set("itemlabel", importInfo.get("itemLabel"));
                entryRow.set("unit", importInfo.get("unit"));
                entryRow.set("material", importInfo.get("material"));
                entryRow.set("barcode", importInfo.get("barCode"));
                entryRow.set("retailprice", importInfo.get("retailprice"));
            }
            this.getView().updateView("itementry");
        }

    }

    /**
     * @description 获取商品信息
     */
    private DynamicObject[] getItemEntity(List<Object> itemId) {
        // All requested ids are loaded in one query, limited to the columns from getItemInfoField.
        // addItemInfo reads itembrands, retailunit, retailprice, modelnum, name and material from
        // that result.
        return BusinessDataServiceHelper.load("ocdbd_iteminfo", this.getItemInfoField(),
            new QFilter[] {new QFilter("id", "in", itemId)});
    }

    /**
     * @description 查询字段
     */
    public String getItemInfoField() {
        return String.join(",", "itemclassentity.goodsclasssid", "itemclassentity.classstandardid", "itemclassentity", "itembrands",
                "retailunit", "retailprice", "modelnum", "name", "material");
    }

    /**
     * 获取商品条码信息
     */
    private DynamicObject getBarCodeInfo(DynamicObject item) {
        // Finds a barcode record whose item id equals this item's key, loading only its id as a
        // reference.
        return BusinessDataServiceHelper.loadSingle("ocdbd_item_barcode", "id",
            new QFilter[] {new QFilter("item.id", "=", item.getPkValue())});
    }

    /**
     * 获取商品标签
     */
    private DynamicObject getItemLabel(DynamicObject item) {
        // The label is found through its entry rows: any label whose entry references this item
        // matches.
        return BusinessDataServiceHelper.loadSingle("ocdbd_item_label", "id",
            new QFilter[] {new QFilter("entryentity.item.id", "=", item.getPkValue())});
    }

    public void showPage(String datasourceFormid, String callbacktag) {
        PromotionHelper.showF7Page(this.getView(), this, datasourceFormid, callbacktag);
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // 阶梯满额判断
        FieldEdit source = (FieldEdit)e.getSource();
        if ("targetamount".equals(source.getFieldKey())) {
            int index = this.getModel().getEntryCurrentRowIndex("ladentry");
            if (index > 0) {
                Object value = e.getValue();
                BigDecimal targetAmount;
                if (ObjectUtils.isEmpty(value)) {
                    targetAmount = BigDecimal.ZERO;
                } else {
                    targetAmount = new BigDecimal(value.toString());
                }
                DynamicObject rowEntityLast = this.getModel().getEntryRowEntity("ladentry", index - 1);
                // 上一个阶梯满足金额
                BigDecimal targetAmountLast = rowEntityLast.getBigDecimal("targetamount");
                if (targetAmountLast.compareTo(BigDecimal.ZERO) == 0) {
                    NotificationUtil.showTipNotification(
                        ResManager.loadKDString("请先维护前一个阶梯满足金额", "AmtGiftFormPlugin_0", "occ-ocdpm-formplugin"),
                        this.getView(), 1000);
                    e.setCancel(true);
                    // After cancelling, the field is refreshed at this row so the display shows
                    // the stored value again instead of the rejected input.
                    this.getView().updateView("targetamount", index);
                } else {
                    if (targetAmount.compareTo(targetAmountLast) <= 0) {
                        NotificationUtil.showTipNotification(
                            ResManager.loadKDString("当前阶梯满足金额需大于前一个阶梯金额", "AmtGiftFormPlugin_1", "occ-ocdpm-formplugin"),
                            this.getView(), 1000);
                        e.setCancel(true);
                        this.getView().updateView("targetamount", index);
                    }
                }
            }
        }
    }

}
