/*
 * Shows a character lookup form: a spinner picks the code system, the text field takes the key,
 * and the query button searches the CharacterInfo table through the application's DAO session. One
 * matching row opens a detail fragment, several open a list, and none leaves the screen as it is.
 * Results and the radical picker are added over flQueryResult with back-stack entries, so the back
 * key returns to the form. Each query is also sent as an analytics event with its type and
 * normalised key.
 */
package org.norneto.zhuanti.character;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.umeng.analytics.MobclickAgent;

import org.greenrobot.greendao.query.QueryBuilder;
import org.norneto.common.util.Logger;
import org.norneto.zhuanti.R;
import org.norneto.zhuanti.ZhuantiApp;
import org.norneto.zhuanti.db.CharacterInfo;
import org.norneto.zhuanti.db.CharacterInfoDao;

public class QueryFragment extends Fragment {

    private static final String TAG = QueryFragment.class.getName();
    private EditText characterInput;
    /**
     * These labels are also the keys compared in getQueryHint and in the click handler, so a
     * renamed label must change in all three places.
     */
    private String[] queryTypes = new String[]{"汉字", "拼音", "五笔", "仓颉", "郑码", "四角", "统一码"};
    private Spinner queryTypeSpinner;
    private Button queryButton;
    private Button radicalButton;

