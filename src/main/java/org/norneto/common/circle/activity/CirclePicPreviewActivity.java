/*
 * Reads the URL list, the local flag and the start page from the intent and shows them in a pager.
 * Missing extras fall back to non-local pictures and the first page.
 */
package org.norneto.common.circle.activity;

import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import org.norneto.common.R;
import org.norneto.common.circle.CirclePreviewPagerAdapter;

/**
 * Full-size pictures of a post (or local pictures when "local" is set), opened at "position".
 */
public class CirclePicPreviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_pic_preview);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Names the pager for a shared-element transition started under "photos", so the opening
        // animation lands on it.
        ViewCompat.setTransitionName(viewPager, "photos");
        viewPager.setAdapter(new CirclePreviewPagerAdapter(getIntent().getStringArrayListExtra("urls"), this, null,
                getIntent().getBooleanExtra("local", false)));
        viewPager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }
}
