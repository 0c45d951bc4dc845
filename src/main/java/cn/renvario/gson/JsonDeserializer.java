/*
 * Converts a JsonElement into a T, with a context available for further deserialization.
 */
package cn.renvario.gson;

import java.lang.reflect.Type;

public interface JsonDeserializer<T> {
   
    public T deserialize(JsonElement json, Type typeOfT,
            JsonDeserializationContext context) throws JsonParseException ;
}
