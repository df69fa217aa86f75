// Stand-in of the form platform: the status a form opens in.
package kd.bos.bill;

public enum OperationStatus {
    VIEW
}
