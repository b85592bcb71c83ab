/*
 * Mutable box for one value of any type, held publicly.
 */
package org.norneto.zhuanti;

public class ValueHolder<T> {

    public T value;
}
