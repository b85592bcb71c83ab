/*
 * Maps a tab index to a new fragment, each with an empty argument Bundle: 1 gives a
 * CharacterTabFragment, 2 a QueryFragment and 3 a CircleFragment.
 */
package org.norneto.zhuanti.character;

import android.os.Bundle;

import org.norneto.common.circle.CircleFragment;

public class FragmentFactory {

    public static android.support.v4.app.Fragment createFragment(int index) {
        if(index == 1) {
            Bundle args = new Bundle();

            CharacterTabFragment fragment = new CharacterTabFragment();
            fragment.setArguments(args);

            return fragment;
        } else if (index == 2) {
            Bundle args = new Bundle();

            QueryFragment fragment = new QueryFragment();
            fragment.setArguments(args);

            return fragment;
        } else if (index == 3) { // 圈子
            Bundle args = new Bundle();

            CircleFragment fragment = new CircleFragment();
            fragment.setArguments(args);

            return fragment;
        }

        // Any other index, 0 included, yields null, which callers must handle.
        return null;
    }
}
