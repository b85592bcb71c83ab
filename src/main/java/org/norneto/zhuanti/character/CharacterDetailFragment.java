/*
 * Shows one character's summary and embeds its meaning list. bindViews fills the header fields
 * from the character given to setCharacter, which must happen before the view is created. It then
 * places a new ZiyiFragment in flZiyi through the child fragment manager. Two buttons switch that
 * fragment between simple and detail mode and restyle themselves so the chosen one is larger and
 * in the accent color. Opening the view also records an analytics event.
 */
package org.norneto.zhuanti.character;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.norneto.common.util.ParamUtils;
import org.norneto.zhuanti.R;
import org.norneto.zhuanti.db.CharacterInfo;

/**
 * 汉字详情
 */
public class CharacterDetailFragment extends android.support.v4.app.Fragment {

    private final static String TAG = CharacterDetailFragment.class.getName();

    /**
     * The embedded meaning list, null until bindViews has run; the button handlers check for that.
     */
    private ZiyiFragment ziyiFragment;
    private CharacterInfo character;
    private Button simpleButton;
    private Button detailButton;

    private void showZiyiFragment() {
        // The character goes in through setCharacter, so this Bundle stays empty.
        Bundle args = new Bundle();

        ziyiFragment = new ZiyiFragment();
        ziyiFragment.setCharacter(character);
        ziyiFragment.setArguments(args);

        showFragment(ziyiFragment);
    }

    /**
     * Uses replace, so the fragment passed here takes the place of one that a recreated view still
     * holds in flZiyi.
     */
    private void showFragment(android.support.v4.app.Fragment fragment) {
        android.support.v4.app.FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.flZiyi, fragment);
        transaction.commit();
    }

    private void bindViews(View v) {
        // Common characters (flag 1) use the accent color and all others the title color, the same
        // rule the grid uses; the button styling reuses both colors.
        final int primaryColor = android.support.v4.content.ContextCompat.getColor(this.getContext(), R.color.colorAccent); // 主色
        final int headerColor = android.support.v4.content.ContextCompat.getColor(this.getContext(), R.color.detail_title); // 标题色

        TextView zi = (TextView)v.findViewById(R.id.tvZi);
        if(character != null) {
            com.umeng.analytics.MobclickAgent.onEvent(getContext(), "character_detail", character.getCharacter()); // 记录查看事件

            // Commas in the stored pinyin become spaces, e.g. "hǎo,hào" shows as "hǎo hào" after
            // the character.
            String pin = character.getPinyin().replace(',', ' ');
            zi.setText(ParamUtils.safeString(character.getCharacter()) + " " + ParamUtils.safeString(pin));

            if(character.getCommonFlag() == 1) {
                zi.setTextColor(primaryColor);
            } else {
                zi.setTextColor(headerColor);
            }
        }
        TextView wubi = (TextView)v.findViewById(R.id.tvWubi);
        if(character != null) {
            wubi.setText(ParamUtils.safeString(character.getWubi()));
        }
        TextView cangjie = (TextView)v.findViewById(R.id.tvCangjie);
        if(character != null) {
            cangjie.setText(ParamUtils.safeString(character.getCangjie()));
        }
        TextView zhengma = (TextView)v.findViewById(R.id.tvZhengma);
        if(character != null) {
            zhengma.setText(ParamUtils.safeString(character.getZhengma()));
        }
        TextView sijiao = (TextView)v.findViewById(R.id.tvSijiao);
        if(character != null) {
            sijiao.setText(ParamUtils.safeString(character.getSijiao()));
        }

        TextView bushou = (TextView)v.findViewById(R.id.tvBushou);
        if(character != null) {
            bushou.setText(ParamUtils.safeString(character.getRadical()));
        }
        TextView bihua = (TextView)v.findViewById(R.id.tvBihua);
        if(character != null) {
            bihua.setText(String.valueOf(character.getStrokeCount()));
        }
        TextView buwai = (TextView)v.findViewById(R.id.tvBuwai);
        if(character != null) {
            buwai.setText(String.valueOf(character.getOutsideRadicalStrokes()));
        }
        TextView unicode = (TextView)v.findViewById(R.id.tvUnicode);
        if(character != null) {
            // Formats the code point as upper-case hex, e.g. 22909 becomes U+597D.
            unicode.setText("U+"+ Integer.toHexString(character.getCodePoint()).toUpperCase());
        }

        simpleButton = (Button)v.findViewById(R.id.btnSimple);
        simpleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ziyiFragment != null) {
                    ziyiFragment.setSimpleMode(true);
                }

                // Marks simple mode as chosen: 16sp accent text here and 14sp title-colored text
                // on the other button, which the detail handler mirrors.
                simpleButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                simpleButton.setTextColor(primaryColor);
                detailButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                detailButton.setTextColor(headerColor);
            }
        });
        detailButton = (Button)v.findViewById(R.id.btnDetail);
        // Detail mode reads getSimpleDetailData in CharacterDetailAdapter, so without that data
        // (or without a character) there is nothing extra to show and the button is hidden.
        if(character == null || character.getSimpleDetailData() == null) {
            detailButton.setVisibility(View.GONE);
        } else {
            detailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ziyiFragment != null) {
                        ziyiFragment.setSimpleMode(false);
                    }

                    detailButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    detailButton.setTextColor(primaryColor);
                    simpleButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    simpleButton.setTextColor(headerColor);
                }
            });
        }

        // Runs once per onCreateView, so every view creation shows a fresh ZiyiFragment.
        showZiyiFragment();
    }

    /**
     * Read only when the view is built, so a later call does not change a view already shown.
     */
    public void setCharacter(CharacterInfo character) {
        this.character = character;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.fragment_b_character_detail, container, false);

        bindViews(v);

        return v;
    }
}
