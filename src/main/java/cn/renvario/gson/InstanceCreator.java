/*
 * Supplies an instance for the requested type whenever createInstance is called.
 */
package cn.renvario.gson;

import java.lang.reflect.Type;

public interface InstanceCreator<T> {
   
    public T createInstance(Type type) ;
}
