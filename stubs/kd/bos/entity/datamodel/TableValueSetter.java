// Stand-in of the form platform: rows of values for a batch of new entry rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {
    final List<String> fields = new ArrayList<>();
    final List<Object[]> rows = new ArrayList<>();

    public void addField(String field, Object... values) {
        fields.add(field);
    }

    public void addRow(Object... values) {
        rows.add(values);
    }
}
