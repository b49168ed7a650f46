// Stand-in of the platform class kd.bos.dataentity.serialization.SerializationUtils, for this project's callers.
package kd.bos.dataentity.serialization;

import com.fasterxml.jackson.core.JsonProcessingException;

import kd.bos.stub.DataStore;

public class SerializationUtils {

    public static String toJsonString(Object value) throws JsonProcessingException {
        return DataStore.MAPPER.writeValueAsString(value);
    }

    public static <T> T fromJsonString(String json, Class<T> type) throws JsonProcessingException {
        return DataStore.MAPPER.readValue(json, type);
    }
}
