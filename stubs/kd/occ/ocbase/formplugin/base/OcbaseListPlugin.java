// Small working replacement of the OCC base module: base of list plug-ins; keeps the creating org of what the list opens.
package kd.occ.ocbase.formplugin.base;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.list.plugin.AbstractListPlugin;

public abstract class OcbaseListPlugin extends AbstractListPlugin {
    /** The login org, as a string, under "createOrg" in the list's page cache, for the pages the list opens. */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getPageCache().put("createOrg", Long.toString(RequestContext.get().getOrgId()));
    }
}
