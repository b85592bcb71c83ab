/*
 * Loads every radical from the database, groups them by stroke count and shows the group labels as
 * a three-column grid through BihuaAdapter. Labels are "<n>画", except stroke count 999, which goes
 * under 难检字. keys holds the labels in the order they first appear in loadAll, and groupedItems
 * maps each label to its radicals. Both are handed to the adapter, which opens the detail screen
 * for a tapped group.
 */
package org.norneto.zhuanti.character;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.norneto.zhuanti.R;
import org.norneto.zhuanti.ZhuantiApp;
import org.norneto.zhuanti.db.BushouInfoDao;
import org.norneto.zhuanti.db.RadicalInfo;

/**
 * 部首Fragment
 */
public class RadicalFragment extends Fragment {

    private RecyclerView recyclerView;

    private List<String> keys;

    private Map<String, List<RadicalInfo>> groupedItems;

    private static final String logTag = RadicalFragment.class.getName();

    private void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerPictures);

        GridLayoutManager layoutMgr = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutMgr);

        BushouInfoDao radicalDao = ZhuantiApp.getInstance().getDaoSession().getBushouInfoDao();
        groupedItems = new HashMap<String, List<RadicalInfo>>();
        List<RadicalInfo> radicals = radicalDao.loadAll();

        if (radicals != null) {
            keys = new ArrayList<String>();

            // Example: radicals with counts 3, 1, 3 give keys ["3画", "1画"], and 3画 holds two
            // radicals; the order follows loadAll, not the stroke count.
            for (RadicalInfo radical : radicals) {
                int strokeCount = radical.getStrokeCount();
                String key = String.valueOf(strokeCount) + "画";

                if (strokeCount == 999) {
                    key = "难检字";
                }

                // A label is added to keys only the first time it appears, so keys has no
                // duplicates and matches the map's key set.
                List<RadicalInfo> list = groupedItems.get(key);

                if (list == null) {
                    keys.add(key);
                    list = new ArrayList<RadicalInfo>();
                    groupedItems.put(key, list);
                }

                list.add(radical);
            }
        }

        BihuaAdapter adapter = new BihuaAdapter(this);

        // When loadAll returns null, setData is skipped and the adapter shows zero items.
        if (radicals != null) {
            adapter.setData(groupedItems, keys);
        }

        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.fragment_b_bihua_list, container, false);

        initViews(v);

        return v;
    }
}
