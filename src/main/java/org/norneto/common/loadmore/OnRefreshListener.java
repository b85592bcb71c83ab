/*
 * Callback that SwipeToLoadLayout calls when the user pulls down to refresh its list.
 */
package org.norneto.common.loadmore;

public interface OnRefreshListener {
    void onRefresh();
}
