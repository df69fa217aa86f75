// Stand-in of the form platform: an entity, entry or link-row type built from the project's metadata.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntityType implements IDataEntityProperty {
    private final String name;
    private final String displayName;
    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
    private final Map<String, EntityType> entries = new LinkedHashMap<>();
    private EntityType parent;
    private boolean card;
    private boolean link;
    private int defaultRows;

    public EntityType(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? name : displayName);
    }

    /** Declared fields in declaration order. */
    public Map<String, IDataEntityProperty> getFields() {
        return fields;
    }

    public void addField(FieldProperty field) {
        fields.put(field.getName(), field);
    }

    public void addEntry(EntityType entry, boolean card, int defaultRows) {
        entry.parent = this;
        entry.card = card;
        entry.defaultRows = defaultRows;
        entries.put(entry.getName(), entry);
    }

    public FieldProperty field(String key) {
        return (FieldProperty) fields.get(key);
    }

    /** Direct child entries. */
    public Map<String, EntityType> entries() {
        return entries;
    }

    /** The entry of that key among this type's descendants, or null. */
    public EntityType entry(String key) {
        EntityType found = entries.get(key);
        for (EntityType child : entries.values()) {
            if (found == null) {
                found = child.entry(key);
            }
        }
        return found;
    }

    /** This type or the descendant entry that declares the field, or null. */
    public EntityType ownerOf(String fieldKey) {
        if (fields.containsKey(fieldKey)) {
            return this;
        }
        for (EntityType child : entries.values()) {
            EntityType owner = child.ownerOf(fieldKey);
            if (owner != null) {
                return owner;
            }
        }
        return null;
    }

    public EntityType getParent() {
        return parent;
    }

    public boolean isCard() {
        return card;
    }

    public int getDefaultRows() {
        return defaultRows;
    }

    public boolean isLink() {
        return link;
    }

    void markLink() {
        link = true;
    }

    /** Property names by position: the pk, the fields, then the entries. */
    public List<String> propertyNames() {
        List<String> names = new ArrayList<>();
        names.add("id");
        names.addAll(fields.keySet());
        names.addAll(entries.keySet());
        return names;
    }
}
