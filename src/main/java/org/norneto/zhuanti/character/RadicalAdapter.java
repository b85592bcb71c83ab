/*
 * Lists radicals as buttons and opens the characters of the tapped one. A tap queries the database
 * for every character with that radical, ordered by common flag and then stroke count. The result
 * goes to a new CharacterListFragment that replaces the query result container and is pushed on
 * the back stack. The list comes from setRadicals, which does not notify observers, so it must be
 * set before the adapter is attached.
 */
package org.norneto.zhuanti.character;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.List;

import org.norneto.common.util.Logger;
import org.norneto.zhuanti.R;
import org.norneto.zhuanti.ZhuantiApp;
import org.norneto.zhuanti.db.CharacterInfo;
import org.norneto.zhuanti.db.CharacterInfoDao;
import org.norneto.zhuanti.db.RadicalInfo;

/**
 * 部首列表适配器
 *
 */
public class RadicalAdapter extends android.support.v7.widget.RecyclerView.Adapter {

    private final static String TAG = RadicalAdapter.class.getName();

    private StrokeDetailFragment fragment;
    private List<RadicalInfo> radicals;

    public RadicalAdapter(StrokeDetailFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The sort keeps each (common flag, stroke count) group contiguous, which CharacterAdapter
     * needs to give each group a single header. The query runs synchronously inside the click
     * handler and its time is logged as t1. t2 covers only setting up and committing the
     * transaction; commit is scheduled, so building the list view is not included.
     */
    private void queryCharacters(String radical) {
        final long beginTime = System.currentTimeMillis();
        final CharacterListFragment characterListFragment = new CharacterListFragment();
        List<CharacterInfo> characters = ZhuantiApp.getInstance().getDaoSession().getCharacterInfoDao().queryBuilder()
                .where(CharacterInfoDao.Properties.Radical.eq(radical))
                .orderAsc(CharacterInfoDao.Properties.CommonFlag, CharacterInfoDao.Properties.StrokeCount).build().list();
        Logger.logInfo(TAG, "query character list t1:" + (System.currentTimeMillis() - beginTime) + " ms");

        final long beginTime2 = System.currentTimeMillis();
        characterListFragment.setCharacters(characters);
        android.support.v4.app.FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
        transaction.replace(R.id.flQueryResult, characterListFragment, "BCharacterListFragment");
        transaction.addToBackStack(null);
        transaction.commit();
        Logger.logInfo(TAG, "query character list t2:" + (System.currentTimeMillis() - beginTime2) + " ms");
    }

    @Override
    public int getItemCount() {
        if(radicals == null) {
            return 0;
        }
        return radicals.size();
    }

    @Override
    public android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder holder, int position) {
        bindHolder((RadicalHolder)holder, position);
    }

    public void setRadicals(List<RadicalInfo> radicals) {
        this.radicals = radicals;
    }

    public void bindHolder(RadicalHolder holder, int position) {
        // The radical's name serves both as the button label and as the exact value matched
        // against the Radical column.
        final RadicalInfo radical = radicals.get(position);
        holder.button.setText(radical.getName());
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryCharacters(radical.getName());
            }
        });
    }

    public RadicalHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_c_bushou, parent, false);
        RadicalHolder holder = new RadicalHolder(v);
        v.setTag(holder);

        return holder;
    }

    static class RadicalHolder extends android.support.v7.widget.RecyclerView.ViewHolder {

        Button button;

        public RadicalHolder(View itemView) {
            super(itemView);
            button = (Button) itemView.findViewById(R.id.btnBushou);
        }
    }
}
