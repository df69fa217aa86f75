// Stand-in of the form platform: the live rows of an entry (or of a multi-select field); keeps seq = index + 1.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final EntityType type;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(EntityType type) {
        this.type = type;
    }

    public EntityType getDynamicObjectType() {
        return type;
    }

    public int getRowCount() {
        return size();
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    private void renumber() {
        if (type != null && type.getParent() != null) {
            for (int i = 0; i < size(); i++) {
                get(i).values().put("seq", i + 1);
            }
        }
    }

    @Override
    public boolean add(DynamicObject row) {
        super.add(row);
        renumber();
        return true;
    }

    @Override
    public DynamicObject remove(int index) {
        DynamicObject row = super.remove(index);
        renumber();
        return row;
    }

    @Override
    public boolean remove(Object row) {
        boolean changed = super.remove(row);
        renumber();
        return changed;
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
