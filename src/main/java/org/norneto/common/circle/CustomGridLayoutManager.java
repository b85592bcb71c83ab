package org.norneto.common.circle;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * A grid nested in a list row: it shows all its items and leaves scrolling to the list.
 */
public class CustomGridLayoutManager extends GridLayoutManager {

    public CustomGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
