package org.norneto.common.circle.json;

import java.util.List;

/**
 * One page of a list, and whether another follows.
 */
public class DataPage<T> {
    private List<T> record;
    private boolean hasNext;

    public List<T> getRecord() {
        return record;
    }

    public boolean hasNextPage() {
        return hasNext;
    }
}
