// Stand-in of the form platform: the host that opens views, runs operations and records what a user would see.
package kd.bos.host;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.OperationResult;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class Host {
    private static Host current;

    private final PrintStream out;
    private final List<String> events = new ArrayList<>();
    private final Map<String, FormView> views = new LinkedHashMap<>();
    private FormView currentView;
    private int pages;

    public Host(PrintStream out) {
        this.out = out;
        current = this;
    }

    public static Host get() {
        return current;
    }

    public void log(String kind, String text) {
        String line = "[" + kind + "] " + text;
        events.add(line);
        if (out != null) {
            out.println(line);
        }
    }

    public List<String> events() {
        return events;
    }

    public FormView current() {
        return currentView;
    }

    public FormView view(String pageId) {
        return views.get(pageId);
    }

    public FormView showForm(FormView parent, FormShowParameter param) {
        return open(parent, param, null);
    }

    /** Opens a form; a plug-in's exception during the open sequence leaves it unopened. */
    FormView open(FormView parent, FormShowParameter param, DynamicObject copyOf) {
        JSONObject meta = kd.bos.entity.EntityMetadataCache.getFormMeta(param.getFormId());
        if (meta != null && meta.getJSONObject("params") != null) {
            meta.getJSONObject("params").forEach((k, v) -> param.getCustomParams().putIfAbsent(k, v));
        }
        FormView view = new FormView(this, param, parent, "page" + (++pages));
        log("show", param.getFormId() + " " + param.getOpenStyle().getShowType() + (param.getPkId() == null ? "" : " pk=" + param.getPkId())
            + (param.getCustomParams().isEmpty() ? "" : " params=" + param.getCustomParams())
            + (param.getCaption() == null ? "" : " caption=" + param.getCaption()));
        FormView previous = currentView;
        views.put(view.getPageId(), view);
        currentView = view;
        try {
            view.open(copyOf);
        } catch (RuntimeException e) {
            views.remove(view.getPageId());
            currentView = previous;
            log("close", param.getFormId());
            throw e;
        }
        if (param.getOpenStyle().getShowType() == ShowType.InContainer && parent != null) {
            currentView = previous;
        }
        return view;
    }

    /** Makes the last opened view of that form the one the runner acts on. */
    public void switchTo(String formId) {
        FormView found = null;
        for (FormView view : views.values()) {
            found = view.getFormId().equals(formId) ? view : found;
        }
        if (found == null) {
            throw new IllegalArgumentException("no open view " + formId);
        }
        currentView = found;
    }

    /** A view closed: back to its parent, whose plug-in gets the close callback. */
    void closed(FormView view) {
        log("close", view.getFormId());
        views.remove(view.getPageId());
        if (currentView == view) {
            FormView parent = (FormView) view.getParentView();
            currentView = parent != null && !parent.isClosed() ? parent : views.isEmpty() ? null
                : new ArrayList<>(views.values()).get(views.size() - 1);
        }
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), view.getReturnData()));
        }
    }

    /** beforeDoOperation, the operation as the platform does it, afterDoOperation with its result. */
    public OperationResult runOperation(FormView view, String opKey) {
        JSONObject ops = view.getMeta() == null ? null : view.getMeta().getJSONObject("operations");
        String spec = ops != null && ops.getString(opKey) != null ? ops.getString(opKey) : opKey;
        FormOperate operate = new FormOperate(opKey, view.focusedRow());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        view.plugins().forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            log("op", opKey + " cancelled");
            return null;
        }
        OperationResult result = new OperationResult(execute(view, spec));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, opKey, result);
        view.plugins().forEach(p -> p.afterDoOperation(after));
        return result;
    }

    private boolean execute(FormView view, String spec) {
        String[] parts = spec.split(":");
        switch (parts[0]) {
            case "newentry":
                view.model().createNewEntryRow(parts[1]);
                return true;
            case "deleteentry":
                int[] rows = view.model().getSelectRows(parts[1]);
                int current = view.model().getEntryCurrentRowIndex(parts[1]);
                return current >= 0 && view.model().deleteEntryRows(parts[1], rows.length > 0 ? rows : new int[] {current});
            case "save":
                return status(view, null);
            case "submit":
                return status(view, "B");
            case "audit":
                return status(view, "C");
            case "unaudit":
                return status(view, "A");
            case "delete":
                for (Object pk : view.isList() ? view.getSelectedRows().getPrimaryKeyValues() : new Object[] {view.model().getPKValue()}) {
                    Store.get().delete(view.getEntity(), pk);
                    log("delete", view.getEntity() + " " + pk);
                }
                refreshIfList(view);
                return true;
            case "new":
            case "modify":
            case "view":
            case "copy":
                // On a bill form, new, modify and view do nothing and report failure, where the
                // platform's new operation would start a fresh record; only copy acts.
                return view.isList() ? showBill(view, parts[0]) : "copy".equals(parts[0]) && copy(view, view.model().getDataEntity());
            case "refresh":
                refreshIfList(view);
                return true;
            case "close":
                view.close();
                return true;
            // Any other operation key counts as success without doing any work, unlike the
            // platform, which runs that operation's own service.
            default:
                return true;
        }
    }

    private void refreshIfList(FormView view) {
        if (view.isList()) {
            view.refresh();
        }
    }

    /** Saves the view's data (or the list's selected records) with the status an operation gives. */
    private boolean status(FormView view, String status) {
        List<DynamicObject> records = new ArrayList<>();
        if (view.isList()) {
            for (ListSelectedRow row : view.getSelectedRows()) {
                records.add(Store.get().load(view.getEntity(), row.getPrimaryKeyValue()));
            }
        } else {
            records.add(view.model().getDataEntity());
        }
        for (DynamicObject record : records) {
            EntityType type = record.getDataEntityType();
            String field = type.getFields().containsKey("billstatus") ? "billstatus" : type.getFields().containsKey("status") ? "status" : null;
            if (field != null && (status != null || record.getString(field).isEmpty())) {
                record.set(field, status == null ? "A" : status);
            }
            if ("C".equals(status) && type.getFields().containsKey("auditdate")) {
                record.set("auditdate", new Date());
            }
            // The record goes straight to the store: no validators or operation plug-ins run, as
            // they would in the platform.
            Store.get().save(record, view.isList() ? null : view.loaded);
            view.loaded = view.isList() ? null : Store.get().load(view.getEntity(), record.getPkValue());
            log("save", view.getEntity() + " " + record.getPkValue() + (field == null ? "" : " " + field + "=" + record.getString(field)));
        }
        refreshIfList(view);
        return !records.isEmpty();
    }

    /** Opens the bill of a list: new, the focused record, or a copy of it; list plug-ins see beforeShowBill. */
    private boolean showBill(FormView list, String how) {
        ListSelectedRow focused = list.focusedRow();
        if (!"new".equals(how) && focused == null) {
            log("tip", "请选择要执行的数据。");
            return false;
        }
        BillShowParameter param = new BillShowParameter();
        param.setFormId(list.getFormId());
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if ("modify".equals(how) || "view".equals(how)) {
            param.setPkId(focused.getPrimaryKeyValue());
        }
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(list, param);
        list.plugins().stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> ((AbstractListPlugin) p).beforeShowBill(event));
        if ("copy".equals(how)) {
            return copy(list, param, Store.get().load(list.getEntity(), focused.getPrimaryKeyValue()));
        }
        showForm(list, param);
        return true;
    }

    private boolean copy(FormView view, DynamicObject source) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(view.getFormId());
        return copy((FormView) view.getParentView(), param, source);
    }

    private boolean copy(FormView parent, FormShowParameter param, DynamicObject source) {
        open(parent, param, Store.get().copyAsNew(source));
        return true;
    }

    /** Closes a picker or list child with the chosen records as its return data. */
    public void pick(FormView view, List<Object> pks) {
        view.select(pks);
        ListSelectedRowCollection rows = view.getSelectedRows();
        view.returnDataToParent(rows);
        view.close();
    }

    /** Text of a value as the runner prints it. */
    public static String render(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                items.add(render(row.getDataEntityType() != null && row.getDataEntityType().isLink() ? row.get("fbasedataid") : row));
            }
            return "[" + String.join(", ", items) + "]";
        }
        if (v instanceof ListSelectedRowCollection) {
            return java.util.Arrays.toString(((ListSelectedRowCollection) v).getPrimaryKeyValues());
        }
        if (v instanceof Collection) {
            List<String> items = new ArrayList<>();
            ((Collection<?>) v).forEach(item -> items.add(render(item)));
            return "[" + String.join(", ", items) + "]";
        }
        if (v instanceof Map) {
            List<String> items = new ArrayList<>();
            ((Map<?, ?>) v).forEach((key, item) -> items.add(key + "=" + render(item)));
            return "{" + String.join(", ", items) + "}";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
        }
        return v.toString();
    }
}
