/*
 * Produces a TypeAdapter for the requested TypeToken, given a Gson instance to work with.
 */
package cn.renvario.gson;

import cn.renvario.gson.reflect.TypeToken;

public interface TypeAdapterFactory {

	
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) ;
}
