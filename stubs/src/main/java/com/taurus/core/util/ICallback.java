// Stand-in for the taurus framework's ICallback, which cannot be had.
package com.taurus.core.util;

public interface ICallback<T> {

    void action(T t);
}
