/*
 * Backs a dialog that imports promotion item rows from Excel. The download button builds an export
 * URL for a fixed import template and sends it to the client. An upload reads the first uploaded
 * file and skips the first four rows and any row with an empty first cell. It then batch-creates
 * entryentity rows from nine text columns. OK walks those rows and resolves the item, class, brand
 * and label codes to stored objects. It returns one JSONObject per row to the parent and closes
 * the dialog.
 */
package kd.occ.ocdpm.formplugin.promote.importentry;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.PosItemUtil;
import kd.occ.ocdpm.common.enums.PromoteItemEnum;

public class ImportBesidesItemEntryPlugin extends AbstractFormPlugin implements UploadListener {

    /**
     * These bounds apply to the number of cells in a data row; a row outside 1..9 aborts the
     * import.
     */
    private static final int ENTRYFIELDSNUM_MAX = 9;
    private static final int ENTRYFIELDSNUM_MIN = 1;

    @Override
    public void registerListener(EventObject e) {
        // Both buttons route through click, and the upload button reports finished uploads to
        // afterUpload.
        this.addClickListeners("downloadtpl");
        this.addClickListeners("btnok");
        Button uploaddata = this.getControl("uploaddata");
        uploaddata.addUploadListener(this);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        switch (key) {
            case "downloadtpl":
                downExcelTpl();
                break;
            case "btnok":
                handleButtonOKEvent();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Only the first URL is loaded; further files from the same upload are ignored.
        Object[] urls = evt.getUrls();
        if (urls != null && urls.length > 0) {
            String fileUrl = urls[0].toString();
            loadXLSXFile(fileUrl);
        }
    }

    /**
     * 确定按钮事件
     */
    private void handleButtonOKEvent() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // 商品编码（或分类编码、品牌编码、标签编码）、商品信息、商品分类、商品品牌、商品标签
        List<JSONObject> importList = new ArrayList<>();
        // 行索引
        int index = 0;
        try {
            // The index counts rows from 1 and is raised before any lookup, so the error message
            // names the row that failed.
            for (DynamicObject importInfo : entryEntity) {
                index++;
                // 类型
                String type = importInfo.getString("type");
                // The type cell holds a description; PromoteItemEnum maps it to a code, and "1"
                // selects the item path.
                String value = PromoteItemEnum.getValueByDescription(type);
                String itemNumber = importInfo.getString("itemnumber");
                String itemClassNumber = importInfo.getString("itemclassnumber");
                String itemBrandNumber = importInfo.getString("itembrandnumber");
                String itemLabelNumber = importInfo.getString("itemlabelnumber");
                QFilter qFilter = new QFilter("number", "=", itemNumber);
                // The item is looked up by number for every type. When the code is not "1" or no
                // item matches, class, brand and label are looked up by their own numbers instead,
                // and material, barcode and unit stay null.
                DynamicObject item = BusinessDataServiceHelper.loadSingle("ocdbd_iteminfo", "id,itembrands,material,baseunit,itemclassentity.classstandardid,itemclassentity.goodsclasssid", qFilter.toArray());
                DynamicObject material = null, barCode = null, unit = null, itemClass, itemLabel;
                DynamicObject itemBrand;
                JSONObject temp = new JSONObject();
                if ("1".equals(value) && item != null) {
                    // On the item path, brand and material come from the item, the class from
                    // PosItemUtil, and the label from a label record whose entries reference the
                    // item.
                    itemBrand = item.getDynamicObject("itembrands");
                    itemClass = PosItemUtil.queryItemClass(item);
                    itemLabel = getItemLabelByItem(item);
                    material = item.getDynamicObject("material");
                    // 条形码、基本单位
                    barCode = getBarcodeByItem(item);
                    unit = item.getDynamicObject("baseunit");
                } else {
                    qFilter = new QFilter("number", "=", itemClassNumber);
                    itemClass = BusinessDataServiceHelper.loadSingle("mdr_item_class", "id", qFilter.toArray());
                    qFilter = new QFilter("number", "=", itemBrandNumber);
                    itemBrand = BusinessDataServiceHelper.loadSingle("mdr_item_brand", "id", qFilter.toArray());
                    qFilter = new QFilter("number", "=", itemLabelNumber);
                    itemLabel = BusinessDataServiceHelper.loadSingle("ocdbd_item_label", "id", qFilter.toArray());
                }
                // Every row yields the same eight keys; lookups that found nothing are stored as
                // null.
                temp.put("type", value);
                temp.put("item", item);
                temp.put("itemClass", itemClass);
                temp.put("itemBrand", itemBrand);
                temp.put("itemLabel", itemLabel);
                temp.put("material", material);
                temp.put("barCode", barCode);
                temp.put("unit", unit);
                importList.add(temp);
            }
        } catch (Exception e) {
            // Any exception in the loop becomes a business exception carrying the row index, and
            // nothing is returned to the parent.
            throw new KDBizException(String.format(ResManager.loadKDString("第%sImportBesidesItemEntryPlugin_0", "ImportBesidesItemEntryPlugin_3", "occ-ocdpm-formplugin",  new Object[0]), index));
        }
        // The parent receives the list even when the entry grid was empty.
        this.getView().returnDataToParent(importList);
        this.getView().close();
    }

