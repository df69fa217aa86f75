// Small working replacement of the OCC base module: base of base-data edit plug-ins.
package kd.occ.ocbase.formplugin.base;

import kd.bos.base.AbstractBasePlugIn;

public abstract class OcbaseBasePlugin extends AbstractBasePlugIn {
    protected void setValue(String key, Object value, int row) {
        getModel().setValue(key, value, row);
    }
}
