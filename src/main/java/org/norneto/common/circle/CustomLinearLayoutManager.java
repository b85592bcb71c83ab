package org.norneto.common.circle;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * A list nested in a list row: it shows all its items and leaves scrolling to the outer list.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
