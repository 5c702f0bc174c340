/*
 * Untyped HashMap used as a response bag, with typed getters that return a default when a key is
 * absent or maps to null. getBoolean, getString and getLong cast to that exact class, so a value
 * of another type throws ClassCastException, while getInt and getDouble accept any Number and
 * convert it. The one-argument forms default to false, null, 0 or 0.0.
 */
package com.lorrilio.packet;

import java.util.HashMap;

public class NetworkResponse extends HashMap
{
	public static final long serialVersionUID = 2209358988284471281L;
	
	public boolean getBoolean(Object key, boolean defaultValue)
    {
        Boolean val = (Boolean)super.get(key);
        return val == null ? defaultValue : val.booleanValue();
    }
    
    public boolean getBoolean(Object key)
    {
        return getBoolean(key, false);
    }
    
    public String getString(Object key, String defaultValue)
    {
        String val = (String)super.get(key);
        return val == null ? defaultValue : val;
    }
    
    public String getString(Object key)
    {
        return getString(key, null);
    }
    
    public int getInt(Object key, int defaultValue)
    {
        Number val = (Number)super.get(key);
        return val == null ? defaultValue : val.intValue();
    }
    
    public int getInt(Object key)
    {
        return getInt(key, 0);
    }
    
    public long getLong(Object key, long defaultValue)
    {
        Long val = (Long)super.get(key);
        return val == null ? defaultValue : val.longValue();
    }
    
    public long getLong(Object key)
    {
        return getLong(key, 0L);
    }
    
    public double getDouble(Object key, double defaultValue)
    {
        Number val = (Number)super.get(key);
        return val == null ? defaultValue : val.doubleValue();
    }
    
    public double getDouble(Object key)
    {
        return getDouble(key, 0.0D);
    }
}
