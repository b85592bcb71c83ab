/*
 * Shows the current user's topic list in a RecyclerView with pull-to-refresh and load-more, acting
 * as the CircleHost for a CircleAdapter. getListType and getCacheName both return
 * "my_circle_list", and the adapter gets them through that interface. The swipe layout's refresh
 * and load-more callbacks pass the layout back to the adapter. The action bar adds up navigation,
 * which finishes the activity, and a profile item that opens MyProfileEditActivity.
 */
package org.norneto.common.circle.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import org.norneto.common.R;
import org.norneto.common.circle.CircleAdapter;
import org.norneto.common.circle.CircleHost;
import org.norneto.common.loadmore.OnLoadMoreListener;
import org.norneto.common.loadmore.OnRefreshListener;
import org.norneto.common.loadmore.SwipeToLoadLayout;

public class MyTopicActivity extends AppCompatActivity implements CircleHost {
    private CircleAdapter circleAdapter;
    private SwipeToLoadLayout swipeToLoadLayout;
    private RecyclerView recyclerView;
    FloatingActionButton floatingButton;

    /**
     * Started with request code 104 so the result reaches the fragment's own onActivityResult.
     * This activity never calls setResult, so the fragment receives RESULT_CANCELED.
     */
    public static void launchFromFragment(Fragment fragment){
        Intent intent = new Intent(fragment.getContext(), MyTopicActivity.class);
        fragment.startActivityForResult(intent, 104);
    }

    /**
     * Both completion callbacks are empty, so this screen does nothing extra after a refresh or
     * load-more.
     */
    @Override
    public void onRefreshFinished() {
    }

    @Override
    public void onLoadMoreFinished() {
    }

    /**
     * Returns the same string as getCacheName below.
     */
    @Override
    public String getListType() {
        return "my_circle_list";
    }

    @Override
    public String getCacheName() {
        return "my_circle_list";
    }

    /**
     * The activity serves as both the Activity and the Context the host interface asks for.
     */
    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the fragment_a_circle layout, which supplies the swipeToLoad, swipe_target and
        // fab ids used below.
        setContentView(R.layout.fragment_a_circle);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        swipeToLoadLayout = (SwipeToLoadLayout) findViewById(R.id.swipeToLoad);
        // The adapter gets the swipe layout and this host. It is created before the listeners are
        // set so that their callbacks always find it.
        circleAdapter = new CircleAdapter(swipeToLoadLayout, this);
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
        recyclerView = (RecyclerView) findViewById(R.id.swipe_target);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(circleAdapter);

        floatingButton = (FloatingActionButton) findViewById(R.id.fab);
        // The floating button from the shared layout has no use on this screen and is hidden.
        floatingButton.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_user_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The home id belongs to the up arrow enabled in onCreate. Finishing returns to the
        // launching fragment.
        if(id == android.R.id.home){
            finish();
            return true;
        }

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_my_profile) {
            // Opens the profile editor, then falls through so super's return value is used instead
            // of true.
            MyProfileEditActivity.start(this);
        }

        return super.onOptionsItemSelected(item);
    }
}
