// Stand-in of the form platform: a typed field of an entity; it gives defaults and coerces the values set on it.
package kd.bos.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.host.Store;

public class FieldProperty implements IDataEntityProperty {
    private final String name;
    private final String type;
    private final String ref;
    private final String displayName;
    private EntityType linkType;

    /** type: text, mltext, code, int, dec, date, bool, combo, bd, mbd, or raw (untyped query column). */
    public FieldProperty(String name, String type, String ref, String displayName) {
        this.name = name;
        this.type = type;
        this.ref = ref;
        this.displayName = displayName;
        if ("mbd".equals(type)) {
            linkType = new EntityType(name, displayName);
            linkType.addField(new FieldProperty("fbasedataid", "bd", ref, displayName));
            linkType.markLink();
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? name : displayName);
    }

    public String getType() {
        return type;
    }

    /** Referenced entity of a base-data field. */
    public String getRef() {
        return ref;
    }

    public boolean isRef() {
        return "bd".equals(type) || "mbd".equals(type);
    }

    public Object defaultValue() {
        switch (type) {
            case "text":
            case "code":
            case "combo":
                return "";
            case "mltext":
                return new OrmLocaleValue("");
            case "int":
                return 0;
            case "dec":
                return BigDecimal.ZERO;
            case "bool":
                return Boolean.FALSE;
            case "mbd":
                return new DynamicObjectCollection(linkType);
            default:
                return null;
        }
    }

    public Object coerce(Object v) {
        if (v == null || "raw".equals(type)) {
            return v == null ? defaultValue() : v;
        }
        String s = v instanceof DynamicObject || v instanceof Collection || v.getClass().isArray() ? null : plain(v);
        switch (type) {
            case "text":
            case "code":
            case "combo":
                return s != null ? s : String.valueOf(v);
            case "mltext":
                return new OrmLocaleValue(String.valueOf(v));
            case "int":
                return s == null || s.trim().isEmpty() ? 0 : new BigDecimal(s.trim()).intValue();
            case "dec":
                return s == null || s.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(s.trim());
            case "bool":
                return "1".equals(s) || "true".equalsIgnoreCase(s);
            case "date":
                return v instanceof Date ? v : parseDate(s);
            case "bd":
                if (v instanceof DynamicObject) {
                    return v;
                }
                return Store.isEmptyPk(s) ? null : Store.get().loadRef(ref, v);
            default:
                return links(v);
        }
    }

    private static String plain(Object v) {
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v.toString();
    }

    private static Date parseDate(String s) {
        if (s.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s);
        }
    }

    /** Link rows of a multi-select field from pks, referenced objects or other link rows. */
    private DynamicObjectCollection links(Object v) {
        List<Object> items = new ArrayList<>();
        if (v instanceof Collection) {
            items.addAll((Collection<?>) v);
        } else if (v instanceof Object[]) {
            items.addAll(Arrays.asList((Object[]) v));
        } else {
            items.add(v);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(linkType);
        for (Object item : items) {
            Object target = item;
            if (item instanceof DynamicObject && ((DynamicObject) item).getDataEntityType().isLink()) {
                target = ((DynamicObject) item).get("fbasedataid");
            } else if (item != null && !(item instanceof DynamicObject)) {
                target = plain(item).isEmpty() ? null : Store.get().loadRef(ref, item);
            }
            if (target != null) {
                rows.addNew().set("fbasedataid", target);
            }
        }
        return rows;
    }

    /** Whether two values of this field are the same value (no change event between them). */
    public boolean same(Object a, Object b) {
        a = coerceQuiet(a);
        b = coerceQuiet(b);
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(Store.pkKey(((DynamicObject) a).getPkValue()), Store.pkKey(((DynamicObject) b).getPkValue()));
        }
        if (a instanceof DynamicObjectCollection && b instanceof DynamicObjectCollection) {
            return refKeys((DynamicObjectCollection) a).equals(refKeys((DynamicObjectCollection) b));
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    private Object coerceQuiet(Object v) {
        return v instanceof DynamicObjectCollection || v instanceof DynamicObject ? v : coerce(v);
    }

    private static List<String> refKeys(DynamicObjectCollection rows) {
        List<String> keys = new ArrayList<>();
        for (DynamicObject row : rows) {
            DynamicObject target = row.getDataEntityType() != null && row.getDataEntityType().isLink()
                ? row.getDynamicObject("fbasedataid") : row;
            keys.add(target == null ? null : Store.pkKey(target.getPkValue()));
        }
        return keys;
    }
}
