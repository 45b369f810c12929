/*
 * Wraps the given HashMap without copying it; get with a default returns that default when the key
 * is absent or maps to null.
 */
package de.dallatix.gps.mde.tools;

import java.util.HashMap;

public class HashMapWithDefault < K, V >
{
    private HashMap< K, V > mData;
    public HashMapWithDefault(HashMap<K, V> data)
    {
        mData = data;
    }

    public V get(Object key, V defaultValue)
    {
        V v = get(key);
        return (v != null ? v : defaultValue);
    }

    public V get(Object key)
    {
        return mData.get(key);
    }
}
