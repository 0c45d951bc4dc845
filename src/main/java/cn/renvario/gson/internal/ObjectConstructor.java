/*
 * Creates a T through a single no-argument construct call.
 */
package cn.renvario.gson.internal;

public interface ObjectConstructor<T> {

	
    public T construct() ;
}
