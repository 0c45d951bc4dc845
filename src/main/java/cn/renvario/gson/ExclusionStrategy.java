/*
 * Lets callers decide whether a given class or field is skipped.
 */
package cn.renvario.gson;

public interface ExclusionStrategy {
   
    public boolean shouldSkipClass(Class<?> clazz) ;
    
    public boolean shouldSkipField(FieldAttributes f) ;
}
