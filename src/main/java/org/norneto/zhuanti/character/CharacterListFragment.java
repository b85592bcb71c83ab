/*
 * Shows a character list in a five-column grid driven by CharacterAdapter. The list comes from
 * setCharacters before the view exists and is handed to a new adapter each time the view is built.
 * Header rows span the full width so each group starts on its own line, and onCreateView logs how
 * long setup took.
 */
package org.norneto.zhuanti.character;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.norneto.common.util.Logger;
import org.norneto.zhuanti.R;
import org.norneto.zhuanti.db.CharacterInfo;

/**
 * 按画查询汉字列表
 */
public class CharacterListFragment extends android.support.v4.app.Fragment {

    private final static String TAG = CharacterListFragment.class.getName();

    private List<CharacterInfo> characters;
    private RecyclerView recyclerView;

    private void setupViews(View v) {
        final CharacterAdapter adapter = new CharacterAdapter(this);
        // Data is set before the adapter is attached, so the first layout already has every row.
        if(characters != null) {
            adapter.setCharacters(characters);
        }

        recyclerView = (RecyclerView)v.findViewById(R.id.recyclerPictures);
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 5);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Type 1 is a CharacterAdapter header and takes all 5 columns while each character
                // takes 1. So 7 characters in a group fill one row and 2 cells of the next.
                return adapter.getItemViewType(position) == 1
                        ? layoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    public void setCharacters(List<CharacterInfo> characters) {
        this.characters = characters;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.fragment_b_character_list, container, false);

        long begin = System.currentTimeMillis();
        setupViews(v);
        Logger.logInfo(TAG, "BCharacterListFragment init use:" + (System.currentTimeMillis() - begin) + " ms");

        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.logInfo(TAG, "BCharacterListFragment onStop()");
    }
}
