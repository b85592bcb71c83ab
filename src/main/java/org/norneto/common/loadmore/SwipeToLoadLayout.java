/*
 * Adds load-more to the support library's pull-to-refresh layout. After inflation it watches the
 * RecyclerView with id swipe_target, and when a downward scroll reaches the bottom it calls the
 * load-more listener. The loadingMore flag blocks repeat calls until the caller clears it with
 * setLoadingMore(false). Nothing fires while a refresh runs, while load-more is disabled or while
 * no listener is set.
 */
package org.norneto.common.loadmore;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import org.norneto.common.R;

/**
 * Pulling down refreshes; scrolling to the end of the list with id swipe_target loads more while
 * loading more is enabled.
 */
public class SwipeToLoadLayout extends SwipeRefreshLayout {

    private OnLoadMoreListener loadMoreListener;
    private boolean loadMoreEnabled = true;
    private boolean loadingMore;

    public SwipeToLoadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must hold a RecyclerView with this id: another view type fails this cast, and
        // a missing one fails on the next line.
        RecyclerView target = (RecyclerView) findViewById(R.id.swipe_target);
        target.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The dy > 0 check ignores the zero-distance calls made on layout, so only a real
                // downward scroll that can go no further triggers a load.
                if (dy > 0 && !recyclerView.canScrollVertically(1) && loadMoreEnabled && !loadingMore
                        && !isRefreshing() && loadMoreListener != null) {
                    // The flag is set before the call so further scroll events can't start a
                    // second load; only setLoadingMore(false) allows the next one.
                    loadingMore = true;
                    loadMoreListener.onLoadMore();
                }
            }
        });
    }

    /**
     * Wraps this package's listener in the support library's type; the wrapper calls the given
     * listener on every refresh, so it must not be null.
     */
    public void setOnRefreshListener(final org.norneto.common.loadmore.OnRefreshListener listener) {
        super.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh();
            }
        });
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }

    public void setLoadMoreEnabled(boolean enabled) {
        this.loadMoreEnabled = enabled;
    }
}
