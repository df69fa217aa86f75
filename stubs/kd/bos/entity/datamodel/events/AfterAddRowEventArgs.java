// Stand-in of the form platform: a row was added to an entry.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class AfterAddRowEventArgs extends EventObject {
    public AfterAddRowEventArgs(IDataEntityProperty entryProp) {
        super(entryProp);
    }
}
