/*
 * Lets a user fill the "entryentity" grid from an uploaded Excel workbook and hand resolved
 * master-data records back to the parent form. The upload listener passes the first uploaded file
 * URL to loadXLSXFile. That method collects spreadsheet rows from the fifth onward whose first
 * cell is non-empty, then batch-creates one grid row per spreadsheet row with nine text columns.
 * Clicking "btnok" walks the grid, maps each row's type description through PromoteItemEnum, looks
 * up the item, class, brand and label by number, returns the list of JSONObjects to the parent and
 * closes the form. Clicking "downloadtpl" builds an export URL for a preset import template and
 * starts a download.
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

public class ImportItemEntryPlugin extends AbstractFormPlugin implements UploadListener {
    /**
     * Bounds on the number of cells in one parsed row: a row must hold between 1 and 9 cells,
     * matching the nine grid columns written in loadXLSXFile.
     */
    private static final int ENTRYFIELDSNUM_MAX = 9;
    private static final int ENTRYFIELDSNUM_MIN = 1;


    @Override
    public void registerListener(EventObject e) {
        // Both buttons are handled in click(); the upload button reports through afterUpload
        // instead.
        addClickListeners(new String[]{"downloadtpl"});
        addClickListeners(new String[]{"btnok"});
        Button uploaddata = getControl("uploaddata");
        uploaddata.addUploadListener(this);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control source = (Control)e.getSource();
        String key = source.getKey();
        // Any key other than the two registered buttons falls through the switch and does nothing.
        switch(key) {
            case "downloadtpl" :
                downExcelTpl();
                break;
            case "btnok" :
                handleButtonOKEvent();
                break;
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first URL is read, so extra files in the same upload are ignored.
        if (urls != null && urls.length > 0) {
            String fileUrl = urls[0].toString();
            loadXLSXFile(fileUrl);
        }
    }

    private void handleButtonOKEvent() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        List<JSONObject> importList = new ArrayList<>();
        // The index is incremented before any lookup in a row, so it holds the 1-based number of
        // the row being processed when a lookup fails; a failure on the third row reports 3.
        int index = 0;
        try{
            for (DynamicObject importInfo : entryEntity) {
                index++;
                String type = importInfo.getString("type");
                // The grid stores the enum description, and the rest of the method works with the
                // code it maps to; the code "1" selects the item branch below.
                String value = PromoteItemEnum.getValueByDescription(type);
                String itemNumber = importInfo.getString("itemnumber");
                String itemClassNumber = importInfo.getString("itemclassnumber");
                String itemBrandNumber = importInfo.getString("itembrandnumber");
                String itemLabelNumber = importInfo.getString("itemlabelnumber");

                QFilter qFilter = new QFilter("number","=",itemNumber);
                // The item is looked up for every row whatever its type, and the result, found or
                // not, is stored under "item" in the output.
                DynamicObject item = BusinessDataServiceHelper.loadSingle("ocdbd_iteminfo",
                        "id,itembrands,material,baseunit,itemclassentity.classstandardid,retailprice,itemclassentity.goodsclasssid" ,qFilter.toArray());
                DynamicObject itemBrand ;
                DynamicObject itemClass ;
                DynamicObject itemLabel;
                JSONObject temp = new JSONObject();
                // When the type is "1" and the item exists, brand, class and label come from the
                // item itself, and material, barcode, base unit and retail price are added; the
                // class, brand and label number columns are not used in that case.
                if ("1".equals(value)) {
                    if (item != null) {
                        itemBrand = item.getDynamicObject("itembrands");
                        // The class is taken from PosItemUtil for this item, not from the
                        // itemclassnumber cell.
                        itemClass = PosItemUtil.queryItemClass(item);
                        itemLabel = getItemLabelByItem(item);
                        DynamicObject material = item.getDynamicObject("material");
                        DynamicObject barCode = getBarcodeByItem(item);
                        DynamicObject unit = item.getDynamicObject("baseunit");
                        temp.put("material",material);
                        temp.put("barCode",barCode);
                        temp.put("unit",unit);
                        temp.put("retailprice",item.getBigDecimal("retailprice"));
                    } else {
                        // 如果不存在该商品，直接导入类型
                        qFilter = new QFilter("number", "=", itemClassNumber);
                        itemClass = BusinessDataServiceHelper.loadSingle("mdr_item_class", "id", qFilter.toArray());
                        qFilter = new QFilter("number", "=", itemBrandNumber);
                        itemBrand = BusinessDataServiceHelper.loadSingle("mdr_item_brand", "id", qFilter.toArray());
                        qFilter = new QFilter("number", "=", itemLabelNumber);
                        itemLabel = BusinessDataServiceHelper.loadSingle("ocdbd_item_label", "id", qFilter.toArray());
                    }
                } else {
                    // For every type value other than "1", class, brand and label are each
                    // resolved from their own number column by an exact number match.
                    qFilter = new QFilter("number", "=", itemClassNumber);
                    itemClass = BusinessDataServiceHelper.loadSingle("mdr_item_class", "id", qFilter.toArray());
                    qFilter = new QFilter("number", "=", itemBrandNumber);
                    itemBrand = BusinessDataServiceHelper.loadSingle("mdr_item_brand", "id", qFilter.toArray());
                    qFilter = new QFilter("number", "=", itemLabelNumber);
                    itemLabel = BusinessDataServiceHelper.loadSingle("ocdbd_item_label", "id", qFilter.toArray());
                }
                // These keys are what the parent form reads; "type" carries the enum code, not the
                // description shown in the grid.
                temp.put("type",value);
                temp.put("item",item);
                temp.put("itemClass",itemClass);
                temp.put("itemBrand",itemBrand);
                temp.put("itemLabel",itemLabel);
                importList.add(temp);
            }
        }catch(Exception e){
            throw new KDBizException(String.format(ResManager.loadKDString("第%sImportItemEntryPlugin_0",
                    "ImportItemEntryPlugin_3","occ-ocdpm-formplugin", new Object[0]),index));
        }

        // The data is returned before the form is closed so the parent receives the list.
        getView().returnDataToParent(importList);
        getView().close();
    }

    /**
     * Finds a label record whose "entryentity" rows reference this item's primary key; only its
     * "id" field is loaded.
     */
    private DynamicObject getItemLabelByItem(DynamicObject item) {
        QFilter filter = new QFilter("entryentity.item","=",item.getPkValue());
        return BusinessDataServiceHelper.loadSingle("ocdbd_item_label","id", filter.toArray());
    }

    /**
     * Finds a barcode record whose "item" field equals this item's primary key; only "id" is
     * loaded.
     */
    private DynamicObject getBarcodeByItem(DynamicObject item) {
        QFilter filter = new QFilter("item","=",item.getPkValue());
        return BusinessDataServiceHelper.loadSingle("ocdbd_item_barcode","id", filter.toArray());
    }

    /**
     * Works in two phases: it reads every qualifying row into realData first, and only then writes
     * the grid inside a beginInit/endInit block.
     */
    private void loadXLSXFile(String fileUrl) {
        ExcelReader reader = new ExcelReader();
        FileService service = FileServiceFactory.getAttachmentFileService();
        List<Map<Integer, String>> realData = new ArrayList<>();
        // The stream is closed by try-with-resources, and any read failure is rethrown as a
        // KDBizException carrying the original message.
        try (InputStream in = service.getInputStream(fileUrl)) {
            reader.read(in, new SheetHandler() {
                @Override
                public void handleRow(ParsedRow row) {
                    // rowNum is the parsed row number plus one; rows 1 to 4 are all skipped, so
                    // data starts at rowNum 5.
                    final int rowNum = row.getRowNum() + 1;
                    if (rowNum == 1 || rowNum == 2 || rowNum == 3) {// 跳过说明行以及字段名称行
                        return;
                    }
                    if (rowNum == 4) {
                        return;
                    }
                    Map<Integer, String> mapData = row.getData();
                    String value = mapData.get(0); // 0为第一栏
                    // A blank first cell skips only that row, so blank rows in the middle of the
                    // sheet are dropped and reading continues.
                    if (value == null || value.isEmpty()) {
                        return;
                    }
                    realData.add(mapData);
                }
            });
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }

        // Init mode wraps the batch creation so the rows are written as one batch rather than as
        // separate edits.
        getModel().getDataEntity(true);
        getModel().beginInit();
        // The field order here must match the column indexes 0 to 8 in addRow: column 0 goes to
        // type, 1 to itemnumber, 2 to item, and so on up to 8 for itemlabel.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("type", new Object[0]);
        vs.addField("itemnumber", new Object[0]);
        vs.addField("item", new Object[0]);
        vs.addField("itemclassnumber", new Object[0]);
        vs.addField("itemclass", new Object[0]);
        vs.addField("itembrandnumber", new Object[0]);
        vs.addField("itembrand", new Object[0]);
        vs.addField("itemlabelnumber", new Object[0]);
        vs.addField("itemlabel", new Object[0]);
        for (Map<Integer, String> realDataMap : realData) {
            // A row with 10 cells, for example, ends init mode first so the model is not left in
            // it, then rejects the whole file; no grid rows are created, because
            // batchCreateNewEntryRow has not run yet.
            if (realDataMap.size() > ENTRYFIELDSNUM_MAX || realDataMap.size() < ENTRYFIELDSNUM_MIN) {
                this.getModel().endInit();
                throw new KDBizException(ResManager.loadKDString("导入数据格式与模版不符合，请重新确认导入数据格式。",
                        "ImportItemEntryPlugin_1", "occ-ocdpm-formplugin", new Object[0]));
            } else {
                // Missing indexes read as null, so a row with cells only at 0 and 1 fills type and
                // itemnumber and leaves the other seven fields null.
                vs.addRow(new Object[]{
                        realDataMap.get(0),
                        realDataMap.get(1),
                        realDataMap.get(2),
                        realDataMap.get(3),
                        realDataMap.get(4),
                        realDataMap.get(5),
                        realDataMap.get(6),
                        realDataMap.get(7),
                        realDataMap.get(8)});
            }
        }

        AbstractFormDataModel abstractFormDataModel = (AbstractFormDataModel)this.getModel();
        // The cast is needed because batchCreateNewEntryRow is declared on AbstractFormDataModel.
        abstractFormDataModel.batchCreateNewEntryRow("entryentity", vs);
        this.getModel().endInit();
        // The grid is refreshed explicitly once init mode ends so the new rows become visible.
        this.getView().updateView("entryentity");
    }

    /**
     * Builds an export.do URL for a fixed import template and asks the view to download it.
     */
    private void downExcelTpl() {
        String billFormId = "ocdpm_promote_template";
        String extendData = null;

        // Primary key of the bos_importtemplate record whose name forms the download file name.
        Object templateId = "1372345247064960000";

        LocalDate now = LocalDate.now();
        String ctxPath = RequestContext.get().getClientFullContextPath();
        DynamicObject templateData = BusinessDataServiceHelper.loadSingle(templateId, "bos_importtemplate");
        // The file name is the localized prefix pattern filled with the template name; the code
        // below appends "_", the zero-padded month and day, and ".xlsx", so on 5 March the suffix
        // is "_0305.xlsx".
        String fileName = String.format(ResManager.loadKDString("预置_%s", "ImportItemEntryPlugin_4",
                "occ-ocdpm-formplugin", new Object[0]),templateData.get("name"));
        try {
            // A slash is inserted only when the context path lacks a trailing one: "/ierp" becomes
            // "/ierp/form/export.do", while "/ierp/" stays as it is; the file name is URL-encoded
            // as UTF-8.
            String url = ctxPath + (ctxPath.endsWith("/") ? "" : "/") + "form/export.do?templateid=" + templateId + "&formid=" + billFormId + "&plugin=&filename=" + URLEncoder.encode(fileName + "_" + String.format("%02d", now.getMonthValue())
                    + String.format("%02d", now.getDayOfMonth()) + ".xlsx", StandardCharsets.UTF_8.name()) + "&extenddata=" + extendData + "&routeappid=" + this.getView().getFormShowParameter().getServiceAppId() + "&a=t";
            this.getView().download(url);
            this.getView().sendFormAction(this.getView());
        } catch (UnsupportedEncodingException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
