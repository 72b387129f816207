/*
 * The expected titles, counts and singers are whatever the song server started by Host serves;
 * some tests fetch the same data through Server_ to compare. Rows and prefs that the start reads
 * are seeded before launch. Parts of the search box are reached by child position. Its first child
 * holds the field at position 1, with position 0 used as the back arrow and position 2 as the
 * button that empties the field; its second child is the suggestion list.
 */
package com.evtevik.khmersong;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.devbrackets.android.exomedia.service.EMPlaylistService;
import com.evtevik.khmersong.db.SearchText;
import com.evtevik.khmersong.db.Singer;
import com.evtevik.khmersong.db.SongPlaying;
import com.evtevik.khmersong.player.PlayerHelper;
import com.evtevik.khmersong.playing.PlayingFragment;
import com.evtevik.khmersong.server.ResponseGetSearchText;
import com.evtevik.khmersong.server.Server_;
import com.quinny898.library.persistentsearch.SearchResult;
import com.orm.SugarRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.springframework.util.LinkedMultiValueMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import evtevik.tool.SharedPrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The search box, search results on the playing page, and songs by singer, through
 * MainActivity_ and its fragments.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @Test
    public void searchBoxOpensFromMenuAndPickingASuggestionSearchesIt() {
        // Saved in this order; suggestions list stored texts newest first, so position 1 holds
        // Moon Waltz.
        saveTexts("Moon Waltz", "Flower Song");
        MainActivity_ activity = Host.launch(null);
        shadowOf(activity).clickMenuItem(R.id.menuSearch);

        assertEquals(View.VISIBLE, activity.searchBox.getVisibility());
        assertEquals(activity.getString(R.string.action_search_song), field(activity).getHint().toString());
        ListView suggestions = suggestions(activity);
        // A click on a suggestion fills the field with it and runs the search.
        suggestions.performItemClick(suggestions.getChildAt(1), 1, 1);

        assertEquals("Moon Waltz", field(activity).getText().toString());
        RecyclerView list = playingList(activity);
        Host.waitFor(() -> list.getAdapter().getItemCount() > 0, 10000);
        // Results open on pager page 0, the playing page; Home is page 1.
        assertEquals(0, activity.mainSwapFrg.pager.getCurrentItem());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Moon Waltz", title(list, 0));
    }

    @Test
    public void startStoresSearchTextsAndNextStartOffersThemNewestFirst() {
        Host.launch(null);
        // Waits until the start's fetch has stored its time, which marks the texts as saved.
        Host.waitFor(() -> SharedPrefUtils.getLong(RuntimeEnvironment.getApplication(), "lastCallApiGetSearchText") > 0, 10000);
        List<String> served = new ArrayList<>();
        // Fetches the same list straight from the server. The stored rows must match it in served
        // order.
        for (ResponseGetSearchText.Text text : new Server_(RuntimeEnvironment.getApplication()).getSearchText().getData()) {
            served.add(text.getKeyword());
        }
        List<String> stored = new ArrayList<>();
        for (SearchText text : SugarRecord.listAll(SearchText.class)) {
            stored.add(text.getText());
        }
        assertEquals(served, stored);

        // The second launch shares the database, so its suggestions are the stored texts, newest
        // first, that is, the served list reversed.
        MainActivity_ again = Host.launch(null);
        shadowOf(again).clickMenuItem(R.id.menuSearch);
        Collections.reverse(served);
        assertEquals(served, suggestionTitles(again));
    }

    @Test
    public void searchListsResultsAPageAtATimeOnThePlayingPage() {
        MainActivity_ activity = Host.launch(null);
        shadowOf(activity).clickMenuItem(R.id.menuSearch);
        field(activity).setText("a");
        // An Enter key on the field submits the search, just as the IME action in search does.
        field(activity).onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        RecyclerView list = playingList(activity);
        Host.waitFor(() -> list.getAdapter().getItemCount() > 0, 10000);

        assertEquals(0, activity.mainSwapFrg.pager.getCurrentItem());
        // A page holds 30 results. Scrolling to the last one, position 29, loads the next page,
        // giving 60.
        assertEquals(30, list.getAdapter().getItemCount());
        assertEquals(servedTitle("a", 0), title(list, 0));
        list.scrollToPosition(29);
        Host.waitFor(() -> list.getAdapter().getItemCount() > 30, 10000);
        assertEquals(60, list.getAdapter().getItemCount());
    }

    @Test
    public void searchWithoutResultShowsEmptyPage() {
        MainActivity_ activity = Host.launch(null);
        shadowOf(activity).clickMenuItem(R.id.menuSearch);
        search(activity, "moon");
        RecyclerView list = playingList(activity);
        View empty = activity.mainSwapFrg.playingFragment.getView().findViewById(R.id.layEmpty);
        // A first search with results makes the later wait see a real change to the empty page,
        // not the state before any search.
        Host.waitFor(() -> list.getAdapter().getItemCount() > 0 && empty.getVisibility() != View.VISIBLE, 10000);
        search(activity, "zzz");
        Host.waitFor(() -> empty.getVisibility() == View.VISIBLE, 10000);

        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void playingAResultUsesThePlayingListAndPlayingPastItsEndLoadsTheNextPage() {
        MainActivity_ activity = Host.launch(null);
        shadowOf(activity).clickMenuItem(R.id.menuSearch);
        search(activity, "a");
        RecyclerView list = playingList(activity);
        Host.waitFor(() -> list.getAdapter().getItemCount() > 0, 10000);
        // Rows that are not laid out have no view holder, so row 28 is scrolled into view and laid
        // out before its button is clicked.
        list.scrollToPosition(28);
        Host.idle(100);
        list.findViewHolderForAdapterPosition(28).itemView.findViewById(R.id.btn).performClick();
        PlayerHelper player = activity.getPlayerHelper();
        Host.waitFor(() -> player.getMediaState() == EMPlaylistService.MediaState.PLAYING, 10000);

        // Playing one result loads the whole result page into the playing playlist and the
        // SongPlaying table, 30 rows.
        assertEquals(PlayingFragment.PLAYLIST_ID, player.getPlaylistManager().getPlayListId());
        assertEquals(30, SugarRecord.count(SongPlaying.class));
        assertEquals(30, list.getAdapter().getItemCount());
        // Next from row 28 moves to 29, the last of the page, which loads the next page. The
        // playlist grows past 30 and the list follows it.
        activity.btnNext.performClick();
        Host.waitFor(() -> player.getPlaylistManager().getPlayListSize() > 30, 10000);

        assertEquals(29, player.getPlaylistManager().getCurrentIndex());
        assertTrue(player.getPlaylistManager().getPlayListSize() > 30);
        assertEquals(player.getPlaylistManager().getPlayListSize(), list.getAdapter().getItemCount());
    }

    @Test
    public void backBackArrowAndCloseReturnHomeFromSearch() {
        MainActivity_ activity = Host.launch(null);
        shadowOf(activity).clickMenuItem(R.id.menuSearch);
        search(activity, "moon");
        Host.idle(500);
        // Back ends the search: the pager returns to Home and the search box is hidden.
        activity.onBackPressed();
        assertEquals(1, activity.mainSwapFrg.pager.getCurrentItem());
        assertEquals(View.INVISIBLE, activity.searchBox.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.menuSearch);
        search(activity, "moon");
        Host.idle(500);
        ((ViewGroup) activity.searchBox.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(1, activity.mainSwapFrg.pager.getCurrentItem());
        assertEquals(View.INVISIBLE, activity.searchBox.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.menuSearch);
        search(activity, "moon");
        Host.idle(500);
        // The close menu item also returns to Home.
        shadowOf(activity).clickMenuItem(R.id.menu_close);
        assertEquals(1, activity.mainSwapFrg.pager.getCurrentItem());
    }

    @Test
    public void singerListShowsServedSingersInItsOrderAndCloses() {
        MainActivity_ activity = Host.launch(null);
        RecyclerView list = singerList(activity);
        DialogFragment dialog = singerDialog(activity);

        // The table holds 8 singers while the list shows the 7 names below. Each name is read
        // through name, which scrolls its row into view first.
        assertEquals(8, SugarRecord.count(Singer.class));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(name(list, i));
        }
        assertEquals(Arrays.asList("Chan Sreypov", "Keo Vannak", "Lim Sophea", "Meas Rithy", "Noun Bopha", "Sok Dara",
                "Keo Vannak និង Lim Sophea"), names);
        dialog.getView().findViewById(R.id.btnClose).performClick();
        Host.idle(100);
        assertNull(singerDialog(activity));
    }

    @Test
    public void singerListOfflineShowsStoredSingers() {
        Singer stored = new Singer();
        stored.setSingerId("9");
        stored.setSingerName("Stored Singer");
        SugarRecord.save(stored);
        MainActivity_ activity = Host.launch(null);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed after launch and before the dialog opens, so the list shows only
        // the stored row.
        shadowOf(cm).setActiveNetworkInfo(null);
        RecyclerView list = singerList(activity);

        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Stored Singer", name(list, 0));
    }

    @Test
    public void choosingASingerShowsAndPlaysTheSingersSongs() {
        MainActivity_ activity = Host.launch(null);
        RecyclerView singers = singerList(activity);
        // The first singer's songs fill the playing list with 12 rows; the first three show that
        // singer.
        singers.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn).performClick();
        RecyclerView list = playingList(activity);
        Host.waitFor(() -> list.getAdapter().getItemCount() > 0, 10000);

        assertEquals(0, activity.mainSwapFrg.pager.getCurrentItem());
        assertEquals(12, list.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            assertEquals("Chan Sreypov", ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvSinger)).getText().toString());
        }
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn).performClick();
        PlayerHelper player = activity.getPlayerHelper();
        Host.waitFor(() -> player.getMediaState() == EMPlaylistService.MediaState.PLAYING, 10000);
        assertEquals(PlayingFragment.PLAYLIST_ID, player.getPlaylistManager().getPlayListId());
        // Playing one of them puts all 12 into SongPlaying.
        assertEquals(12, SugarRecord.count(SongPlaying.class));
    }

    @Test
    public void aSingerTapWhileTheListTakesNewDataIsDropped() {
        MainActivity_ activity = Host.launch(null);
        RecyclerView singers = singerList(activity);

        // notifyDataSetChanged leaves the bound rows without a valid adapter position until the
        // next layout. The click lands in that window, and the test expects it to be ignored, so
        // the pager stays on Home.
        singers.getAdapter().notifyDataSetChanged();
        singers.getChildAt(0).findViewById(R.id.btn).performClick();
        Host.idle(100);

        assertEquals(1, activity.mainSwapFrg.pager.getCurrentItem());
    }

    @Test
    public void suggestionsAreTheStoredTextsContainingTheTypedText() {
        saveTexts("Moon Waltz", "Flower Song", "Moon Call");
        MainActivity_ activity = Host.launch(null);
        shadowOf(activity).clickMenuItem(R.id.menuSearch);

        // Surrounding spaces and mixed case still match both Moon texts. They are listed newest
        // first, and Moon Call was saved last.
        field(activity).setText(" mOOn ");
        assertEquals(Arrays.asList("Moon Call", "Moon Waltz"), suggestionTitles(activity));
        field(activity).setText("zzz");
        // With no match, the list is hidden.
        assertEquals(View.GONE, suggestions(activity).getVisibility());
        ((ViewGroup) activity.searchBox.getChildAt(0)).getChildAt(2).performClick();
        assertEquals("", field(activity).getText().toString());
        assertEquals(Arrays.asList("Moon Call", "Flower Song", "Moon Waltz"), suggestionTitles(activity));
    }

    private static List<String> suggestionTitles(MainActivity_ activity) {
        List<String> titles = new ArrayList<>();
        ListView list = suggestions(activity);
        // Each adapter item is a SearchResult; its title is what the row shows.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((SearchResult) list.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    private static String servedTitle(String text, int position) {
        // Asks for the first 30 results, with Option 1 and offset 0, for the given text; the test
        // compares row 0 of the app's list with this.
        LinkedMultiValueMap<String, String> param = new LinkedMultiValueMap<>();
        param.add("Limit", "30");
        param.add("Option", "1");
        param.add("Offset", "0");
        param.add("SongTitle", text);
        return new Server_(RuntimeEnvironment.getApplication()).searchSong(param).getData().get(position).getSong_title();
    }

    /** Stored as fetched today, so the start does not replace them. */
    private static void saveTexts(String... texts) {
        // The texts are saved in the given order, so suggestions list them reversed.
        SharedPrefUtils.setLong(RuntimeEnvironment.getApplication(), "lastCallApiGetSearchText", System.currentTimeMillis());
        for (String text : texts) {
            SearchText searchText = new SearchText();
            searchText.setText(text);
            SugarRecord.save(searchText);
        }
    }

    private static EditText field(MainActivity_ activity) {
        return (EditText) ((ViewGroup) activity.searchBox.getChildAt(0)).getChildAt(1);
    }

    private static ListView suggestions(MainActivity_ activity) {
        ListView list = (ListView) activity.searchBox.getChildAt(1);
        // Measured at 480 px wide and at most 2000 px tall, then laid out, so the list has child
        // rows for getChildAt and performItemClick.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list;
    }

    private static void search(MainActivity_ activity, String text) {
        field(activity).setText(text);
        // Submits through the IME search action on the field.
        field(activity).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static RecyclerView playingList(MainActivity_ activity) {
        return (RecyclerView) activity.mainSwapFrg.playingFragment.getView().findViewById(R.id.rv);
    }

    /** Opens the singer list from the menu and waits until it shows singers. */
    private static RecyclerView singerList(MainActivity_ activity) {
        shadowOf(activity).clickMenuItem(R.id.menuSinger);
        // The idle lets the dialog fragment commit before it is looked up by tag.
        Host.idle(100);
        RecyclerView list = (RecyclerView) singerDialog(activity).getView().findViewById(R.id.rv);
        Host.waitFor(() -> list.getAdapter().getItemCount() > 0, 10000);
        return list;
    }

    private static DialogFragment singerDialog(MainActivity_ activity) {
        // The dialog lives in the Home fragment's child fragment manager; null once it has closed.
        return (DialogFragment) activity.mainSwapFrg.popularFragment.getChildFragmentManager().findFragmentByTag("SingerListDialogFragment");
    }

    private static String title(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tvTitle)).getText().toString();
    }

    private static String name(RecyclerView list, int position) {
        // Off-screen rows have no view holder, so the row is scrolled in and laid out first.
        list.scrollToPosition(position);
        Host.idle(20);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tvName)).getText().toString();
    }
}
