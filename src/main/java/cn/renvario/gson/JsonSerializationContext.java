/*
 * Turns an object into a JsonElement, with or without an explicit source type.
 */
package cn.renvario.gson;

import java.lang.reflect.Type;

public interface JsonSerializationContext {
    
    public JsonElement serialize(Object src) ;

 
    public JsonElement serialize(Object src,  Type typeOfSrc) ;
}
