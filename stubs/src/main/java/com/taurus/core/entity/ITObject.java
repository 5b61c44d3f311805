// Stand-in for the taurus framework's ITObject, which cannot be had: only the members the project calls.
package com.taurus.core.entity;

public interface ITObject {

    Object get(String key);

    Integer getInt(String key);

    String getString(String key);

    ITObject getTObject(String key);

    ITArray getTArray(String key);

    void putInt(String key, int value);

    void putString(String key, String value);

    void putTObject(String key, ITObject value);
}
