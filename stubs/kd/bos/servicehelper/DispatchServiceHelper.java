// Stand-in of the form platform: calls an app's business service by name; the service is the class
// kd.<cloud>.<app>.mservice.<service>Impl, whose public method of that name is invoked.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import kd.bos.host.Host;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... params) {
        Host.get().log("service", service + "." + method + Arrays.deepToString(params));
        try {
            Class<?> type = Class.forName("kd." + cloud + "." + app + ".mservice." + service + "Impl");
            for (Method m : type.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == params.length) {
                    return m.invoke(type.getConstructor().newInstance(), params);
                }
            }
            throw new IllegalArgumentException("no method " + service + "." + method);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no service " + service, e);
        }
    }
}
