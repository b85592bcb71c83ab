/*
 * Shows the pictures in a pager over one shared check box. A checked flag is kept for each page,
 * so the box shows that page's own state as the user swipes. The listener hears every change of
 * the box, together with the index of the current page.
 */
package org.norneto.common.circle;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.app.AppCompatDialog;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import org.chengpu.album.callback.OnItemCheckedListener;
import org.norneto.common.R;

import java.util.Arrays;
import java.util.List;

/**
 * Pages through the chosen pictures, each with a check box (checked at start) whose changes go
 * to the listener with the picture's position.
 */
public class PickerDialog extends AppCompatDialog {

    public PickerDialog(Activity activity, int color, List<String> pictures,
            final OnItemCheckedListener listener, int position) {
        super(activity);
        setContentView(R.layout.dialog_picker);
        // Holds one flag per picture, indexed like the pager's pages, so position must fall inside
        // this range.
        final boolean[] checked = new boolean[pictures.size()];
        Arrays.fill(checked, true);
        final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        final CheckBox checkBox = (CheckBox) findViewById(R.id.cbChecked);
        CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList.valueOf(color));
        // The final true matches what the preview activity passes for local pictures.
        viewPager.setAdapter(new CirclePreviewPagerAdapter(pictures, null, this, true));
        viewPager.setCurrentItem(position);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                // When this call flips the box, its change listener runs too. That stores the same
                // value back and reports it to the listener again.
                checkBox.setChecked(checked[page]);
            }
        });
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int page = viewPager.getCurrentItem();
                checked[page] = isChecked;
                listener.onItemChecked(buttonView, page, isChecked);
            }
        });
    }
}
