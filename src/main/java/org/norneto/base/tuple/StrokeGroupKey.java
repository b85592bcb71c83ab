package org.norneto.base.tuple;

import java.util.Arrays;

/**
 * An immutable tuple of values, equal to and hashed like another with equal values in the same
 * order.
 */
public final class StrokeGroupKey {

    private final Object[] values;

    private StrokeGroupKey(Object[] values) {
        this.values = values;
    }

    public static StrokeGroupKey of(Object... values) {
        return new StrokeGroupKey(values.clone());
    }

    public Object[] getValues() {
        return values.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StrokeGroupKey && Arrays.equals(values, ((StrokeGroupKey) other).values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }
}
