// Stand-in of the form platform: the runner. It reads a script, one user action a line, drives the plug-ins through
// the stand-in host and prints what a user would see. Usage: Runner SCRIPT-FILE (or - for standard input).
package kd.bos.host;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.FieldProperty;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class Runner {
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private final Host host;

    public Runner(PrintStream out) {
        Store.reset();
        RequestContext.reset();
        host = new Host(out);
    }

    public static void main(String[] args) throws IOException {
        Runner runner = new Runner(System.out);
        for (String file : args) {
            runner.run("-".equals(file) ? new String(System.in.readAllBytes(), StandardCharsets.UTF_8)
                : Files.readString(Path.of(file)));
        }
    }

    public Host host() {
        return host;
    }

    public FormView view() {
        if (host.current() == null) {
            throw new IllegalStateException("no open view");
        }
        return host.current();
    }

    /** Runs every line; a line that fails prints its error and the run goes on. */
    public Runner run(String script) {
        for (String line : script.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            host.log(">", line);
            try {
                exec(line);
            } catch (KDBizException e) {
                host.log("exception", e.getMessage());
            } catch (RuntimeException e) {
                host.log("failure", e.toString());
            }
        }
        return this;
    }

    private void exec(String line) {
        String[] head = line.split("\\s+", 3);
        String command = head[0];
        if ("data".equals(command)) {
            Object pk = Store.get().put(head[1], JSON.parseObject(head[2], Feature.OrderedField));
            host.log("data", head[1] + " " + pk);
            return;
        }
        if ("return".equals(command)) {
            String text = line.substring(6).trim();
            view().returnDataToParent(text.startsWith("{") || text.startsWith("[") ? JSON.parse(text) : text.replace("\"", ""));
            view().close();
            return;
        }
        List<String> args = new ArrayList<>();
        Matcher m = TOKEN.matcher(line);
        while (m.find()) {
            args.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        args.remove(0);
        switch (command) {
            case "login":
                login(args);
                break;
            case "open":
                open(args);
                break;
            case "list":
                ListShowParameter listParam = new ListShowParameter();
                listParam.setFormId(args.get(0));
                host.showForm(null, listParam);
                break;
            case "switch":
                host.switchTo(args.get(0));
                break;
            case "select":
                view().select(pks(args.get(0)));
                break;
            case "pick":
                host.pick(view(), pks(args.get(0)));
                break;
            case "close":
                view().close();
                break;
            case "set":
                set(args.get(0), args.get(1), args.size() > 2 ? Integer.parseInt(args.get(2)) : -1);
                break;
            case "addrow":
                if (args.size() > 1) {
                    view().model().setSelectRows(entry(args.get(0)).getParent().getName(), new int[] {Integer.parseInt(args.get(1))});
                }
                view().model().createNewEntryRow(args.get(0));
                break;
            case "delrow":
                view().model().deleteEntryRows(args.get(0), rows(args.get(1)));
                break;
            case "focus":
                view().model().setSelectRows(args.get(0), rows(args.get(1)));
                break;
            case "rowclick":
                rowClick(args.get(0), Integer.parseInt(args.get(1)));
                break;
            case "click":
                click(args.get(0));
                break;
            case "item":
                item(args.get(0), args.get(1));
                break;
            case "op":
                host.runOperation(view(), args.get(0));
                break;
            case "f7":
                f7(args.get(0), args.size() > 1 ? Integer.parseInt(args.get(1)) : -1);
                break;
            case "upload":
                upload(args.get(0), args.get(1));
                break;
            case "print":
                print(args.isEmpty() ? null : args.get(0));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + command);
        }
    }

    private void login(List<String> args) {
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            long value = Long.parseLong(kv[1]);
            switch (kv[0]) {
                case "org":
                    RequestContext.get().setOrgId(value);
                    break;
                case "channel":
                    RequestContext.get().setChannelId(value);
                    break;
                default:
                    throw new IllegalArgumentException("login takes org and channel");
            }
        }
        host.log("login", String.join(" ", args));
    }

    private void open(List<String> args) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(args.get(0));
        for (String arg : args.subList(1, args.size())) {
            String[] kv = arg.split("=", 2);
            Object value = kv[1].matches("-?\\d+") ? (Object) Long.valueOf(kv[1]) : kv[1];
            if ("pk".equals(kv[0])) {
                param.setPkId(value);
            } else {
                param.setCustomParam(kv[0], value);
            }
        }
        host.showForm(null, param);
    }

    private EntityType entry(String key) {
        EntityType entry = view().model().getDataEntityType().entry(key);
        if (entry == null) {
            throw new IllegalArgumentException("no entry " + key);
        }
        return entry;
    }

    private static List<Object> pks(String text) {
        List<Object> pks = new ArrayList<>();
        for (String pk : text.split(",")) {
            pks.add(pk.matches("-?\\d+") ? (Object) Long.valueOf(pk) : pk);
        }
        return pks;
    }

    private static int[] rows(String text) {
        return java.util.Arrays.stream(text.split(",")).mapToInt(Integer::parseInt).toArray();
    }

    /** A user edit: focus the row, beforeFieldPostBack (a cancel keeps the old value), then the model's setValue. */
    private void set(String key, String raw, int row) {
        FormView view = view();
        EntityType owner = view.model().ownerOf(key);
        if (owner == null) {
            throw new IllegalArgumentException("no field " + key);
        }
        if (owner != view.model().getDataEntityType()) {
            row = row < 0 ? view.model().getEntryCurrentRowIndex(owner.getName()) : row;
            view.model().setSelectRows(owner.getName(), new int[] {row});
        }
        BeforeFieldPostBackEvent event = new BeforeFieldPostBackEvent(view.getControl(key), raw);
        for (AbstractFormPlugin plugin : view.plugins()) {
            plugin.beforeFieldPostBack(event);
            if (event.isCancel()) {
                host.log("cancel", key + " keeps " + Host.render(view.model().getValue(key, row)));
                return;
            }
        }
        Object value = raw;
        if (raw.isEmpty()) {
            value = null;
        } else if (raw.startsWith("[")) {
            value = pks(raw.substring(1, raw.length() - 1)).toArray();
        } else if (owner.field(key).isRef()) {
            value = pks(raw).get(0);
        }
        view.model().setValue(key, value, row);
    }

    private void rowClick(String entryKey, int row) {
        view().model().setSelectRows(entryKey, new int[] {row});
        RowClickEvent event = new RowClickEvent(view().getControl(entryKey), row);
        for (Object listener : view().listeners("rowclick", entryKey)) {
            ((RowClickEventListener) listener).entryRowClick(event);
        }
    }

    private void click(String key) {
        List<Object> listeners = view().listeners("click", key);
        if (listeners.isEmpty()) {
            host.log("click", key + ": nothing listens");
        }
        EventObject event = new EventObject(view().getControl(key));
        for (Object plugin : listeners) {
            ((AbstractFormPlugin) plugin).click(event);
        }
    }

    /** beforeItemClick, then itemClick unless cancelled, then the operation the item is bound to. */
    private void item(String toolbar, String itemKey) {
        FormView view = view();
        Control source = view.getControl(toolbar);
        BeforeItemClickEvent before = new BeforeItemClickEvent(source, itemKey);
        // Item clicks reach every plug-in registered for any toolbar, not just the one named,
        // unlike the platform, which dispatches them per toolbar control.
        List<Object> plugins = view.listeners("itemclick");
        for (Object plugin : plugins) {
            ((AbstractFormPlugin) plugin).beforeItemClick(before);
            if (before.isCancel()) {
                host.log("item", itemKey + " cancelled");
                return;
            }
        }
        ItemClickEvent click = new ItemClickEvent(source, itemKey);
        plugins.forEach(plugin -> ((AbstractFormPlugin) plugin).itemClick(click));
        String op = view.getMeta() == null || view.getMeta().getJSONObject("items") == null ? null
            : view.getMeta().getJSONObject("items").getString(itemKey);
        if (op != null) {
            host.runOperation(view, op);
        }
    }

    /** beforeF7Select; prints the filters the plug-ins set and the records they let through. */
    private void f7(String key, int row) {
        FormView view = view();
        EntityType owner = view.model().ownerOf(key);
        FieldProperty field = owner == null ? null : owner.field(key);
        if (field == null || !field.isRef()) {
            throw new IllegalArgumentException("no base-data field " + key);
        }
        if (owner != view.model().getDataEntityType()) {
            row = row < 0 ? view.model().getEntryCurrentRowIndex(owner.getName()) : row;
            view.model().setSelectRows(owner.getName(), new int[] {row});
        }
        // No picker opens here: the plug-ins' filters are applied straight to the store and the
        // result is logged, where the platform would show the base-data list.
        ListShowParameter param = new ListShowParameter();
        param.setFormId(field.getRef());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(view.getControl(key), field, row, param);
        for (Object listener : view.listeners("f7", key)) {
            ((BeforeF7SelectListener) listener).beforeF7Select(event);
        }
        List<QFilter> filters = new ArrayList<>(param.getListFilterParameter().getQFilters());
        if (param.getListFilterParameter().getFilter() != null) {
            filters.add(0, param.getListFilterParameter().getFilter());
        }
        List<String> filterTexts = new ArrayList<>();
        filters.forEach(f -> filterTexts.add(f.toString()));
        List<String> offered = new ArrayList<>();
        for (DynamicObject record : Store.get().query(field.getRef(), filters.toArray(new QFilter[0]))) {
            offered.add(record.getPkValue() + (record.get("number") == null ? "" : " " + record.get("number")));
        }
        host.log("f7", key + " filters " + filterTexts + " offers " + offered);
    }

    private void upload(String key, String file) {
        try {
            Path path = Path.of(file);
            String url = FileServiceFactory.upload(path.getFileName().toString(), Files.readAllBytes(path));
            UploadEvent event = new UploadEvent(view().getControl(key), new Object[] {url});
            for (Object listener : view().listeners("upload", key)) {
                ((UploadListener) listener).afterUpload(event);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + file, e);
        }
    }

    private void print(String key) {
        FormView view = view();
        EntityType type = view.model().getDataEntityType();
        if (view.isList()) {
            view.refresh();
        } else if (key == null) {
            printRow("", view.model().getDataEntity());
        } else if (type.entry(key) != null) {
            DynamicObjectCollection rows = view.model().getEntryEntity(key);
            for (int i = 0; i < rows.size(); i++) {
                printRow(key + "[" + i + "] ", rows.get(i));
            }
        } else if (type.ownerOf(key) == null) {
            host.log("print", key + " = " + view.getService(IPageCache.class).get(key) + " (page cache)");
        } else if (type.ownerOf(key) == type) {
            host.log("print", key + " = " + Host.render(view.model().getValue(key)));
        } else {
            DynamicObjectCollection rows = view.model().getEntryEntity(type.ownerOf(key).getName());
            for (int i = 0; i < rows.size(); i++) {
                host.log("print", key + "[" + i + "] = " + Host.render(rows.get(i).get(key)));
            }
        }
    }

    /** Prints the values that differ from their defaults, then the entry rows under it. */
    private void printRow(String prefix, DynamicObject row) {
        EntityType type = row.getDataEntityType();
        List<String> values = new ArrayList<>();
        if (!Store.isEmptyPk(row.getPkValue())) {
            values.add("id=" + row.getPkValue());
        }
        for (String key : type.getFields().keySet()) {
            FieldProperty field = type.field(key);
            if (!field.same(field.defaultValue(), row.get(key))) {
                values.add(key + "=" + Host.render(row.get(key)));
            }
        }
        host.log("print", prefix + String.join(" ", values));
        for (EntityType entry : type.entries().values()) {
            DynamicObjectCollection rows = row.getDynamicObjectCollection(entry.getName());
            for (int i = 0; i < rows.size(); i++) {
                printRow(prefix + entry.getName() + "[" + i + "] ", rows.get(i));
            }
        }
    }
}
