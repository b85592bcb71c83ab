/*
 * Turns a list of characters into a grid with a header row before each group that shares a common
 * flag and stroke count. setCharacters stores the list, and buildItems flattens it into one mixed
 * list of StrokeGroupKey headers (view type 1) and CharacterInfo entries (view type 2). The
 * RecyclerView callbacks read that list by position. Tapping a character swaps the shared result
 * container for a CharacterDetailFragment and pushes the change on the back stack, so Back returns
 * to this grid.
 */
package org.norneto.zhuanti.character;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.norneto.base.tuple.StrokeGroupKey;
import org.norneto.common.util.Logger;
import org.norneto.zhuanti.R;
import org.norneto.zhuanti.db.CharacterInfo;

/**
 * 汉字列表适配器
 */
public class CharacterAdapter extends android.support.v7.widget.RecyclerView.Adapter {

    private final static String TAG = CharacterAdapter.class.getName();

    /**
     * Owner fragment, which supplies the context for the colors and the fragment manager used by
     * showDetail.
     */
    private CharacterListFragment listFragment;
    private List<CharacterInfo> characters;
    /**
     * Flattened rows built by buildItems, each either a StrokeGroupKey or a CharacterInfo. The
     * list stays null until setCharacters runs, and getItemCount reports that as zero rows.
     */
    private List items;

    /**
     * Text color for characters whose common flag is 1; headerColor is used for every other flag
     * value.
     */
    private int primaryColor;
    private int headerColor;

    public CharacterAdapter(CharacterListFragment listFragment) {
        this.listFragment = listFragment;

        primaryColor = android.support.v4.content.ContextCompat.getColor(listFragment.getContext(), R.color.colorAccent); // 主色
        headerColor = android.support.v4.content.ContextCompat.getColor(listFragment.getContext(), R.color.detail_title); // 标题色
    }

    /**
     * Replaces whatever is in flQueryResult with a new detail fragment for the tapped character,
     * and addToBackStack(null) lets Back undo the replace.
     */
    private void showDetail(CharacterInfo character) {
        Logger.logInfo(TAG, "showDetail:" + character.getCharacter());
        CharacterDetailFragment detailFragment = new CharacterDetailFragment();
        detailFragment.setCharacter(character);
        android.support.v4.app.FragmentTransaction transaction = listFragment.getFragmentManager().beginTransaction();
        transaction.replace(R.id.flQueryResult, detailFragment, "BCharacterDetailFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * A header is added only the first time its key is seen in the HashSet, matched through
     * StrokeGroupKey's equals and hashCode. Groups therefore stay together only if the input is
     * already ordered by flag and stroke count, as RadicalAdapter's query orders it. For example,
     * keys (1,3),(1,3),(1,5) give [header(1,3), ch, ch, header(1,5), ch]. A null list gives empty
     * items.
     */
    private void buildItems() {
        items = new ArrayList();
        java.util.Set<StrokeGroupKey> keys = new java.util.HashSet<StrokeGroupKey>();
        for(int i = 0; characters != null && i < characters.size(); i ++) {
            CharacterInfo ch = characters.get(i);
            StrokeGroupKey sgk = StrokeGroupKey.of(ch.getCommonFlag(), ch.getStrokeCount());
            if(!keys.contains(sgk)) {
                keys.add(sgk);
                items.add(sgk);
            }
            items.add(ch);
        }
    }

    @Override
    public int getItemCount() {
        if(items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 2 for a character and 1 for a header; CharacterListFragment's span lookup relies
        // on 1 to make headers full width.
        return items.get(position) instanceof CharacterInfo ? 2 : 1;
    }

    @Override
    public android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseHolder)holder, position);
    }

    public void setCharacters(List<CharacterInfo> characters) {
        this.characters = characters;
        buildItems();

        notifyDataSetChanged();
    }

    public void bindHolder(BaseHolder holder, int position) {
        if(getItemViewType(position) == 2) {
            CharacterHolder ch = (CharacterHolder)holder;
            final CharacterInfo character = (CharacterInfo)items.get(position);
            // Character.toChars yields two chars for code points above U+FFFF, so characters
            // outside the basic plane still display.
            char chr[] = Character.toChars(character.getCodePoint());
            ch.textView.setText(new String(chr));
            if(character.getCommonFlag() == 1) {
                ch.textView.setTextColor(primaryColor);
            } else {
                ch.textView.setTextColor(headerColor);
            }

            // A fresh listener is set on each bind because holders are recycled across positions;
            // the final local captures this row's character.
            ch.buttonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDetail(character);
                }
            });
        } else {
            HeaderHolder hh = (HeaderHolder) holder;

            StrokeGroupKey sgk = (StrokeGroupKey)items.get(position);
            Object[] values = sgk.getValues();

            // values[0] is read as the common flag and values[1] as the stroke count; e.g. flag 1
            // with 5 strokes shows "5画 常见字".
            String name = (int)values[0] == 1 ? "常见字" : "不常见字";
            int bihua = (int)values[1];
            hh.textView.setText(String.valueOf(bihua) + "画 " + name);
        }
    }

    public BaseHolder createHolder(ViewGroup parent, int viewType) {
        View v;
        BaseHolder holder;
        if(viewType == 2) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_b_character, parent, false);
            holder = new CharacterHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_b_header, parent, false);
            holder = new HeaderHolder(v);
        }
        v.setTag(holder);

        return holder;
    }

    static abstract class BaseHolder extends android.support.v7.widget.RecyclerView.ViewHolder {
        public BaseHolder(View itemView) {
            super(itemView);
        }
    }

    static class HeaderHolder extends BaseHolder {

        TextView textView;

        public HeaderHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.tvBihua);
        }
    }

    static class CharacterHolder extends BaseHolder {

        TextView textView;
        LinearLayout buttonLayout;

        public CharacterHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.tvCharacter);
            buttonLayout = (LinearLayout)itemView.findViewById(R.id.llButton);
        }
    }
}
