/*
 * Exercises the dictionary query page under Robolectric. The query helper picks a type in the
 * spinner, enters text, presses the query button and returns whatever fragment then sits in the
 * result container. One match shows a CharacterDetailFragment, several show a
 * CharacterListFragment, and no match leaves the previous result in place. Other tests walk the
 * radical browser, toggle simple and full meanings, and play a pronunciation through a shadowed
 * MediaPlayer. They also check that going back to or recreating a detail page keeps a single
 * meaning list.
 */
package org.norneto.zhuanti;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norneto.zhuanti.character.CharacterDetailFragment;
import org.norneto.zhuanti.character.CharacterListFragment;
import org.norneto.zhuanti.character.QueryFragment;
import org.norneto.zhuanti.character.RadicalFragment;
import org.norneto.zhuanti.character.StrokeDetailFragment;
import org.norneto.zhuanti.character.ZiyiFragment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DictTest {

    /**
     * Order must match the spinner entries, because query and the hint test select by index in
     * this list.
     */
    private static final List<String> TYPES = Arrays.asList("汉字", "拼音", "五笔", "仓颉", "郑码", "四角", "统一码");

    private QueryFragment page;

    @Before
    public void open() {
        page = Pages.open(QueryFragment.class);
    }

    @After
    public void close() {
        Pages.closeAll();
    }

    private Fragment result() {
        return page.getFragmentManager().findFragmentById(R.id.flQueryResult);
    }

    private Fragment query(String type, String text) {
        ((Spinner) page.getView().findViewById(R.id.spQueryType)).setSelection(TYPES.indexOf(type));
        // Idling after the selection runs the work it queued before the text is entered.
        Pages.idle();
        ((EditText) page.getView().findViewById(R.id.etCharacter)).setText(text);
        page.getView().findViewById(R.id.btnCharacterQuery).performClick();
        // Commits the pending fragment swap now, so result() returns the new fragment.
        page.getFragmentManager().executePendingTransactions();
        Pages.idle();
        return result();
    }

    private String shownCharacter(Fragment detail) {
        return ((TextView) detail.getView().findViewById(R.id.tvZi)).getText().toString();
    }

    private List<String> listed(Fragment list) {
        return Pages.texts((RecyclerView) list.getView().findViewById(R.id.recyclerPictures));
    }

    /**
     * Meanings are in a child fragment of the detail, inside its flZiyi container.
     */
    private static List<String> meanings(Fragment detail) {
        return Pages.texts((RecyclerView) detail.getChildFragmentManager().findFragmentById(R.id.flZiyi).getView()
                .findViewById(R.id.recyclerPictures));
    }

    @Test
    public void eachQueryTypeFindsOneOrSeveral() {
        assertEquals("福 fu2", shownCharacter(query("汉字", "福气")));
        assertEquals("福 fu2", shownCharacter(query("五笔", "pygl")));
        assertEquals("福 fu2", shownCharacter(query("仓颉", "ifmrw")));
        assertEquals("福 fu2", shownCharacter(query("郑码", "wsjk")));
        assertEquals("福 fu2", shownCharacter(query("四角", "31266")));
        assertEquals("福 fu2", shownCharacter(query("统一码", "U+798f")));
        // Unicode queries accept lower-case hex, with or without the U+ prefix.
        assertEquals("福 fu2", shownCharacter(query("统一码", "798f")));
        assertEquals("好 hao3 hao4", shownCharacter(query("四角", "47447")));

        // An upper-case pinyin query still matches. The list places stroke-count header rows
        // before the characters under them, for example 9画 不常见字 then 郝.
        assertEquals(Arrays.asList("9画 不常见字", "郝", "6画 常见字", "好"), listed(query("拼音", "HAO3")));
        List<String> ma = listed(query("拼音", "ma1"));
        assertTrue(ma.toString(), ma.containsAll(Arrays.asList("妈", "抹", "蚂", "摩")));
        assertTrue(query("五笔", "FKUK") instanceof CharacterListFragment);
        assertTrue(query("仓颉", "ROMR") instanceof CharacterListFragment);
        assertTrue(query("郑码", "NMB") instanceof CharacterListFragment);
        assertTrue(query("四角", "10901") instanceof CharacterListFragment);
    }

    @Test
    public void hintFollowsTypeAndNoMatchLeavesThePage() {
        EditText input = page.getView().findViewById(R.id.etCharacter);
        for (String type : TYPES) {
            ((Spinner) page.getView().findViewById(R.id.spQueryType)).setSelection(TYPES.indexOf(type));
            Pages.idle();
            // The hint for each type must equal QueryFragment.getQueryHint for that type.
            assertEquals(QueryFragment.getQueryHint(type), input.getHint().toString());
        }
        Fragment before = query("汉字", "福");
        // A query with no match returns the very same fragment as before, so the page keeps its
        // last result.
        assertSame(before, query("五笔", "zzzz"));
        assertSame(before, query("统一码", "not hex"));
    }

    @Test
    public void detailShowsFieldsMeaningsAndSound() {
        final MediaPlayer[] player = new MediaPlayer[1];
        // The create listener captures the player the detail page makes, so its data source and
        // state can be checked.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
        String url = "http://pinyin-audio.example/mp3/fu2.mp3";
        // Registers the URL with an 800 ms duration and no preparation delay, so the shadow player
        // can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(800, 0));

        Fragment detail = query("汉字", "福");
        View v = detail.getView();
        String[][] fields = {{"PYGL", "IFMRW", "WSJK", "31266", "礻", "13", "9", "U+798F"}};
        int[] ids = {R.id.tvWubi, R.id.tvCangjie, R.id.tvZhengma, R.id.tvSijiao, R.id.tvBushou, R.id.tvBihua, R.id.tvBuwai, R.id.tvUnicode};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(fields[0][i], ((TextView) v.findViewById(ids[i])).getText().toString());
        }
        List<String> simple = meanings(detail);
        assertEquals("fú", simple.get(0));
        assertEquals("1、", simple.get(1));
        // The detail button shows a longer full list starting with the same pinyin; the simple
        // button restores exactly the earlier list.
        v.findViewById(R.id.btnDetail).performClick();
        List<String> full = meanings(detail);
        assertTrue(full.size() > simple.size());
        assertEquals("fú", full.get(0));
        v.findViewById(R.id.btnSimple).performClick();
        assertEquals(simple, meanings(detail));

        RecyclerView meanings = detail.getView().findViewById(R.id.flZiyi).findViewById(R.id.recyclerPictures);
        // The sound button is inside the meaning list. After idling, the player must hold the fu2
        // URL and be started.
        meanings.findViewById(R.id.btnSound).performClick();
        Pages.idle();
        assertEquals(DataSource.toDataSource(url), shadowOf(player[0]).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());

        Fragment second = query("汉字", "禧");
        // For 禧 the detail button is hidden, while its meanings still start with xǐ.
        assertEquals(View.GONE, second.getView().findViewById(R.id.btnDetail).getVisibility());
        assertEquals("xǐ", meanings(second).get(0));
    }

    @Test
    public void aDetailShownAgainHoldsOneMeaningList() {
        Fragment detail = query("汉字", "福");
        // Going to the radical browser, opening a stroke group and popping back must leave the
        // detail with a single child fragment.
        page.getView().findViewById(R.id.btnBushou).performClick();
        Pages.idle();
        Pages.clickItem((RecyclerView) result().getView().findViewById(R.id.recyclerPictures), "3画");
        page.getFragmentManager().popBackStackImmediate();
        Pages.idle();
        assertEquals(1, detail.getChildFragmentManager().getFragments().size());
        assertEquals("fú", meanings(detail).get(0));

        int details = 0;
        // After the activity is recreated, exactly one restored CharacterDetailFragment must
        // exist, and it must hold one child.
        for (Fragment restored : Pages.recreate().getSupportFragmentManager().getFragments()) {
            if (restored instanceof CharacterDetailFragment) {
                details++;
                assertEquals(1, restored.getChildFragmentManager().getFragments().size());
            }
        }
        assertEquals(1, details);
    }

    @Test
    public void radicalsLeadFromStrokeGroupsToACharacter() {
        page.getView().findViewById(R.id.btnBushou).performClick();
        Pages.idle();
        RecyclerView groups = result().getView().findViewById(R.id.recyclerPictures);
        List<String> names = Pages.texts(groups);
        // Stroke groups run from 2画 first to 难检字 last.
        assertEquals("2画", names.get(0));
        assertEquals("难检字", names.get(names.size() - 1));

        Pages.clickItem(groups, "3画");
        // 3画 opens a StrokeDetailFragment listing the radicals of that group.
        assertTrue(result() instanceof StrokeDetailFragment);
        assertEquals(Arrays.asList("口", "女", "氵", "扌"), Pages.texts((RecyclerView) result().getView().findViewById(R.id.recyclerPictures)));
        Pages.clickItem((RecyclerView) result().getView().findViewById(R.id.recyclerPictures), "女");
        Fragment list = result();
        // 女 leads to a character list that includes its 3画 header, and 好 in that list opens its
        // detail.
        assertTrue(list instanceof CharacterListFragment);
        assertTrue(listed(list).containsAll(Arrays.asList("好", "妈", "3画 常见字")));
        Pages.clickItem((RecyclerView) list.getView().findViewById(R.id.recyclerPictures), "好");
        assertTrue(result() instanceof CharacterDetailFragment);
        assertEquals("好 hao3 hao4", shownCharacter(result()));
    }
}
