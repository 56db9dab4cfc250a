package com.lanvebex.i3dx.mql.scripting;

/**
 * Serializer from/to string for runtime passed objects
 * @param <T>
 */
public interface Serializer<T> {
    /**
     * Create an object from it's serialized String form
     * @param data
     * @return
     */
    T deserialize(String data);

    /**
     * Serialize an object to String
     * @param object
     * @return
     */
    String serialize(T object);
}
