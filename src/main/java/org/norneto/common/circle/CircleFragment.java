/*
 * Shows the shared circle list in a swipe layout. Its refresh and load-more gestures, and
 * login-state broadcasts, all call the one CircleAdapter, which gets this fragment as its host.
 * When the user is signed in, the floating button opens the post editor directly. When signed out,
 * it opens the login screen tagged with FINISH_ACTION_POST, and onActivityResult refreshes the
 * list and goes on to the editor once the login succeeds. The receiver is registered with each new
 * view and unregistered when that view is destroyed.
 */
package org.norneto.common.circle;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.norneto.common.R;
import org.norneto.common.broadcast.BroadcastActions;
import org.norneto.common.broadcast.BroadcastHelper;
import org.norneto.common.circle.activity.BEditCircleActivity;
import org.norneto.common.circle.activity.CLoginActivity;
import org.norneto.common.loadmore.OnLoadMoreListener;
import org.norneto.common.loadmore.OnRefreshListener;
import org.norneto.common.loadmore.SwipeToLoadLayout;
import org.norneto.common.util.SessionManager;

/**
 * 圈子: every user's posts, newest first, with pull to refresh and load more. Its button posts,
 * after a login when signed out.
 */
public class CircleFragment extends Fragment implements CircleHost {

    /** finish_action that the login screen hands back when the user signed in to post. */
    private static final int FINISH_ACTION_POST = 1;
    /**
     * These codes tell onActivityResult whether the login screen or the editor has returned, so
     * they must differ.
     */
    private static final int REQUEST_LOGIN = 102;
    private static final int REQUEST_POST = 101;

    private CircleAdapter circleAdapter;
    private SwipeToLoadLayout swipeToLoadLayout;
    private View emptyView;

    /**
     * A login or logout anywhere in the app reloads the list under the new session.
     */
    private final BroadcastReceiver loginStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            circleAdapter.refresh(swipeToLoadLayout);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_a_circle, container, false);
        emptyView = view.findViewById(R.id.tvEmpty);
        swipeToLoadLayout = (SwipeToLoadLayout) view.findViewById(R.id.swipeToLoad);
        // Created before the listeners and the receiver, because all of them call it.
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
        view.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SessionManager.getInstance().isLoggedIn()) {
                    post();
                } else {
                    Intent intent = new Intent(getContext(), CLoginActivity.class);
                    // Tags the login so its result says to continue to the editor.
                    // onActivityResult reads the tag back.
                    intent.putExtra("finish_action", FINISH_ACTION_POST);
                    startActivityForResult(intent, REQUEST_LOGIN);
                }
            }
        });
        // Paired with the unregister in onDestroyView. Moving one without the other can leave the
        // receiver registered after its view is gone.
        BroadcastHelper.registerReceiver(getContext(), loginStateReceiver, BroadcastActions.ACTION_LOGIN_STATE_CHANGED);
        return view;
    }

    /** Opens the editor with no pictures yet; its result comes back with request code 101. */
    private void post() {
        BEditCircleActivity.startForResult(this, new ArrayList<String>());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_POST && resultCode == Activity.RESULT_OK) {
            circleAdapter.refresh(swipeToLoadLayout);
        } else if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
            circleAdapter.refresh(swipeToLoadLayout);
            if (data != null && data.getIntExtra("finish_action", 0) == FINISH_ACTION_POST) {
                post();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BroadcastHelper.unregisterReceiver(getContext(), loginStateReceiver);
    }

    @Override
    public String getListType() {
        return "circle_list";
    }

    @Override
    public String getCacheName() {
        return "circle_list";
    }

    /**
     * Nothing else on this page waits for a load to finish, so both callbacks are empty.
     */
    @Override
    public void onRefreshFinished() {
    }

    @Override
    public void onLoadMoreFinished() {
    }

    @Override
    public View getEmptyView() {
        return emptyView;
    }
}