    /**
     * Adds rather than replaces, so the form stays underneath, and the back-stack entry lets one
     * back press remove the result again.
     */
    private void showResult(Fragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.flQueryResult, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Maps a spinner label to an example of the expected input; null or an unknown label falls
     * through to the character hint, so the result is never null.
     */
    public static String getQueryHint(String queryType) {
        String hint = "要查的字";
        if ("汉字".equals(queryType)) {
            hint = "要查的字";
        } else if ("拼音".equals(queryType)) {
            hint = "如：hao3";
        } else if ("五笔".equals(queryType)) {
            hint = "如：pygl";
        } else if ("仓颉".equals(queryType)) {
            hint = "如：ifmrw";
        } else if ("郑码".equals(queryType)) {
            hint = "如：wsjk";
        } else if ("四角".equals(queryType)) {
            hint = "如：31266";
        } else if ("统一码".equals(queryType)) {
            hint = "如：U+798f 798f";
        }
        return hint;
    }

    private void initViews(View view) {
        characterInput = (EditText) view.findViewById(R.id.etCharacter);
        queryTypeSpinner = (Spinner) view.findViewById(R.id.spQueryType);
        ArrayAdapter<String> queryTypeSpinnerAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, queryTypes);
        queryTypeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        queryTypeSpinner.setAdapter(queryTypeSpinnerAdapter);
        queryTypeSpinner.setSelection(0);
        queryTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String queryType = (String) queryTypeSpinner.getSelectedItem();
                String hint = getQueryHint(queryType);
                if (hint != null) {
                    characterInput.setHint(hint);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        queryButton = (Button) view.findViewById(R.id.btnCharacterQuery);
        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The session exists only if application start copied and opened the dictionary
                // database; otherwise getDaoSession returns null.
                CharacterInfoDao characterInfoDao = ZhuantiApp.getInstance().getDaoSession().getCharacterInfoDao();
                List<CharacterInfo> characterInfos = null;
                String character = characterInput.getText().toString();
                if (character != null) {
                    character = character.trim();
                }
                String queryType = (String) queryTypeSpinner.getSelectedItem();

                if ("汉字".equals(queryType)) {
                    String firstCharacter;
                    // Only the first code point is searched, and offsetByCodePoints keeps a
                    // surrogate pair whole: input "好人" searches "好", and empty input searches the
                    // empty string.
                    if (character == null || character.length() <= 0) {
                        firstCharacter = "";
                    } else {
                        firstCharacter = character.substring(0, character.offsetByCodePoints(0, 1));
                    }
                    QueryBuilder<CharacterInfo> query = characterInfoDao.queryBuilder()
                            .where(CharacterInfoDao.Properties.Character.eq(firstCharacter));

                    characterInfos = query.list();
                } else if ("拼音".equals(queryType)) {
                    // The Pinyin column holds comma-separated readings; the four conditions match
                    // the key as the whole value or as the first, last or a middle entry, so
                    // "hao3" finds "hao3", "hao3,hao4" and "hao4,hao3" but not "hao33".
                    character = character.toLowerCase();
                    QueryBuilder<CharacterInfo> query = characterInfoDao.queryBuilder()
                            .whereOr(CharacterInfoDao.Properties.Pinyin.eq(character)
                                    , CharacterInfoDao.Properties.Pinyin.like(character + ",%")
                                    , CharacterInfoDao.Properties.Pinyin.like("%," + character)
                                    , CharacterInfoDao.Properties.Pinyin.like("%," + character + ",%")

                            ).orderAsc(CharacterInfoDao.Properties.CommonFlag, CharacterInfoDao.Properties.StrokeCount);

                    characterInfos = query.list();
                } else if ("五笔".equals(queryType)) {
                    // Code columns are compared exactly after upper-casing, so "pygl" is looked up
                    // as "PYGL"; results sort by CommonFlag, then StrokeCount, as for pinyin.
                    character = character.toUpperCase();
                    QueryBuilder<CharacterInfo> query = characterInfoDao.queryBuilder()
                            .where(CharacterInfoDao.Properties.Wubi.eq(character)).orderAsc(CharacterInfoDao.Properties.CommonFlag, CharacterInfoDao.Properties.StrokeCount);

                    characterInfos = query.list();
                } else if ("仓颉".equals(queryType)) {
                    character = character.toUpperCase();
                    QueryBuilder<CharacterInfo> query = characterInfoDao.queryBuilder()
                            .where(CharacterInfoDao.Properties.Cangjie.eq(character)).orderAsc(CharacterInfoDao.Properties.CommonFlag, CharacterInfoDao.Properties.StrokeCount);

                    characterInfos = query.list();
                } else if ("郑码".equals(queryType)) {
                    character = character.toUpperCase();
                    QueryBuilder<CharacterInfo> query = characterInfoDao.queryBuilder()
                            .where(CharacterInfoDao.Properties.Zhengma.eq(character)).orderAsc(CharacterInfoDao.Properties.CommonFlag, CharacterInfoDao.Properties.StrokeCount);
                    characterInfos = query.list();
                } else if ("四角".equals(queryType)) {
                    // Four-corner codes are compared exactly as typed after trimming, with no case
                    // change.
                    QueryBuilder<CharacterInfo> query = characterInfoDao.queryBuilder()
                            .where(CharacterInfoDao.Properties.Sijiao.eq(character)).orderAsc(CharacterInfoDao.Properties.CommonFlag, CharacterInfoDao.Properties.StrokeCount);
                    characterInfos = query.list();
                } else if ("统一码".equals(queryType)) {
                    // Upper-casing first lets a lower-case "u+" prefix be stripped too; the rest
                    // is read as hex, so "U+798f" and "798f" both give 31119.
                    character = character.toUpperCase();
                    if (character.startsWith("U+")) {
                        character = character.substring(2);
                    }
                    // Stays 0 when parsing fails, as for empty or non-hex text or a value beyond
                    // int range, so the query then looks for code point 0.
                    int ucs = 0;
                    try {
                        ucs = Integer.parseInt(character, 16);
                    } catch (Exception e) {
                        Logger.logInfoWithThrowable(TAG, "", e);
                    }

                    characterInfos = characterInfoDao.queryBuilder()
                            .where(CharacterInfoDao.Properties.CodePoint.eq(ucs)).build().list();
                }

                // The event carries the key after trimming, case change and prefix removal, not
                // the raw text.
                Map<String, String> map = new HashMap<>();
                if (queryType != null) {
                    map.put("queryType", queryType);
                }
                if (character != null) {
                    map.put("value", character);
                }
                if (map.size() > 0) {
                    MobclickAgent.onEvent(getContext(), "character_query_type", map);
                }
                Fragment fragment = null;
                // Exactly one row goes straight to its details; more than one goes to a list for
                // the user to pick from.
                if (characterInfos != null && characterInfos.size() == 1) {
                    CharacterDetailFragment characterDetailFragment = new CharacterDetailFragment();
                    fragment = characterDetailFragment;
                    characterDetailFragment.setCharacter(characterInfos.get(0));
                } else if (characterInfos != null && characterInfos.size() > 1) {
                    CharacterListFragment characterListFragment = new CharacterListFragment();
                    fragment = characterListFragment;
                    characterListFragment.setCharacters(characterInfos);
                } else {

                    // With no rows nothing is pushed and the keyboard stays open, so the user can
                    // edit the key.
                    return;
                }

                showResult(fragment);
                // Reached only after a result was shown; hiding the soft keyboard keeps it from
                // covering the result.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(characterInput.getWindowToken(), 0);

            }
        });

        radicalButton = (Button) view.findViewById(R.id.btnBushou);
        radicalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The radical picker is stacked over the form the same way as query results, so
                // back returns to the form.
                RadicalFragment radicalFragment = new RadicalFragment();
                showResult(radicalFragment);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment add items to the host's options menu.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_a_dict, container, false);
        initViews(view);
        return view;

    }


}
