package org.norneto.common.circle;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import org.norneto.common.R;
import org.norneto.common.loadmore.OnLoadMoreListener;
import org.norneto.common.loadmore.OnRefreshListener;
import org.norneto.common.loadmore.SwipeToLoadLayout;

/**
 * 圈子: every user's posts, newest first, with pull to refresh and load more.
 */
public class CircleFragment extends Fragment {

    private CircleAdapter circleAdapter;
    private SwipeToLoadLayout swipeToLoadLayout;
    private View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_a_circle, container, false);
        emptyView = view.findViewById(R.id.tvEmpty);
        swipeToLoadLayout = (SwipeToLoadLayout) view.findViewById(R.id.swipeToLoad);
        circleAdapter = new CircleAdapter(this, false);
        swipeToLoadLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                circleAdapter.loadMore(swipeToLoadLayout);
            }
        });
        swipeToLoadLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                circleAdapter.refresh(swipeToLoadLayout);
            }
        });
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.swipe_target);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(circleAdapter);
        return view;
    }

    public Activity getHostActivity() {
        return getActivity();
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /** Runs the task on the main thread while the page is attached; drops it otherwise. */
    public void runOnUiThread(Runnable task) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(task);
        }
    }

    public boolean isCacheEnabled() {
        return true;
    }

    public String getCacheKey() {
        return "circle_list";
    }

    public View getEmptyView() {
        return emptyView;
    }

    public boolean hasUserId() {
        return false;
    }

    public String getUserId() {
        return null;
    }

    public String getListApi() {
        return "circle_list";
    }
}
