/*
 * Drives the popular-songs list of the main activity under Robolectric. It checks that scrolling
 * to the end appends another 30-song page, that a short page stops paging, how the refresh and
 * feedback menu items behave, and what the adapter reports to its observers. setUp launches the
 * activity through Host, waits until the list shows rows, and then picks the PopularFragment_ page
 * out of the swap fragment's children. Each test reads state from both the RecyclerView and that
 * fragment. Expected titles come from served, which asks a fresh Server_ for one page, so the
 * assertions compare against the server and not against fixed titles.
 */
package com.evtevik.khmersong.popular;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.devbrackets.android.exomedia.service.EMPlaylistService;
import com.evtevik.khmersong.Host;
import com.evtevik.khmersong.MainActivity_;
import com.evtevik.khmersong.MainSwapFragment;
import com.evtevik.khmersong.R;
import com.evtevik.khmersong.app.MyApp;
import com.evtevik.khmersong.db.Song;
import com.evtevik.khmersong.server.Response;
import com.evtevik.khmersong.server.Server_;
import com.orm.SugarRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.springframework.util.LinkedMultiValueMap;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeListTest {

    private MainActivity_ activity;
    private PopularFragment home;
    private RecyclerView list;
    private MyApp app;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        activity = Host.launch(null);
        app = (MyApp) RuntimeEnvironment.getApplication();
        list = Host.homeList(activity);
        // The list fills asynchronously, and tests click child 0, so rows must exist first; setUp
        // fails if none appear within 10 s.
        assertTrue(Host.waitFor(() -> list.getChildCount() > 0, 10000));
        MainSwapFragment swap = (MainSwapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainSwapFrg);
        // If no PopularFragment_ child is found, home stays null and the first test that reads it
        // fails.
        for (Fragment page : swap.getChildFragmentManager().getFragments()) {
            if (page instanceof PopularFragment_) {
                home = (PopularFragment) page;
            }
        }
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPageAndHandsItToThePlayingList() {
        play(0);
        // After the first tap the playlist holds exactly the first page of 30 songs.
        assertEquals(30, app.getPlaylistManager().getPlayListSize());

        // A scroll far past the content reaches the last row, which should start the load of the
        // next page.
        list.scrollBy(0, 1000000);
        // the request runs while the main thread waits; its UI steps then run one by one
        long end = System.currentTimeMillis() + 20000;
        while (list.getAdapter().getItemCount() < 60 && System.currentTimeMillis() < end) {
            // When nothing is queued, yielding lets the loading thread progress; queued tasks run
            // singly so the load-more bar can be caught between its two animations.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.yield();
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        assertEquals(60, list.getAdapter().getItemCount());
        // Just after the append the load-more bar still carries its entry animation; after a
        // second of idling it carries the exit one.
        assertSame(home.animin, home.layLoadMore.getAnimation());
        Host.idle(1000);

        assertSame(home.animout, home.layLoadMore.getAnimation());
        // The playlist reached 60 without another tap, so the appended page also reaches the
        // playing list.
        assertEquals(60, app.getPlaylistManager().getPlayListSize());
        assertEquals(home.mSongs.get(59).getTitle(), app.getmMediaItems().get(59).getTitle());
        // Rows 30 to 59 must match page 1 as served, in order.
        assertEquals(served(1), titles(home.mSongs).subList(30, 60));
        // A full page of 30 leaves paging open.
        assertFalse(home.adapter.isNoDataToLoad());
    }

    @Test
    public void aPageOfFewerThan30SongsEndsPaging() {
        // Here the third page brings 15 songs (75 − 60), fewer than 30, which must mark that there
        // is no more data.
        scrollToEndAndWaitFor(60);
        scrollToEndAndWaitFor(75);
        assertTrue(home.adapter.isNoDataToLoad());

        // Scrolling back and then to the end again must start no new load: the count stays at 75
        // and the store still holds 75 songs.
        list.scrollBy(0, -2000);
        list.scrollBy(0, 1000000);
        Host.idle(2000);

        assertEquals(75, list.getAdapter().getItemCount());
        assertEquals(75, SugarRecord.count(Song.class));
        assertSame(home.animout, home.layLoadMore.getAnimation());
    }

    @Test
    public void refreshReloadsTheFirstPageWithTheLoadingDialog() {
        scrollToEndAndWaitFor(60);
        // A refresh should start a new playlist id, one higher than this one.
        int playListId = app.getPlayListId();
        // Kept to prove that the refresh opens a new dialog.
        Dialog before = ShadowDialog.getLatestDialog();

        home.onOptionsItemSelected(menuItem(R.id.menuRefresh));

        // The refresh drops the appended page, leaving only the first page of 30.
        assertTrue(Host.waitFor(() -> list.getAdapter().getItemCount() == 30, 20000));
        assertEquals(served(0), titles(home.mSongs));
        assertEquals(30, SugarRecord.count(Song.class));
        assertEquals(playListId + 1, app.getPlayListId());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame(before, dialog);
        // The refresh showed a ProgressDialog, and it is closed once the page is in.
        assertTrue(dialog instanceof ProgressDialog);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void refreshDoesNothingWhileThisListPlays() {
        // play(0) makes this list the playing one, so the refresh must leave the rows and the
        // playlist id alone and open no dialog.
        play(0);
        scrollToEndAndWaitFor(60);
        int playListId = app.getPlayListId();
        Dialog before = ShadowDialog.getLatestDialog();

        home.onOptionsItemSelected(menuItem(R.id.menuRefresh));
        Host.idle(2000);

        assertEquals(60, list.getAdapter().getItemCount());
        assertEquals(playListId, app.getPlayListId());
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void feedbackSendsAnEmailToTheGivenAddressPreferringGmail() {
        // Registers a compose activity for a text/plain ACTION_SEND, so the menu item has a
        // resolvable target whose class name is checked at the end.
        ResolveInfo gmail = new ResolveInfo();
        gmail.activityInfo = new ActivityInfo();
        gmail.activityInfo.packageName = "com.google.android.gm";
        gmail.activityInfo.name = "com.google.android.gm.ComposeActivityGmail";
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, gmail);

        home.onOptionsItemSelected(menuItem(R.id.menuComment));

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertArrayEquals(new String[]{"feedback@mail.example"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("[ចំរៀង]\u200b សំនូមពរ បទចំរៀង", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("com.google.android.gm.ComposeActivityGmail", sent.getComponent().getClassName());
    }

    @Test
    public void theAdapterReportsThePlayingRowAndTheAppendedPageAtTheirPositions() {
        // Logs changed and inserted callbacks as strings, so positions and counts can be compared
        // in one assertion.
        List<String> reported = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) {
                reported.add("changed " + start);
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                reported.add("inserted " + start + " " + count);
            }
        });
        play(0);
        // Drops what the first play reported, so only the next call counts.
        reported.clear();

        home.adapter.notifiDataChangeLastItem();
        // notifiDataChangeLastItem reports one change, at position 0, which is the row playing
        // here.
        assertEquals(List.of("changed 0"), reported);

        scrollToEndAndWaitFor(60);
        // The second page arrives as one insertion of 30 rows at position 30.
        assertTrue(reported.toString(), reported.contains("inserted 30 30"));
    }

    @Test
    public void aTapWhileTheListTakesNewSongsIsDropped() {
        // Until the next layout pass, RecyclerView gives existing rows no adapter position, so the
        // tap lands while the data is changing and must start no song.
        list.getAdapter().notifyDataSetChanged();
        list.getChildAt(0).findViewById(R.id.btn).performClick();
        Host.idle(1000);

        assertNull(app.getSongPlaying());
    }

    /**
     * Idles half a second first so an earlier load can settle, then waits up to 20 s for exactly
     * count items.
     */
    private void scrollToEndAndWaitFor(int count) {
        Host.idle(500);
        list.scrollBy(0, 1000000);
        assertTrue(Host.waitFor(() -> list.getAdapter().getItemCount() == count, 20000));
    }

    /**
     * page is sent unchanged as Offset, and served(1) matches rows 30 to 59, so Offset counts
     * pages here: 0 is the first page and 1 the second.
     */
    private List<String> served(int page) {
        LinkedMultiValueMap<String, String> param = new LinkedMultiValueMap<>();
        param.add("Limit", "30");
        param.add("Option", "5");
        param.add("Offset", String.valueOf(page));
        List<String> titles = new ArrayList<>();
        for (Response.Song song : new Server_(app).getSong(param).getData()) {
            titles.add(song.getSong_title());
        }
        return titles;
    }

    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    /**
     * position is a child index among the visible rows, not an adapter position; the helper waits
     * up to 20 s for PLAYING.
     */
    private void play(int position) {
        list.getChildAt(position).findViewById(R.id.btn).performClick();
        assertTrue(Host.waitFor(() -> app.getPlaylistManager().getCurrentMediaState() == EMPlaylistService.MediaState.PLAYING, 20000));
    }

    /**
     * findItem returns null when the toolbar menu has no item with that id.
     */
    private MenuItem menuItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }
}
