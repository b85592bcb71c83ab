/*
 * Shows the meanings of one character as a flat list in which each pinyin row is followed by its
 * sense rows, and each sense row by its example rows. setCharacter and setSimpleMode both run
 * parseDetail first, which decodes the stored bytes with ByteCodec, reads them as UTF-8 JSON and
 * maps them with Gson. They then run buildRows, which lays that tree out into maps keyed by
 * position. getItemCount recomputes the same total straight from detailInfo, so both must count
 * rows the same way. Pinyin rows carry a sound button that plays through one shared MediaPlayer.
 */
package org.norneto.zhuanti.character;

import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.norneto.common.util.Logger;
import org.norneto.common.util.ParamUtils;
import org.norneto.zhuanti.R;
import org.norneto.zhuanti.codec.ByteCodec;
import org.norneto.zhuanti.db.CharacterInfo;
import org.norneto.zhuanti.json.CharacterDetailInfo;
import org.norneto.zhuanti.json.ItemInfo;
import org.norneto.zhuanti.json.PinyinInfo;
import org.norneto.zhuanti.pinyin.PinyinToneConverter;

/**
 * 字义列表适配器
 */
public class CharacterDetailAdapter extends android.support.v7.widget.RecyclerView.Adapter {

    private final static String TAG = CharacterDetailAdapter.class.getName();

    private CharacterInfo character;
    private ZiyiFragment fragment;
    private CharacterDetailInfo detailInfo;
    /**
     * Maps each position to its row type: 1 pinyin, 2 sense, 3 example. getItemViewType unboxes
     * from here, so every position below getItemCount needs an entry.
     */
    private Map<Integer, Integer> viewTypes = new HashMap<Integer, Integer>();
    /**
     * Maps each position to its trimmed text. A sense without main text has no entry and a null
     * example has a null value, so either way get returns null for safeString.
     */
    private Map<Integer, String> texts = new HashMap<Integer, String>();
    /**
     * Only sense rows have an entry here: the sense's 0-based index within its pinyin, restarting
     * at 0 for each pinyin.
     */
    private Map<Integer, Integer> itemIndexes = new HashMap<Integer, Integer>();

    private boolean simpleMode = true; // 默认查看简洁版本
    /**
     * One player shared by every pinyin row, so a new tap resets and replaces any sound still
     * playing.
     */
    private MediaPlayer player = new MediaPlayer();

