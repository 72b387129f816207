/*
 * Robolectric tests that drive MainActivity_ through the love buttons, the favourites page, the
 * player, the download service and activity teardown. They check SongLove rows, icons, playlist
 * state, files and notifications. setUp lets every media source play with a fixed duration and
 * records each source in played, so a test can tell which file or URL the player opened. The
 * helpers run the main looper in short steps, wait on conditions and read row views by id. loves()
 * returns rows in id order, which the assertions index into.
 */
package com.evtevik.khmersong;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.devbrackets.android.exomedia.service.EMPlaylistService;
import com.evtevik.khmersong.db.SongLove;
import com.evtevik.khmersong.downloader.DownloadService;
import com.evtevik.khmersong.popular.LikedAdapter;
import com.evtevik.khmersong.popular.LikedFragment;
import com.orm.SugarRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // Every source is reported as 180000 ms long with a 100 ms preparation delay. Without a
        // provider, the shadow player rejects sources it has no info for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(180000, 100);
        });
    }

    @Test
    public void heartOnHomeRowLovesAndUnlovesAndStartsDownloads() {
        MainActivity_ activity = Host.launch(null);
        String title = text(Host.homeList(activity).getChildAt(0), R.id.tvTitle);

        Host.homeList(activity).getChildAt(0).findViewById(R.id.imgLove).performClick();
        // Lets the row redraw; the database row already exists, since saving happens on the click.
        frames();

        assertEquals(title, loves().get(0).getTitle());
        assertEquals(R.drawable.ic_love_paper, icon(Host.homeList(activity).getChildAt(0)));
        // Loving also starts DownloadService; the shadow only records the start, so the service
        // does not run here.
        assertEquals(DownloadService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());

        Host.homeList(activity).getChildAt(0).findViewById(R.id.imgLove).performClick();

        // The unlove removes the row at once, before any frame runs; only the icon needs frames to
        // update.
        assertTrue(loves().isEmpty());
        frames();
        assertEquals(R.drawable.ic_unlove_paper, icon(Host.homeList(activity).getChildAt(0)));
    }

    @Test
    public void playerHeartLovesAndUnlovesThePlayingSong() {
        MainActivity_ activity = Host.launch(null);
        play(activity, Host.homeList(activity).getChildAt(0));
        ImageView heart = (ImageView) activity.findViewById(R.id.btnLove);

        heart.performClick();

        // The player heart matches the row by the playing song's id, and the Home row's icon
        // follows after frames.
        assertEquals(activity.app.getSongPlaying().getId(), loves().get(0).getSongId());
        assertEquals(R.drawable.ic_love, shadowOf(heart.getDrawable()).getCreatedFromResId());
        frames();
        assertEquals(R.drawable.ic_love_paper, icon(Host.homeList(activity).getChildAt(0)));

        heart.performClick();

        assertTrue(loves().isEmpty());
        assertEquals(R.drawable.ic_unlove, shadowOf(heart.getDrawable()).getCreatedFromResId());
        frames();
        assertEquals(R.drawable.ic_unlove_paper, icon(Host.homeList(activity).getChildAt(0)));
    }

    @Test
    public void favouritesPageListsNewestFirstTogglesLoveAndCloses() {
        MainActivity_ activity = Host.launch(null);
        View page = activity.mainSwapFrg.likedFragment.getView();
        // The favourites page has finished its first load when its empty-state layout shows,
        // waited for up to 5000 ms.
        assertTrue(Host.waitFor(() -> page.findViewById(R.id.layEmpty).getVisibility() == View.VISIBLE, 5000));
        RecyclerView home = Host.homeList(activity);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menuLove));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.layLove).getVisibility());
        // Each pass loves one more Home row and waits until the page shows that many rows with its
        // top row downloaded. rows copies i because the lambda needs an effectively final value.
        for (int i = 1; i <= 2; i++) {
            loveOnHome(activity, i - 1);
            int rows = i;
            assertTrue(Host.waitFor(() -> liked(activity).getChildCount() == rows && downloaded(liked(activity).getChildAt(0)), 20000));
        }
        assertTrue(downloaded(liked(activity).getChildAt(1)));
        View first = liked(activity).getChildAt(0);
        // Newest first: the top favourite is Home row 1, which was loved last.
        assertEquals(text(home.getChildAt(1), R.id.tvTitle), text(first, R.id.tvTitle));
        assertEquals(text(home.getChildAt(1), R.id.tvSinger), text(first, R.id.tvSinger));
        assertEquals(R.drawable.ic_love_paper, icon(first));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.layEmpty).getVisibility());

        first.findViewById(R.id.imgLove).performClick();
        frames();
        // Unloving from the page keeps the row, so the count stays 2, and sets unlove to 1 on the
        // second row by id, which is that song.
        assertEquals(1, loves().get(1).getUnlove());
        assertEquals(2, liked(activity).getChildCount());
        assertEquals(R.drawable.ic_unlove_paper, icon(liked(activity).getChildAt(0)));
        assertEquals(R.drawable.ic_unlove_paper, icon(home.getChildAt(1)));

        liked(activity).getChildAt(0).findViewById(R.id.imgLove).performClick();
        frames();
        // Tapping again sets unlove back to 0, and both lists redraw the filled icon.
        assertEquals(0, loves().get(1).getUnlove());
        assertEquals(R.drawable.ic_love_paper, icon(liked(activity).getChildAt(0)));
        assertEquals(R.drawable.ic_love_paper, icon(home.getChildAt(1)));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_close));
        assertTrue(Host.waitFor(() -> activity.findViewById(R.id.layLove).getVisibility() == View.GONE, 5000));
    }

    @Test
    public void favouritesPlayAsPlaylist2202WithShuffleAndDownloadedSongsPlayOffline() {
        MainActivity_ activity = Host.launch(null);
        View shuffle = activity.findViewById(R.id.btnShuffle);
        // Shuffle stays hidden until a favourites playlist is playing.
        assertEquals(View.GONE, shuffle.getVisibility());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menuLove));
        for (int i = 0; i < 3; i++) {
            loveOnHome(activity, i);
        }
        // Waits up to 20 s until every favourite is marked downloaded, so the offline step below
        // can use the files.
        assertTrue(Host.waitFor(() -> loves().stream().allMatch(love -> love.getIsDownloaded() == 1), 20000));

        play(activity, liked(activity).getChildAt(1));

        assertEquals(LikedFragment.PLAYLIST_ID, activity.getPlayerHelper().getPlaylistManager().getPlayListId());
        assertEquals(View.VISIBLE, shuffle.getVisibility());
        long playing = activity.app.getSongPlaying().getId();
        shuffle.performClick();
        assertTrue(activity.app.isShuffle());
        // Turning shuffle on moves the playing song to index 0 of the shuffled list, while all 3
        // favourites stay in it.
        assertEquals(0, activity.getPlayerHelper().getPlaylistManager().getCurrentIndex());
        assertEquals(playing, activity.getPlayerHelper().getPlaylistManager().getCurrentItem().getId());
        assertEquals(3, activity.getPlayerHelper().getPlaylistManager().getPlayListSize());

        offline();
        // Cleared after going offline, so only the sources opened by the next play are checked.
        played.clear();
        // The third row by id was loved last, so it is the top row of the newest-first page.
        SongLove song = loves().get(2);
        play(activity, liked(activity).getChildAt(0));
        assertEquals(song.getSongId(), activity.app.getSongPlaying().getId());
        // While offline, the player's last source is the downloaded file's path.
        assertEquals(DataSource.toDataSource(song.getFile()), played.get(played.size() - 1));
    }

    @Test
    public void tappingThePlayingFavouriteAgainKeepsItPlayingAndItsRowIsRedrawn() {
        MainActivity_ activity = Host.launch(null);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menuLove));
        loveOnHome(activity, 0);
        play(activity, liked(activity).getChildAt(0));
        int sources = played.size();

        // Two taps on the playing row, with a rebind between them, must neither restart nor stop
        // it; sources stays unchanged.
        liked(activity).getChildAt(0).findViewById(R.id.btn).performClick();
        liked(activity).getAdapter().notifyDataSetChanged();
        liked(activity).getChildAt(0).findViewById(R.id.btn).performClick();
        Host.idle(1000);

        assertEquals(EMPlaylistService.MediaState.PLAYING, activity.getPlayerHelper().getMediaState());
        assertEquals(sources, played.size());
        List<Integer> changed = new ArrayList<>();
        // Registered after the taps, so only the notification below is recorded.
        liked(activity).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) {
                changed.add(start);
            }
        });
        ((LikedAdapter) liked(activity).getAdapter()).notifiDataChangeLastItem();
        // Exactly one range change, starting at position 0, is expected.
        assertEquals(List.of(0), changed);
    }

    @Test
    public void pagesRestoredInANewProcessAttachBeforeAnythingElseUsesTheBroadcastManager() {
        Bundle state = new Bundle();
        Host.start(null).saveInstanceState(state);
        // Clearing the LocalBroadcastManager singleton makes the restore run as if it had never
        // been created.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);

        MainActivity_ restored = Robolectric.buildActivity(MainActivity_.class).create(state).get();

        // The restored LikedFragment must be among mainSwapFrg's children and attached.
        assertTrue(restored.mainSwapFrg.getChildFragmentManager().getFragments().stream()
                .anyMatch(page -> page instanceof LikedFragment && page.isAdded()));
    }

    @Test
    public void offlineSongNotDownloadedIsNotPlayed() {
        // Stored before launch with no file and isDownloaded 0, so the page lists it from the
        // database.
        love(999999, 0, null);
        MainActivity_ activity = Host.launch(null);
        offline();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menuLove));
        assertTrue(Host.waitFor(() -> liked(activity).getChildCount() == 1, 5000));

        liked(activity).getChildAt(0).findViewById(R.id.btn).performClick();
        Host.idle(1000);

        assertEquals(activity.getString(R.string.please_connect_internet_first), ShadowToast.getTextOfLatestToast());
        // An empty played list shows that no source was opened.
        assertTrue(played.isEmpty());
    }

    @Test
    public void downloadsToFileThenNotificationOpensFavouritesInRunningOrNewActivity() throws Exception {
        MainActivity_ activity = Host.launch(null);
        loveOnHome(activity, 0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Waits up to 20 s for notification id 1 to be posted.
        assertTrue(Host.waitFor(() -> shadowOf(nm).getNotification(1) != null, 20000));

        SongLove love = loves().get(0);
        // Downloads land at filesDir/download/<songId>, and that path is stored on the row.
        File file = new File(app.getFilesDir(), "download/" + love.getSongId());
        assertEquals(file.getPath(), love.getFile());
        assertTrue(file.length() > 0);
        Notification notification = shadowOf(nm).getNotification(1);
        assertEquals(activity.getString(R.string.download_completed), shadowOf(notification).getContentTitle());
        notification.contentIntent.send();
        // Sending the pending intent starts an activity, which the shadow application records so
        // its intent can be read back.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DownloadService.OPEN_LOVE_SONG, intent.getAction());

        activity.onNewIntent(intent);
        Host.idle(100);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.layLove).getVisibility());
        assertTrue(downloaded(liked(activity).getChildAt(0)));
        // Handling the intent in the running activity opens favourites and removes the
        // notification.
        assertEquals(null, shadowOf(nm).getNotification(1));

        // A fresh activity launched with the same intent also opens favourites.
        MainActivity_ started = Host.launch(intent);
        Host.idle(100);
        assertEquals(View.VISIBLE, started.findViewById(R.id.layLove).getVisibility());
    }

    @Test
    public void destroyDropsUnlovedRowsAndFilesButKeepsLovedAndPlaying() throws IOException {
        ActivityController<MainActivity_> controller = Host.start(null);
        MainActivity_ activity = controller.get();
        // Waits up to 30 s for the splash to hide and Home to fill before playing.
        assertTrue(Host.waitFor(() -> activity.isHideSplascreen && Host.homeList(activity).getChildCount() > 0, 30000));
        play(activity, Host.homeList(activity).getChildAt(0));
        long playing = activity.app.getSongPlaying().getId();
        // Files: 1 is loved, 2 is unloved, the playing song's id is unloved, 3 has no row, and
        // notes has a non-numeric name.
        File loved = file("1");
        File unloved = file("2");
        File playingUnloved = file(String.valueOf(playing));
        File stray = file("3");
        File other = file("notes");
        love(1, 0, loved);
        love(2, 1, unloved);
        love(playing, 1, playingUnloved);

        controller.pause().stop().destroy();

        // Polled because the removal may finish after destroy returns.
        assertTrue(Host.waitFor(() -> !unloved.exists(), 5000));
        assertFalse(stray.exists());
        assertTrue(loved.exists() && playingUnloved.exists() && other.exists());
        List<SongLove> left = loves();
        // Only rows 1 and the playing song are left, in id order.
        assertEquals(2, left.size());
        assertEquals(1, left.get(0).getSongId());
        assertEquals(playing, left.get(1).getSongId());
    }

    private static void love(long songId, int unlove, File file) {
        SongLove love = new SongLove();
        love.setTitle("Song " + songId);
        love.setSignerName("Singer");
        love.setSingerPhoto("");
        love.setUrl("http://203.0.113.10/ws_music/upload/song/" + songId + ".wav");
        love.setSongId(songId);
        love.setUnlove(unlove);
        love.setIsDownloaded(file != null ? 1 : 0);
        // A null file marks the row as not downloaded, with no path.
        love.setFile(file != null ? file.getPath() : null);
        SugarRecord.save(love);
    }

    private File file(String name) throws IOException {
        File f = new File(app.getFilesDir(), "download/" + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // One byte is enough for the file to count as a non-empty download.
            out.write(1);
        }
        return f;
    }

    /** Loves a Home row; the favourites page lists it before the services run, as a download takes longer. */
    private static void loveOnHome(MainActivity_ activity, int position) {
        // The target is one more row than now. The loop tries up to 100 times, each running 100 ms
        // of looper time plus a real 20 ms sleep, until the row appears.
        int rows = liked(activity).getAdapter().getItemCount() + 1;
        Host.homeList(activity).getChildAt(position).findViewById(R.id.imgLove).performClick();
        for (int i = 0; i < 100 && liked(activity).getAdapter().getItemCount() < rows; i++) {
            frames();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and lets the loop keep polling.
                Thread.currentThread().interrupt();
            }
        }
        assertEquals(rows, liked(activity).getAdapter().getItemCount());
    }

    private void play(MainActivity_ activity, View row) {
        row.findViewById(R.id.btn).performClick();
        // Waits up to 10 s for PLAYING with a playing song set.
        assertTrue(Host.waitFor(() -> activity.getPlayerHelper().getMediaState() == EMPlaylistService.MediaState.PLAYING
                && activity.app.getSongPlaying() != null, 10000));
    }

    private void offline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo now returns null for the app.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Runs the UI frames without running the services. */
    private static void frames() {
        // Advances the main looper 100 ms, running whatever falls due in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static List<SongLove> loves() {
        // Ordering by id gives insertion order, which the tests index into.
        return SugarRecord.findWithQuery(SongLove.class, "select * from song_love order by id");
    }

    private static RecyclerView liked(MainActivity_ activity) {
        return (RecyclerView) activity.mainSwapFrg.likedFragment.getView().findViewById(R.id.rv);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // Reads the resource id the shadow records for the love icon's drawable.
        return shadowOf(((ImageView) row.findViewById(R.id.imgLove)).getDrawable()).getCreatedFromResId();
    }

    private static boolean downloaded(View row) {
        // A row counts as downloaded when its download badge is hidden and its image is fully
        // opaque; a null row, not yet laid out, counts as not downloaded.
        return row != null && row.findViewById(R.id.imgDownload).getVisibility() == View.INVISIBLE
                && row.findViewById(R.id.img).getAlpha() == 1f;
    }
}
