// Stand-in for the taurus framework's TArray, which cannot be had: a list of values.
package com.taurus.core.entity;

import java.util.ArrayList;
import java.util.List;

public class TArray implements ITArray {

    final List<Object> values = new ArrayList<>();

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public Integer getInt(int index) {
        Object value = values.get(index);
        return value == null ? null : ((Number) value).intValue();
    }

    @Override
    public ITObject getTObject(int index) {
        return (ITObject) values.get(index);
    }

    @Override
    public String toString() {
        return TObject.toJsonTree(this).toString();
    }
}
