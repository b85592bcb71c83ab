package org.norneto.zhuanti;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;

/** Opens the app's pages as a person would and finds what they show. */
public class Pages {

    private static final java.util.List<org.robolectric.android.controller.ActivityController<MainActivity>> started =
            new java.util.ArrayList<>();

    /** Starts the app's main screen as the launcher does. */
    public static MainActivity start() {
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    /** Closes the main screens a test started, so that none of them hears the next test's broadcasts. */
    public static void closeAll() {
        for (org.robolectric.android.controller.ActivityController<MainActivity> controller : started) {
            controller.pause().stop().destroy();
        }
        started.clear();
    }

    /** Recreates the last started main screen, as the system does on a configuration change. */
    public static MainActivity recreate() {
        started.get(started.size() - 1).recreate();
        idle();
        return started.get(started.size() - 1).get();
    }

    /** Starts the main screen and goes to the page of this type through the bottom navigation. */
    public static <T extends Fragment> T open(Class<T> type) {
        MainActivity activity = start();
        int[] items = {R.id.navigation_zhuanti, R.id.navigation_dict, R.id.navigation_circle};
        for (int item : items) {
            ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(item);
            idle();
            for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(page) && page.isMenuVisible()) {
                    return type.cast(page);
                }
            }
        }
        throw new AssertionError("no page " + type);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background threads answer. */
    public static void await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Clicks the list item that shows this text, after laying the list out. */
    public static void clickItem(RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View found = find(list.getChildAt(i), text);
            if (found != null) {
                found.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    /** The texts of the list's items in order. */
    public static java.util.List<String> texts(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            collect(list.getChildAt(i), texts);
        }
        return texts;
    }

    private static void collect(View view, java.util.List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isClickable() || !(view.getParent() instanceof View) ? view : (View) view.getParent();
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
