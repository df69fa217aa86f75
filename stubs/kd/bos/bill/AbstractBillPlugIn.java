// Stand-in of the form platform: base of bill plug-ins.
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
    /** A copy of a stored bill was opened as new data. */
    public void afterCopyData(EventObject e) {
    }
}
