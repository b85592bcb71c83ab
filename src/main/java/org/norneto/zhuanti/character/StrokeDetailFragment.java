/*
 * Shows the radicals of one group in a grid whose buttons open the characters of each radical.
 * setRadical must be called before the view is created, since setupViews reads the group name and
 * list once and hands the list to a new RadicalAdapter.
 */
package org.norneto.zhuanti.character;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.norneto.zhuanti.R;
import org.norneto.zhuanti.db.RadicalInfo;

/**
 * 部首列表
 */
public class StrokeDetailFragment extends android.support.v4.app.Fragment {

    private final static String TAG = StrokeDetailFragment.class.getName();

    private String groupName;
    private List<RadicalInfo> radicals;
    private RecyclerView recyclerView;

    /**
     * The title is set only for a non-empty groupName, otherwise the layout's own text stays.
     * Radicals show in three columns.
     */
    private void setupViews(View v) {
        final TextView tvTitle = (TextView)v.findViewById(R.id.tvTitle);
        if(groupName != null && groupName.length() > 0) {
            tvTitle.setText(groupName + "的部首");
        }
        recyclerView = (RecyclerView)v.findViewById(R.id.recyclerPictures);
        GridLayoutManager layoutManager = new GridLayoutManager(this.getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        RadicalAdapter adapter = new RadicalAdapter(this);
        adapter.setRadicals(radicals);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Stores both values for setupViews; e.g. a group name of 三画 gives the title 三画的部首. A null
     * list shows an empty grid, because RadicalAdapter counts it as zero rows.
     */
    public void setRadical(String groupName, List<RadicalInfo> radicals) {
        this.groupName = groupName;
        this.radicals = radicals;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.fragment_c_bihua_detail, container, false);

        setupViews(v);

        return v;
    }
}
