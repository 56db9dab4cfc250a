package com.lanvebex.i3dx.engineadapter.itf;

import java.util.List;
import java.util.Map;

/**
 * Interface pour MultiValuedMap 
 */
public interface I3DXIMultiValuedMap<K, V> extends Map<K, List<V>>
{
  /**
   * Adds a new value associated to the given key and sets this value
   * as the only value for the given key
   * @param key
   * @param value
   */
	public void putSingle(K key, V value);

  /**
   * Adds a new value associated to the given key 
   * @param key
   * @param value
   */
	public void add(K key, V value);

  /**
   * Returns the first value associated with a key.
   * @param key
   * @return V
   */
	public V getFirst(K key);
}
