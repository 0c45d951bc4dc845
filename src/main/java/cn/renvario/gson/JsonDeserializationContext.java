/*
 * Turns a JsonElement into the requested type, possibly throwing JsonParseException.
 */
package cn.renvario.gson;

import java.lang.reflect.Type;

public interface JsonDeserializationContext {
  
    public <T> T deserialize(JsonElement json, Type typeOfT)
            throws JsonParseException ;
}
