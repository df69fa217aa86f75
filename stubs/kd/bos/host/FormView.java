// Stand-in of the form platform: a form or list view with its model, controls and plug-ins; it records what a user sees.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.FieldProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;

public class FormView implements IListView {
    private final Host host;
    private final String formId;
    private final String entity;
    private final JSONObject meta;
    private final FormShowParameter param;
    private final FormView parent;
    private final String pageId;
    private final boolean list;
    private final BillModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, List<Object>> listeners = new HashMap<>();
    private final Map<String, Object> states = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private Object returnData;
    /** The record as the form loaded (or last saved) it: a save writes only what the form changed since. */
    DynamicObject loaded;
    private boolean closed;

    FormView(Host host, FormShowParameter param, FormView parent, String pageId) {
        this.host = host;
        this.formId = param.getFormId();
        this.meta = EntityMetadataCache.getFormMeta(formId);
        this.entity = meta != null && meta.getString("entity") != null ? meta.getString("entity") : formId;
        this.param = param;
        this.parent = parent;
        this.pageId = pageId;
        this.list = param instanceof ListShowParameter;
        EntityType type = EntityMetadataCache.getFormMeta(entity) == null ? new BillEntityType(formId, null)
            : EntityMetadataCache.getDataEntityType(entity);
        this.model = new BillModel(this, type);
        if (meta != null && meta.getJSONArray(list ? "listPlugins" : "plugins") != null) {
            for (Object name : meta.getJSONArray(list ? "listPlugins" : "plugins")) {
                plugins.add(newPlugin(name.toString()));
            }
        }
    }

    private AbstractFormPlugin newPlugin(String className) {
        try {
            AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getConstructor().newInstance();
            plugin.setView(this);
            return plugin;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot load plug-in " + className, e);
        }
    }

    /** Runs the platform's open sequence on every plug-in. */
    void open(DynamicObject copyOf) {
        EventObject event = new EventObject(this);
        plugins.forEach(p -> p.registerListener(event));
        if (list) {
            refresh();
            plugins.forEach(p -> p.afterBindData(event));
            return;
        }
        if (param.getPkId() != null) {
            DynamicObject record = Store.get().load(entity, param.getPkId());
            if (record == null) {
                throw new KDBizException("数据不存在: " + entity + " " + param.getPkId());
            }
            model.setDataEntity(record);
            loaded = Store.get().load(entity, param.getPkId());
        } else if (copyOf != null) {
            model.setDataEntity(copyOf);
            plugins.stream().filter(p -> p instanceof AbstractBillPlugIn).forEach(p -> ((AbstractBillPlugIn) p).afterCopyData(event));
        } else {
            DynamicObject data = new DynamicObject(model.getDataEntityType());
            for (EntityType entry : model.getDataEntityType().entries().values()) {
                for (int i = 0; i < entry.getDefaultRows(); i++) {
                    data.getDynamicObjectCollection(entry.getName()).addNew();
                }
            }
            model.setDataEntity(data);
            BizDataEventArgs args = new BizDataEventArgs(this);
            plugins.forEach(p -> p.createNewData(args));
            if (args.getDataEntity() != null) {
                model.setDataEntity((DynamicObject) args.getDataEntity());
            }
            plugins.forEach(p -> p.afterCreateNewData(event));
        }
        plugins.forEach(p -> p.afterBindData(event));
    }

    public String getFormId() {
        return formId;
    }

    public String getEntity() {
        return entity;
    }

    public JSONObject getMeta() {
        return meta;
    }

