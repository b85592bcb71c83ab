/*
 * Fills the about screen's two labels with the installed app's name and version name, and puts a
 * fixed prefix before the version.
 */
package org.norneto.common;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.blankj.utilcode.util.AppUtils;

/**
 * 关于: the app's name and version.
 */
public class CommAboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_about);
        ((TextView) findViewById(R.id.tvAppName)).setText(AppUtils.getAppName());
        ((TextView) findViewById(R.id.tvVersion)).setText("版本 " + AppUtils.getAppVersionName());
    }
}
