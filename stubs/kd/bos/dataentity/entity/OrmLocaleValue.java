// Stand-in of the form platform: the value of a multi-language text field (one language here).
package kd.bos.dataentity.entity;

public class OrmLocaleValue {
    private final String text;

    public OrmLocaleValue(String text) {
        this.text = text == null ? "" : text;
    }

    public boolean isEmpty() {
        return text.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OrmLocaleValue && text.equals(o.toString());
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
