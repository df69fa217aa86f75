// Stand-in of the form platform: whether stored data refers to a record.
package kd.bos.servicehelper.basedata;

import kd.bos.host.Store;

public class BaseDataRefrenceHelper {
    public static boolean isRefrenced(String entity, Object pk) {
        return Store.get().isReferenced(entity, pk);
    }
}
