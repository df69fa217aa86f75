// Stand-in of the form platform: a query condition, evaluated for real on the in-memory records.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** Adds the condition to this filter and returns it. */
    public QFilter and(QFilter other) {
        if (other != null) {
            ands.add(other);
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the record meets this filter and all conditions added to it. */
    public boolean test(DynamicObject record) {
        if (!matches(record)) {
            return false;
        }
        for (QFilter other : ands) {
            if (!other.test(record)) {
                return false;
            }
        }
        return true;
    }

    public static boolean testAll(DynamicObject record, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean matches(DynamicObject record) {
        List<Object> leaves = new ArrayList<>();
        if (property.matches("-?\\d+")) {
            leaves.add(property);
        } else {
            collect(record, property.split("\\."), 0, leaves);
        }
        for (Object leaf : leaves) {
            if (compare(norm(leaf))) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Object current, String[] path, int i, List<Object> leaves) {
        if (current instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) current;
            boolean link = rows.getDynamicObjectType() != null && rows.getDynamicObjectType().isLink();
            for (DynamicObject row : rows) {
                collect(link ? row.get("fbasedataid") : row, path, i, leaves);
            }
        } else if (i == path.length || current == null) {
            leaves.add(current);
        } else if (current instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) current;
            collect("id".equals(path[i]) ? o.getPkValue() : o.get(path[i]), path, i + 1, leaves);
        }
    }

    private boolean compare(String left) {
        switch (cp) {
            case "=":
                return left.equals(norm(value));
            case "!=":
            case "<>":
                return !left.equals(norm(value));
            case "in":
                return values().contains(left);
            case "not in":
                return !values().contains(left);
            case "like":
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return left.matches(regex);
            default:
                int order = order(left, norm(value));
                return ">".equals(cp) ? order > 0 : ">=".equals(cp) ? order >= 0 : "<".equals(cp) ? order < 0 : order <= 0;
        }
    }

    private static int order(String a, String b) {
        try {
            return new BigDecimal(a).compareTo(new BigDecimal(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    private List<String> values() {
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
            : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
        List<String> normed = new ArrayList<>();
        for (Object item : items) {
            normed.add(norm(item));
        }
        return normed;
    }

    /** A comparable text of a value: pks of objects, numbers without trailing zeros, booleans as 1/0. */
    public static String norm(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            return norm(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date) {
            return String.valueOf(((Date) v).getTime());
        }
        return v.toString();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + (value instanceof Object[]
            ? Arrays.toString((Object[]) value) : String.valueOf(value)));
        for (QFilter other : ands) {
            text.append(" and ").append(other);
        }
        return text.toString();
    }
}
