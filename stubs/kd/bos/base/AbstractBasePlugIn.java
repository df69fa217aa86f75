// Stand-in of the form platform: base of base-data plug-ins (base data is edited like a bill).
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public class AbstractBasePlugIn extends AbstractBillPlugIn {
}
