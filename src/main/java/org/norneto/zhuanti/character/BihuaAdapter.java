/*
 * Shows one button per stroke-count group in a grid list and, on tap, opens a detail screen for
 * that group. RadicalFragment passes the ordered group labels and a map from label to radicals
 * through setData. onBindViewHolder labels each button with the key at its position. The click
 * handler looks that label up in the map and swaps a StrokeDetailFragment into the query result
 * container, so setData must run before any click.
 */
package org.norneto.zhuanti.character;

import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.List;
import java.util.Map;

import org.norneto.common.util.Logger;
import org.norneto.zhuanti.R;
import org.norneto.zhuanti.db.RadicalInfo;

/**
 * 笔画RecycleView数据适配器
 */
public class BihuaAdapter extends RecyclerView.Adapter<BihuaAdapter.BihuaViewHolder> {

    private RadicalFragment fragment;

    private Map<String, List<RadicalInfo>> groupedItems;

    private List<String> keys;

    private static final String logTag = BihuaAdapter.class.getName();

    public BihuaAdapter(RadicalFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Replacing the content of flQueryResult and adding the transaction to the back stack lets the
     * back button return to this list; the radicals handed to the detail fragment come from the
     * map set by setData.
     */
    private void showDetail(String key) {
        Logger.logInfo(logTag, "showDetail:" + key);
        StrokeDetailFragment detail = new StrokeDetailFragment();
        detail.setRadical(key, groupedItems.get(key));

        FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
        ft.replace(R.id.flQueryResult, detail, "CBihuaDetailFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public int getItemCount() {
        // Before setData runs there are no keys, so the list shows zero items.
        if (keys == null) return 0;
        else return keys.size();
    }

    @Override
    public BihuaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);

    }

    @Override
    public void onBindViewHolder(BihuaViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public void setData(Map<String, List<RadicalInfo>> groupedItems, List<String> keys) {
        this.groupedItems = groupedItems;
        this.keys = keys;
        notifyDataSetChanged();
    }

    public void bindItem(BihuaViewHolder holder, int position) {

        // The final local lets the click listener capture this row's label; rebinding a recycled
        // holder installs a new listener for the new label.
        final String key = keys.get(position);
        holder.button.setText(key);

        holder.button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDetail(key);
            }
        });
    }

    public BihuaViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_b_bihua, parent,
                false);
        BihuaViewHolder holder = new BihuaViewHolder(view);
        view.setTag(holder);

        return holder;
    }

    static class BihuaViewHolder extends RecyclerView.ViewHolder {

        Button button;

        public BihuaViewHolder(View v) {
            super(v);

            button = (Button) v.findViewById(R.id.btnBihua);
        }
    }

}