    public boolean isList() {
        return list;
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getReturnData() {
        return returnData;
    }

    public List<AbstractFormPlugin> plugins() {
        return new ArrayList<>(plugins);
    }

    public BillModel model() {
        return model;
    }

    /** Listeners of one kind (click, itemclick, f7, rowclick, upload) registered on a key. */
    public List<Object> listeners(String kind, String key) {
        return listeners.computeIfAbsent(kind + ":" + key, k -> new ArrayList<>());
    }

    /** Every listener of one kind, whatever its key, each once. */
    public List<Object> listeners(String kind) {
        List<Object> all = new ArrayList<>();
        listeners.forEach((k, v) -> v.stream().filter(l -> k.startsWith(kind + ":") && !all.contains(l)).forEach(all::add));
        return all;
    }

    /** Keeps a state of a control (enable, visible, mustinput, header) and shows it when it changes. */
    public void state(String kind, String key, Object value) {
        Object old = states.put(kind + ":" + key, value);
        Object shown = old != null ? old : "enable".equals(kind) || "visible".equals(kind) ? Boolean.TRUE
            : "mustinput".equals(kind) ? Boolean.FALSE : null;
        if (!Objects.equals(shown, value)) {
            host.log(kind, key + " = " + value);
        }
    }

    public Object getState(String kind, String key) {
        return states.get(kind + ":" + key);
    }

    public void firePropertyChanged(PropertyChangedArgs e) {
        plugins().forEach(p -> p.propertyChanged(e));
    }

    public void fireAfterAddRow(AfterAddRowEventArgs e) {
        plugins().forEach(p -> p.afterAddRow(e));
    }

    public void fireBeforeDeleteRow(BeforeDeleteRowEventArgs e) {
        plugins().forEach(p -> p.beforeDeleteRow(e));
    }

    public void fireAfterDeleteRow(AfterDeleteRowEventArgs e) {
        plugins().forEach(p -> p.afterDeleteRow(e));
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            EntityType type = model.getDataEntityType();
            EntityType entry = type.entry(k);
            EntityType owner = type.ownerOf(k);
            if ("billlistap".equals(k)) {
                return new BillList(k, this);
            } else if (entry != null) {
                return entry.isCard() ? new CardEntry(k, this) : new EntryGrid(k, this);
            } else if (owner != null) {
                FieldProperty field = owner.field(k);
                return field.isRef() ? new BasedataEdit(k, this)
                    : "code".equals(field.getType()) ? new CodeEdit(k, this) : new FieldEdit(k, this);
            }
            return new Button(k, this);
        });
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // Unlike the platform, which only queues the form for the client, this opens the child at
        // once, so its plug-ins' open sequence has run before the call returns.
        host.showForm(this, parameter);
    }

    @Override
    public void showErrorNotification(String message) {
        host.log("error", message);
    }

    @Override
    public void showTipNotification(String message) {
        host.log("tip", message);
    }

    @Override
    public void showTipNotification(String message, Integer duration) {
        // The duration is ignored here; the tip is only logged.
        host.log("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        host.log("success", message);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        host.log("return", Host.render(data));
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            host.closed(this);
        }
    }

    /**
     * Does nothing here, while the platform pushes the field's model value to the client.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Also a no-op, whatever the row.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            state("enable", key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            state("enable", key + "[" + row + "]", enable);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            state("visible", key, visible);
        }
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        // Gives back the same view with its plug-ins still loaded, where the platform gives a view
        // without them.
        return host.view(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        // Every type other than IPageCache gives null here, while the platform offers more
        // services; each call wraps the same per-view map.
        if (type != IPageCache.class) {
            return null;
        }
        return (T) new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }
        };
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public void download(String url) {
        // Only logs the address; nothing is sent to a client.
        host.log("download", url);
    }

    /**
     * A no-op here; the platform sends the other view's pending actions to the client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * A no-op here, with no loading mask to hide.
     */
    @Override
    public void hideLoading() {
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    /** Selects list rows by pk; the first is the focused row. */
    public void select(List<Object> pks) {
        selected = new ListSelectedRowCollection();
        for (Object pk : pks) {
            DynamicObject record = Store.get().load(entity, pk);
            Object status = record == null ? null : record.get(record.getDataEntityType().getFields().containsKey("billstatus")
                ? "billstatus" : "status");
            selected.add(new ListSelectedRow(record == null ? pk : record.getPkValue(), status == null ? null : status.toString()));
        }
    }

    public ListSelectedRow focusedRow() {
        return selected.isEmpty() ? null : selected.get(0);
    }

    /** Runs the list plug-ins' setFilter, then queries the store. */
    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        if (param instanceof ListShowParameter) {
            ListShowParameter listParam = (ListShowParameter) param;
            if (listParam.getListFilterParameter().getFilter() != null) {
                filters.add(listParam.getListFilterParameter().getFilter());
            }
            filters.addAll(listParam.getListFilterParameter().getQFilters());
        }
        SetFilterEvent event = new SetFilterEvent(this, filters);
        plugins.stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> ((AbstractListPlugin) p).setFilter(event));
        List<DynamicObject> records = Store.get().query(entity, filters.toArray(new QFilter[0]));
        List<String> rows = new ArrayList<>();
        records.forEach(r -> rows.add(r.getPkValue() + (r.get("number") == null ? "" : " " + r.get("number"))));
        host.log("list", formId + ": " + String.join(", ", rows));
    }
}
