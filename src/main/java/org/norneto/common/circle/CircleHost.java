package org.norneto.common.circle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * What CircleAdapter needs of the page that shows its list: which list and cache, and the
 * screen to work in.
 */
public interface CircleHost {

    Activity getActivity();

    Context getContext();

    /** The server's list: circle_list for every user's posts, my_circle_list for one's own. */
    String getListType();

    String getCacheName();

    void onRefreshFinished();

    void onLoadMoreFinished();

    default Activity getHostActivity() {
        return getActivity();
    }

    default String getListApi() {
        return getListType();
    }

    default String getCacheKey() {
        return getCacheName();
    }

    default boolean isCacheEnabled() {
        return true;
    }

    default View getEmptyView() {
        return null;
    }

    default boolean hasUserId() {
        return false;
    }

    /** Whose posts the list shows when hasUserId (not getUserId: an Activity has one of its own). */
    default String getListUserId() {
        return null;
    }

    /** Runs the task on the main thread while the screen is there; drops it otherwise. */
    default void runOnUiThread(Runnable task) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(task);
        }
    }

    default void startActivity(Intent intent, Bundle options) {
        getActivity().startActivity(intent, options);
    }

    default void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    default void hideKeyboard() {
        View focus = getActivity().getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