    public CharacterDetailAdapter(ZiyiFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Simple mode reads getDetailData. Detail mode switches to getSimpleDetailData when that is
     * present and otherwise falls back to getDetailData. With no character or no data, detailInfo
     * keeps whatever it held before; otherwise the parsed JSON replaces it.
     */
    private void parseDetail() {
        if (character != null) {
            byte[] data = character.getDetailData();
            if (!simpleMode && character.getSimpleDetailData() != null) {
                data = character.getSimpleDetailData();
            }
            if (data != null) {
                byte[] decodedBytes = ByteCodec.decode(data, 0, data.length);
                try {
                    String jsonDetail = new String(decodedBytes, "utf-8");

                    com.google.gson.Gson gson = new com.google.gson.Gson();
                    detailInfo = gson.fromJson(jsonDetail, CharacterDetailInfo.class);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Numbers rows depth-first. For example, one pinyin with two senses, where the first sense has
     * two examples, gives 0 pinyin, 1 sense (index 0), 2 and 3 examples, and 4 sense (index 1).
     * getItemCount likewise gives 2 + 2 + 1 = 5. The maps are cleared only when a pinyin list
     * exists; otherwise the previous rows remain.
     */
    private void buildRows() {
        if (detailInfo != null && detailInfo.pinyinInfoList != null) {
            viewTypes.clear();
            texts.clear();
            itemIndexes.clear();

            int idx = 0;
            for (PinyinInfo pinfo : detailInfo.pinyinInfoList) {
                viewTypes.put(idx, 1); // PINYIN
                texts.put(idx, pinfo.pinyin);
                idx++;

                if (pinfo.items != null) {
                    int i = 0;
                    for (ItemInfo item : pinfo.items) {
                        viewTypes.put(idx, 2); // ITEM
                        if (item.main != null) {
                            texts.put(idx, item.main.trim());
                        }
                        itemIndexes.put(idx, i++);
                        idx++;

                        if (item.examples != null) {
                            for (String example : item.examples) {
                                viewTypes.put(idx, 3); // Example
                                if (example != null) {
                                    example = example.trim();
                                }
                                texts.put(idx, example);

                                idx++;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Adds senses, then examples per sense, then one row per pinyin. Null lists add nothing,
        // matching what buildRows skips.
        if(detailInfo == null) {
            return 0;
        }
        int size = 0;
        if(detailInfo.pinyinInfoList != null) {
            for(PinyinInfo pinyinInfo : detailInfo.pinyinInfoList) {
                if(pinyinInfo.items != null) {
                    size += pinyinInfo.items.size(); // 义项
                    for (ItemInfo item : pinyinInfo.items) {
                        if (item.examples != null) {
                            for (String example : item.examples) {
                                size++; // 样例
                            }
                        }
                    }
                }
            }
            size += detailInfo.pinyinInfoList.size(); // 拼音
        }
        return size;
    }

    @Override
    public int getItemViewType(int position) {
        return viewTypes.get(position);
    }

    @Override
    public android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseHolder)holder, position);
    }

    public void setCharacter(CharacterInfo character) {
        this.character = character;
        parseDetail(); // 解析内容
        buildRows(); // 构建内容

        notifyDataSetChanged();
    }

    public void setSimpleMode(boolean simpleMode) {
        // An unchanged mode is ignored and nothing is reparsed; ZiyiFragment relies on this when
        // it sets the mode before any character.
        if(this.simpleMode != simpleMode) {
            this.simpleMode = simpleMode;

            parseDetail(); // 解析内容
            buildRows(); // 构建内容

            notifyDataSetChanged();
        }
    }

    public void bindHolder(BaseHolder holder, final int position) {
        int type = getItemViewType(position);
        if(type == 2) {
            ItemHolder itemHolder = (ItemHolder)holder;
            String text = texts.get(position);
            // Numbering shown is 1-based: below 10 it ends with 、 ("3、"), and from 10 on it ends
            // with a period ("12.").
            int index = itemIndexes.get(position) + 1;
            if(index < 10) {
                itemHolder.indexView.setText(index + "、");
            } else {
                itemHolder.indexView.setText(index + ".");
            }

            itemHolder.textView.setText(ParamUtils.safeString(text));
        } else if (type == 1) {
            PinyinHolder pinyinHolder = (PinyinHolder)holder;
            final String pinyin = texts.get(position);
            // The tone-marked pinyin is displayed as is, while the numbered form from
            // PinyinToneConverter names the audio file to fetch.
            final String numbered = PinyinToneConverter.toNumberedPinyin(pinyin, false);
            pinyinHolder.textView.setText(ParamUtils.safeString(pinyin));
            pinyinHolder.soundButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // MediaPlayer accepts setDataSource only in its idle state, so reset must
                        // come first; it also stops a sound still playing from an earlier tap.
                        player.reset();
                        player.setDataSource("http://pinyin-audio.example/mp3/" + numbered + ".mp3");
                        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                // 当音频文件加载完成后回调
                                mp.start();
                            }
                        });

                        // Prepares in the background so the tap does not wait for loading, and
                        // playback starts in onPrepared. Exceptions thrown here are only printed,
                        // and nothing plays.
                        player.prepareAsync();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            ExampleHolder exampleHolder = (ExampleHolder)holder;
            String text = texts.get(position);
            exampleHolder.textView.setText(ParamUtils.safeString(text));
        }
    }

    public BaseHolder createHolder(ViewGroup parent, int viewType) {
        View v;
        BaseHolder holder;
        // Type 2 gives a sense row, 1 a pinyin row, and any other type an example row.
        if(viewType == 2) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ziyi_main, parent, false);
            holder = new ItemHolder(v);
        } else if (viewType == 1){
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ziyi_pin, parent, false);
            holder = new PinyinHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ziyi_example, parent, false);
            holder = new ExampleHolder(v);
        }
        v.setTag(holder);

        return holder;
    }

    /**
     * Stops and frees the shared player, logging a failure instead of throwing it. A released
     * player cannot play again; ZiyiFragment calls this from onStop.
     */
    public void releasePlayer() {
        try {
            player.stop();
            player.release();
        } catch (Exception e) {
            Logger.logInfoWithThrowable(TAG, "", e);
        }
    }

    static abstract class BaseHolder extends android.support.v7.widget.RecyclerView.ViewHolder {
        public BaseHolder(View itemView) {
            super(itemView);
        }
    }

    static class PinyinHolder extends BaseHolder {

        TextView textView;
        ImageButton soundButton;

        public PinyinHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.tvPinyin);
            soundButton = (ImageButton) itemView.findViewById(R.id.btnSound);
        }
    }

    static class ItemHolder extends BaseHolder {

        TextView indexView;
        TextView textView;

        public ItemHolder(View itemView) {
            super(itemView);
            indexView = (TextView)itemView.findViewById(R.id.tvIndex);
            textView = (TextView)itemView.findViewById(R.id.tvCharacterItem);
        }
    }

    static class ExampleHolder extends BaseHolder {

        TextView textView;

        public ExampleHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.tvExample);
        }
    }
}
