// Stand-in for the platform's remote business-service dispatch: routes a call by service name to the
// stand-in class of that service (kd.bos.servicehelper.dispatch), whose static method of the same name
// takes the call's arguments as one Object[].
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.dispatch.AutoSetManuVersionService;
import kd.bos.servicehelper.dispatch.CalendarService;
import kd.bos.servicehelper.dispatch.ConfigListQueryService;
import kd.bos.servicehelper.dispatch.QuotaService;
import kd.bos.servicehelper.dispatch.ReserveService;

public class DispatchServiceHelper {

    private static final Map<String, Class<?>> SERVICES = new HashMap<>();

    static {
        SERVICES.put("ICalendarService", CalendarService.class);
        SERVICES.put("proConfigListQueryService", ConfigListQueryService.class);
        SERVICES.put("msbdQuotaService", QuotaService.class);
        SERVICES.put("ReserveService", ReserveService.class);
        SERVICES.put("IAutoSetManuVersionService", AutoSetManuVersionService.class);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Class<?> service = SERVICES.get(serviceName);
        if (service == null) {
            throw new IllegalArgumentException(String.format("No service %s in %s/%s", serviceName, cloudId, appId));
        }
        try {
            return service.getMethod(methodName, Object[].class).invoke(null, new Object[]{params});
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(String.format("No method %s of service %s", methodName, serviceName), e);
        }
    }
}
