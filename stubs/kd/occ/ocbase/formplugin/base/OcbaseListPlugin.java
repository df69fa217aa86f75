// Small working replacement of the OCC base module: base of list plug-ins (the platform list base has all it needs).
package kd.occ.ocbase.formplugin.base;

import kd.bos.list.plugin.AbstractListPlugin;

public abstract class OcbaseListPlugin extends AbstractListPlugin {
}
