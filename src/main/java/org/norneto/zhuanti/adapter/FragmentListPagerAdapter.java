package org.norneto.zhuanti.adapter;

import android.support.v4.app.k;
import android.support.v4.app.p;
import android.support.v4.app.t;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages are the fragments in the order they were added; the count is the list size.
 */
public class FragmentListPagerAdapter extends t {
    private final List<k> fragments = new ArrayList<k>();

    public FragmentListPagerAdapter(p fm) {
        super(fm);
    }

    @Override
    public k a(int position) {
        // An index past the end throws IndexOutOfBoundsException.
        return fragments.get(position);
    }

    public void addFragment(k fragment) {
        fragments.add(fragment);
    }

    @Override
    public int b() {
        return fragments.size();
    }
}
