/*
 * Hosts the meaning list of one character in a vertical RecyclerView backed by a
 * CharacterDetailAdapter. The character and mode are stored by setters and passed to a new adapter
 * when the view is built, and later mode changes go straight to that adapter. When the fragment
 * stops, the adapter's audio player is released.
 */
package org.norneto.zhuanti.character;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.norneto.zhuanti.R;
import org.norneto.zhuanti.db.CharacterInfo;

/**
 * 汉字详情
 */
public class ZiyiFragment extends android.support.v4.app.Fragment {

    private RecyclerView recyclerView;

    private CharacterInfo character;
    /**
     * Null until the view is built; each build makes a new adapter with its own player.
     */
    private CharacterDetailAdapter adapter;
    private boolean simpleMode = true;

    private void setupViews(View v) {
        recyclerView = (RecyclerView)v.findViewById(R.id.recyclerPictures);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CharacterDetailAdapter(this);
        // The mode is set before the character, since the adapter ignores an unchanged mode and
        // parses nothing without a character. The later setCharacter then parses just once,
        // already in the right mode.
        adapter.setSimpleMode(simpleMode);
        if(character != null) {
            adapter.setCharacter(character);
        }
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    public void setCharacter(CharacterInfo character) {
        this.character = character;
    }

    /**
     * Before the view exists, only the field changes, since the adapter is still null; setupViews
     * hands it to the adapter.
     */
    public void setSimpleMode(boolean simpleMode) {
        this.simpleMode = simpleMode;
        if(adapter != null) {
            adapter.setSimpleMode(simpleMode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.fragment_c_ziyi, container, false);

        setupViews(v);

        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Frees the current adapter's audio player; if the view was never built there is nothing
        // to release.
        if(adapter != null) {
            adapter.releasePlayer();
        }
    }
}
