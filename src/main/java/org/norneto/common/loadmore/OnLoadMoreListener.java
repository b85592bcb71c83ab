/*
 * Callback that SwipeToLoadLayout calls when a downward scroll reaches the end of its list.
 */
package org.norneto.common.loadmore;

public interface OnLoadMoreListener {
    void onLoadMore();
}