    /**
     * 根据商品获取商品标签
     * @param item
     * @return
     */
    private DynamicObject getItemLabelByItem(DynamicObject item) {
        // This matches labels whose entryentity rows reference the item's primary key; it yields
        // null when none does.
        QFilter filter = new QFilter("entryentity.item", "=", item.getPkValue());
        return BusinessDataServiceHelper.loadSingle("ocdbd_item_label", "id", filter.toArray());
    }

    /**
     * 根据商品获取条形码
     * @param item
     * @return
     */
    private DynamicObject getBarcodeByItem(DynamicObject item) {
        // The barcode record is found through its item field; only its id is loaded.
        QFilter filter = new QFilter("item", "=", item.getPkValue());
        return BusinessDataServiceHelper.loadSingle("ocdbd_item_barcode", "id", filter.toArray());
    }

    private void loadXLSXFile(String fileUrl) {
        ExcelReader reader = new ExcelReader();
        FileService service = FileServiceFactory.getAttachmentFileService();
        List<Map<Integer, String>> realData = new ArrayList<>();
        try (InputStream in = service.getInputStream(fileUrl)) {
            // 读取上传的文件
            reader.read(in, new SheetHandler() {
                @Override
                public void handleRow(ParsedRow row) {
                    // getRowNum is zero-based, so adding 1 gives sheet row numbers; rows 1 to 4
                    // are template headers.
                    int rowNum = row.getRowNum() + 1;
                    // 跳过前3行
                    if (rowNum == 1 || rowNum == 2 || rowNum == 3) {
                        return;
                    }
                    // 跳过第4行
                    if (rowNum == 4) {
                        return;
                    }
                    Map<Integer, String> data = row.getData();
                    String value = data.get(0);
                    // Rows with a missing or empty first cell are dropped, so blank trailing rows
                    // never become entries.
                    if (value == null || value.isEmpty()) {
                        return;
                    }
                    realData.add(data);
                }
            });
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        this.getModel().getDataEntity(true);
        // beginInit holds back change handling while rows are batch-created. The error path calls
        // endInit before throwing so the model is not left in init mode.
        this.getModel().beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("type");
        vs.addField("itemnumber");
        vs.addField("item");
        vs.addField("itemclassnumber");
        vs.addField("itemclass");
        vs.addField("itembrandnumber");
        vs.addField("itembrand");
        vs.addField("itemlabelnumber");
        vs.addField("itemlabel");
        for (Map<Integer, String> realDataMap : realData) {
            // One malformed row aborts the whole import. Earlier rows are discarded too, since
            // batch creation has not run yet.
            if (realDataMap.size() > ENTRYFIELDSNUM_MAX || realDataMap.size() < ENTRYFIELDSNUM_MIN) {
                this.getModel().endInit();
                throw new KDBizException(ResManager.loadKDString("导入数据格式与模版不符合，请重新确认导入数据格式。", "ImportBesidesItemEntryPlugin_1", "occ-ocdpm-formplugin",  new Object[0]));
            }
            // Cells 0 to 8 fill the fields in addField order, so type is cell 0 and itemlabel is
            // cell 8; missing cells become null.
            vs.addRow(new Object[] { realDataMap.get(0), realDataMap.get(1), realDataMap.get(2), realDataMap.get(3), realDataMap.get(4),
                    realDataMap.get(5), realDataMap.get(6), realDataMap.get(7), realDataMap.get(8) });
        }
        //批量创建新分录行
        AbstractFormDataModel abstractFormDataModel = (AbstractFormDataModel) this.getModel();
        // All collected rows are created in one call and then shown by updateView.
        abstractFormDataModel.batchCreateNewEntryRow("entryentity", vs);
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

    private void downExcelTpl() {
        final String billFormId = "ocdpm_promote_ex_template";
        final String extendData = null;
        // The fixed template record supplies the name used for the downloaded file.
        final Object templateId = "1371602055789324288";
        LocalDate now = LocalDate.now();
        final String ctxPath = RequestContext.get().getClientFullContextPath();
        DynamicObject templateData = BusinessDataServiceHelper.loadSingle(templateId, "bos_importtemplate");
        String fileName = String.format(ResManager.loadKDString("预置_%s", "ImportBesidesItemEntryPlugin_4", "occ-ocdpm-formplugin",  new Object[0]), templateData.get("name"));
        String url;
        try {
            // The context path gets exactly one trailing slash. The file name is the localized
            // prefix with the template name plus _MMdd, so month 3, day 5 gives "_0305.xlsx", and
            // it is URL-encoded as UTF-8.
            url = ctxPath + (ctxPath.endsWith("/") ? "" : "/") + "form/export.do?templateid=" + templateId + "&formid=" + billFormId
                    + "&plugin=&filename=" + URLEncoder.encode(fileName + "_" + String.format("%02d", now.getMonthValue()) + String.format("%02d", now.getDayOfMonth()) + ".xlsx", StandardCharsets.UTF_8.name())
                    + "&extenddata=" + extendData + "&routeappid=" + getView().getFormShowParameter().getServiceAppId() + "&a=t";
        } catch (UnsupportedEncodingException e) {
            throw new KDBizException(e.getMessage());
        }
        this.getView().download(url);
        // This pushes the queued download action to the client.
        this.getView().sendFormAction(this.getView());
    }
}
