// Stand-in of the platform class kd.bos.web.DispatchServiceHelper, for this project's callers.
package kd.bos.web;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormConfig;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.stub.DataStore;

/** Calls a service registered for an app by its name and method name; services are registered for app bos. */
public class DispatchServiceHelper {

    /**
     * Only these two services of app bos can be reached, as local objects; the platform dispatches
     * to the services that its apps register.
     */
    private static final Map<String, Map<String, Object>> SERVICES = Map.of("bos",
            Map.of("MetadataService", new MetadataService(), "DebugMetadataService", new DebugMetadataService()));

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... args)
            throws Exception {
        Object service = SERVICES.getOrDefault(appId, Map.of()).get(serviceName);
        if (service == null) {
            throw new IllegalArgumentException("No service " + serviceName + " in app " + appId);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new IllegalArgumentException("No method " + methodName + " in service " + serviceName);
    }

    static FormMetadata readForm(String number) {
        String id = MetadataDao.getIdByNumber(number, MetaCategory.Form);
        if (id == null) {
            throw new IllegalArgumentException("Form not found: " + number);
        }
        return (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
    }

    public static class MetadataService {

        /** The form's configuration as JSON. */
        public String loadFormConfig(String number) throws Exception {
            return SerializationUtils.toJsonString(new FormConfig(number, readForm(number)));
        }

        /** The form's controls as JSON. */
        public String getControls(String number) throws Exception {
            return DataStore.MAPPER.writerFor(new TypeReference<List<ControlAp<?>>>() { })
                    .writeValueAsString(readForm(number).getItems());
        }
    }

    public static class DebugMetadataService {

        /** The form's metadata as JSON. */
        public String getFormMetadata(String number) throws Exception {
            return SerializationUtils.toJsonString(readForm(number));
        }
    }
}
