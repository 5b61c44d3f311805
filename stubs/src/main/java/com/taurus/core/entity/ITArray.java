// Stand-in for the taurus framework's ITArray, which cannot be had: only the members the project calls.
package com.taurus.core.entity;

public interface ITArray {

    int size();

    Integer getInt(int index);

    ITObject getTObject(int index);
}
