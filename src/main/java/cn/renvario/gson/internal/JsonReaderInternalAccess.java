package cn.renvario.gson.internal;

import cn.renvario.gson.stream.JsonReader;

import java.io.IOException;

public abstract class JsonReaderInternalAccess {
    /**
     * Forces the reader to deserialize a property name to a value.
     */
    public abstract void promoteNameToValue(JsonReader reader) throws IOException;

    public static JsonReaderInternalAccess INSTANCE;
}
