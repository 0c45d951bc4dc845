/*
 * Translates a reflected Java field into the name to use for it.
 */
package cn.renvario.gson;

import java.lang.reflect.Field;

public interface FieldNamingStrategy  {
   
    public String translateName(Field f) ;
}
