/*
 * Robolectric tests that drive the player panel of MainActivity_ through clicks, seek bar listener
 * calls and raw touch events, then poll shared state with Host.waitFor and Host.idle: the playlist
 * manager's media state and index, the panel's texts and the rows' icons. setUp records every new
 * ShadowMediaPlayer and its creation time, so a test can tell whether a new song was loaded and
 * when. stored holds the Song rows present after launch, in listAll order, and the tests take that
 * order to match home list positions. Helpers start playback (playRow from the home list,
 * playListAt from a three-song favourites list), wait for a state or title, and simulate user
 * input.
 */
package com.evtevik.khmersong.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;


import com.devbrackets.android.exomedia.service.EMPlaylistService.MediaState;
import com.evtevik.khmersong.Host;
import com.evtevik.khmersong.MainActivity_;
import com.evtevik.khmersong.MainSwapFragment;
import com.evtevik.khmersong.R;
import com.evtevik.khmersong.app.MyApp;
import com.evtevik.khmersong.db.Song;
import com.evtevik.khmersong.popular.LikedFragment;
import com.orm.SugarRecord;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player panel's jobs through MainActivity_ and PlayerHelper, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private MainActivity_ activity;
    private MyApp app;
    private RecyclerView home;
    private List<Song> stored;
    /**
     * Replaced each time a MediaPlayer is created, so it always points at the latest one.
     */
    private ShadowMediaPlayer player;
    /**
     * Uptime of the latest creation; used to time the skip after a failure.
     */
    private long playerCreatedAt;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // Frames come with the clock, as on a device, so animations do not jump the time ahead.
        ShadowChoreographer.setPaused(true);
        // The window is shown as on a device, so the rows' frame animations run.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        // Set before launch so the first player the activity creates is caught as well.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            player = shadow;
            playerCreatedAt = SystemClock.uptimeMillis();
        });
        activity = Host.launch(null);
        app = (MyApp) RuntimeEnvironment.getApplication();
        home = Host.homeList(activity);
        // Read after launch, so it holds the first page the home list shows.
        stored = SugarRecord.listAll(Song.class);
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.areWindowsMarkedVisible");
        // Clears the static listener so later tests do not write into this instance.
        ShadowMediaPlayer.setCreateListener(null);
    }

    // The jobs

    @Test
    public void tappingHomeRowPlaysItInThePanel() {
        View row = row(0);
        // Right after the tap, the row shows its running loading animation before playback starts.
        row.findViewById(R.id.btn).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgLoading).getVisibility());
        assertTrue(((AnimationDrawable) row.findViewById(R.id.imgLoading).getBackground()).isRunning());

        waitForState(MediaState.PLAYING);
        // After 2500 ms of play, the elapsed label reads between 00:01 and 00:09.
        Host.idle(2500);

        row = row(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgPlaying).getVisibility());
        assertTrue(((AnimationDrawable) row.findViewById(R.id.imgPlaying).getBackground()).isRunning());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.imgLoading).getVisibility());
        assertEquals(stored.get(0).getTitle(), text(R.id.tvTitleSmall));
        assertEquals(stored.get(0).getTitle(), text(R.id.tvTitleBig));
        assertEquals(stored.get(0).getSignerName(), text(R.id.tvSingerSmall));
        assertEquals(stored.get(0).getSignerName(), text(R.id.tvSingerBig));
        // The default media length is 180000 ms, three minutes, shown as "03:00".
        assertEquals("03:00", text(R.id.tvDuration));
        assertTrue(text(R.id.tvTimePlaying).matches("00:0[1-9]"));
        assertTrue(player.isReallyPlaying());
        ImageView artwork = (ImageView) activity.findViewById(R.id.img);
        // A created-from resource id of -1 means the artwork is no longer a resource placeholder
        // but a loaded bitmap.
        assertTrue(Host.waitFor(() -> artwork.getDrawable() instanceof BitmapDrawable
                && shadowOf(artwork.getDrawable()).getCreatedFromResId() == -1, 10000));
    }

    @Test
    public void playPauseButtonPausesAndResumes() {
        playRow(0);
        View playPause = activity.findViewById(R.id.btnPlayPause);

        assertFalse(pausedLook());
        playPause.performClick();
        waitForState(MediaState.PAUSED);
        assertTrue(pausedLook());
        // While paused, the position must stay the same across 1500 ms of idle time.
        int position = player.getCurrentPositionRaw();
        Host.idle(1500);
        assertEquals(position, player.getCurrentPositionRaw());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.imgPlaying).getVisibility());

        playPause.performClick();
        waitForState(MediaState.PLAYING);
        assertFalse(pausedLook());
        Host.idle(1500);
        // After resuming, the same 1500 ms must move the position forward.
        assertTrue(player.getCurrentPositionRaw() > position);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.imgPlaying).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        playRow(0);
        // On the first song, previous is disabled and next is enabled.
        assertFalse(activity.findViewById(R.id.btnPrevious).isEnabled());
        assertTrue(activity.findViewById(R.id.btnNext).isEnabled());

        activity.findViewById(R.id.btnNext).performClick();
        waitForTitle(1);
        assertTrue(activity.findViewById(R.id.btnPrevious).isEnabled());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.imgPlaying).getVisibility());
        // The playing animation moves from row 0 to row 1.
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.imgPlaying).getVisibility());

        activity.findViewById(R.id.btnPrevious).performClick();
        waitForTitle(0);
        assertFalse(activity.findViewById(R.id.btnPrevious).isEnabled());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.imgPlaying).getVisibility());
    }

    @Test
    public void seekBarMovesThePlayback() {
        playRow(0);
        SeekBar sb = (SeekBar) activity.findViewById(R.id.sb);
        Host.idle(100);
        // The bar's maximum is the song length in milliseconds.
        assertEquals(180000, sb.getMax());
        // 90000 ms is halfway through 180000 and shows as "01:30".
        drag(sb, 90000);
        // Gives the periodic progress update time to run.
        Host.idle(1100);

        assertTrue(player.getCurrentPositionRaw() >= 90000);
        assertEquals("01:30", text(R.id.tvTimePlaying));
        assertTrue(sb.getProgress() >= 90000);
    }

    @Test
    public void repeatButtonCyclesOffOneAll() {
        ImageView repeat = (ImageView) activity.findViewById(R.id.btnRepeat);
        // Icons expected after the first, second and third click: repeat one, repeat all, then
        // off.
        int[] icons = {R.drawable.ic_repeat_one_yes, R.drawable.ic_repeat_all_yes, R.drawable.ic_repeat};
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            // Modes go 1, 2, 0: one click from off gives repeat one, and the third click wraps
            // back to off.
            assertEquals((i + 1) % 3, app.getRepeatMode());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void volumePanelShowsAndSetsMusicVolume() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        View layVolume = activity.findViewById(R.id.layVolume);
        SeekBar sbVolume = (SeekBar) activity.findViewById(R.id.sbVolume);

        activity.findViewById(R.id.btnVolume).performClick();
        Host.idle(500);
        assertEquals(View.VISIBLE, layVolume.getVisibility());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), sbVolume.getMax());
        assertEquals(5, sbVolume.getProgress());
        // Calls the listener directly, as a user-driven change to step 9.
        shadowOf(sbVolume).getOnSeekBarChangeListener().onProgressChanged(sbVolume, 9, true);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        activity.findViewById(R.id.btnArrowDown).performClick();
        Host.idle(1000);
        // The arrow-down button hides the volume panel again.
        assertEquals(View.GONE, layVolume.getVisibility());
    }

    @Test
    public void panelExpandsAndCollapses() {
        SlidingUpPanelLayout sup = (SlidingUpPanelLayout) activity.findViewById(R.id.sup);
        View layListSong = activity.findViewById(R.id.layListSong);

        // Starts 10 px above the bottom edge, in the middle.
        int x = sup.getWidth() / 2;
        int y = sup.getHeight() - 10;
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            // Ten moves upward, each one twelfth of the layout's height, ending ten twelfths above
            // the start.
            touch(down, MotionEvent.ACTION_MOVE, x, y - i * sup.getHeight() / 12);
        }
        touch(down, MotionEvent.ACTION_UP, x, y - 10 * sup.getHeight() / 12);
        // Drawing frames lets the settle animation finish.
        frames(1000);
        assertEquals(PanelState.EXPANDED, sup.getPanelState());
        assertTrue(layListSong.getAlpha() >= 1f);

        activity.findViewById(R.id.btnClose).performClick();
        frames(1000);
        assertEquals(PanelState.COLLAPSED, sup.getPanelState());
        // The song list fades out fully when the panel collapses.
        assertTrue(layListSong.getAlpha() <= 0f);

        // Tapping the name bar expands the panel without a drag.
        activity.findViewById(R.id.layPlayingName).performClick();
        frames(1000);
        assertEquals(PanelState.EXPANDED, sup.getPanelState());
    }

    @Test
    public void flashScrollsHomeToThePlayingRow() {
        playRow(12);
        layoutManager().scrollToPosition(0);
        Host.idle(100);
        // Row 12 is scrolled out of view before the button is pressed.
        assertTrue(layoutManager().findLastVisibleItemPosition() < 12);

        activity.findViewById(R.id.btnFlash).performClick();
        Host.idle(100);
        // Row 12 must now lie inside the visible range.
        assertTrue(layoutManager().findFirstVisibleItemPosition() <= 12 && 12 < layoutManager().findLastVisibleItemPosition());
    }

    @Test
    public void listPlayingButtonJumpsToThePlayingList() {
        playRow(12);
        MainSwapFragment pages = (MainSwapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainSwapFrg);
        // Switches to page 0 so the button has to move the pager to page 1.
        pages.pager.setCurrentItem(0);
        layoutManager().scrollToPosition(0);

        activity.findViewById(R.id.btnListPlaying).performClick();
        // Allows time for the page switch and the scroll to the row.
        Host.idle(700);
        assertEquals(1, pages.pager.getCurrentItem());
        assertTrue(layoutManager().findFirstVisibleItemPosition() <= 12 && 12 < layoutManager().findLastVisibleItemPosition());
    }

    @Test
    public void songThatFailsIsSkippedAfter500ms() {
        failFor(stored.get(0));
        // The first song cannot be played.
        row(0).findViewById(R.id.btn).performClick();
        waitForState(MediaState.ERROR);
        long failedAt = SystemClock.uptimeMillis();

        waitForTitle(1);
        assertEquals(1, index());
        // The next song's player is created between 500 and 1000 ms after the error.
        assertTrue(playerCreatedAt - failedAt >= 500 && playerCreatedAt - failedAt < 1000);
    }

    @Test
    public void lastHomeSongLoadsAndAppendsTheNextPage() {
        // Row 29 is the last of the 30 rows loaded at launch; playing it loads the next page.
        playRow(29);
        assertTrue(Host.waitFor(() -> home.getAdapter().getItemCount() == 60, 20000));
        Host.idle(1000);

        // The playlist grows to 60 while keeping the current index at 29.
        assertEquals(60, app.getPlaylistManager().getPlayListSize());
        assertEquals(29, app.getPlaylistManager().getCurrentIndex());
        // The new page is also saved locally.
        assertEquals(60, SugarRecord.count(Song.class));
        assertTrue(activity.findViewById(R.id.btnNext).isEnabled());
        activity.findViewById(R.id.btnNext).performClick();
        waitForState(MediaState.PLAYING);
        // Next plays row 30, the first song of the appended page.
        assertEquals(((TextView) row(30).findViewById(R.id.tvTitle)).getText().toString(), text(R.id.tvTitleSmall));
    }

    @Test
    public void notificationTapBringsTheActivityBack() throws Exception {
        playRow(0);
        MainSwapFragment pages = (MainSwapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainSwapFrg);
        // The love page is open before the tap, and the tap must close it.
        pages.showLove();
        Host.idle(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layLove).getVisibility());

        // The service's foreground notification names the song that is playing.
        Notification notification = shadowOf(Host.service(AudioService.class)).getLastForegroundNotification();
        assertEquals(stored.get(0).getTitle(), notification.extras.getString(Notification.EXTRA_TITLE));
        notification.contentIntent.send();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromNotification", false));
        // The started intent is only recorded, so it is handed to the running activity by calling
        // onNewIntent directly.
        ReflectionHelpers.callInstanceMethod(activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        Host.idle(1000);
        assertEquals(View.GONE, activity.findViewById(R.id.layLove).getVisibility());
    }

    // The rules

    @Test
    public void repeatModesDecideWhatFollowsASong() {
        // Mode 0 (off): finishing a song moves to the next one.
        playList(0);
        finishSong();
        assertEquals(1, index());

        // Mode 1: the finished song plays again, so the index stays at 1.
        app.setRepeatMode(1);
        finishSong();
        assertEquals(1, index());
        assertEquals(stored.get(1).getTitle(), text(R.id.tvTitleSmall));

        // Mode 2: from index 1 to 2, then from the last song it wraps round to 0.
        app.setRepeatMode(2);
        finishSong();
        assertEquals(2, index());
        finishSong();
        assertEquals(0, index());
        assertEquals(stored.get(0).getTitle(), text(R.id.tvTitleSmall));
    }

    @Test
    public void endsOfTheListDisableButtonsAndStopAfterTheLastSong() {
        // Starts on index 2, the last of the three songs.
        playListAt(2);
        waitForTitle(2);
        Host.idle(1000);
        assertTrue(activity.findViewById(R.id.btnPrevious).isEnabled());
        assertFalse(activity.findViewById(R.id.btnNext).isEnabled());
        assertEquals(3, app.getPlaylistManager().getPlayListSize());

        // With repeat off, finishing the last song stops playback: the index stays at 2, no song
        // is set as playing, the service stops itself and every notification is removed.
        finishSong();
        assertEquals(MediaState.STOPPED, state());
        assertEquals(2, index());
        assertFalse(activity.findViewById(R.id.btnPlayPause).isEnabled());
        assertTrue(app.getSongPlaying() == null);
        assertTrue(shadowOf(Host.service(AudioService.class)).isStoppedBySelf());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void failureOfTheLastSongIsNotSkipped() {
        // The failing song is the last one, so there is nothing to skip to.
        failFor(stored.get(2));
        playListAt(2);
        waitForState(MediaState.ERROR);
        ShadowMediaPlayer failed = player;
        Host.idle(1000);

        assertEquals(MediaState.ERROR, state());
        // No new player was created in 1000 ms, so no skip took place.
        assertTrue(player == failed);
    }

    @Test
    public void failureSkipsIntoSongsAddedToThePlaylistLater() {
        PlayerHelper helper = activity.getPlayerHelper();
        // The list starts with three songs, then two more are added, so index 2 is no longer last.
        helper.setupPlaylistManager(LikedFragment.PLAYLIST_ID, new ArrayList<>(stored.subList(0, 3)));
        helper.addSongToOldPlayList(LikedFragment.PLAYLIST_ID, stored.subList(3, 5));
        failFor(stored.get(2));
        helper.startPlaying(true, 2);
        waitForState(MediaState.ERROR);

        // The skip after the failure reaches index 3, one of the added songs.
        waitForTitle(3);
        assertEquals(3, index());
    }

    @Test
    public void shuffleKeepsThePlaylistItWasSetUpFor() {
        activity.getPlayerHelper().setupPlaylistManager(LikedFragment.PLAYLIST_ID, new ArrayList<>(stored.subList(0, 3)));
        View shuffle = activity.findViewById(R.id.btnShuffle);
        // Shuffling must not swap the playlist for another one or hide the button.
        shuffle.performClick();

        assertEquals(LikedFragment.PLAYLIST_ID, app.getPlaylistManager().getPlayListId());
        assertEquals(View.VISIBLE, shuffle.getVisibility());
    }

    @Test
    public void secondWindowStepsThroughTheListItNeverSetUpAndOnceClosedHearsNoMore() {
        playList(0);
        ActivityController<MainActivity_> second = Host.start(null);
        // The second window's next button moves the shared playlist even though its own helper
        // never set it up.
        second.get().findViewById(R.id.btnNext).performClick();
        waitForTitle(1);
        ImageView heart = (ImageView) second.get().findViewById(R.id.btnLove);
        // The second window's heart icon at this point, compared again after it closes.
        int drawn = shadowOf(heart.getDrawable()).getCreatedFromResId();

        // After the second window is destroyed, a love tap in the first window changes only the
        // first window's heart.
        second.pause().stop().destroy();
        ImageView playerHeart = (ImageView) activity.findViewById(R.id.btnLove);
        playerHeart.performClick();
        Host.idle(100);
        assertEquals(R.drawable.ic_love, shadowOf(playerHeart.getDrawable()).getCreatedFromResId());
        assertEquals(drawn, shadowOf(heart.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void durationOfAnHourOrMoreShowsHours() {
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s, shown as "1:02:05".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3725000, 100));
        playRow(0);
        Host.idle(100);
        assertEquals("1:02:05", text(R.id.tvDuration));
    }

    // Helpers

    private void playRow(int position) {
        row(position).findViewById(R.id.btn).performClick();
        waitForTitle(position);
        waitForState(MediaState.PLAYING);
    }

    /** Plays the first three stored songs as a list that loads no more (the favourites' id). */
    private void playListAt(int position) {
        List<Song> songs = new ArrayList<>(stored.subList(0, 3));
        PlayerHelper helper = activity.getPlayerHelper();
        // Whatever setup returns is passed on to startPlaying.
        boolean generated = helper.setupPlaylistManager(LikedFragment.PLAYLIST_ID, songs);
        helper.setPlayListID(LikedFragment.PLAYLIST_ID);
        // Marks the song as playing before playback starts.
        app.setSongPlaying(helper.getMediaItem(songs.get(position)));
        helper.startPlaying(generated, songs.get(position));
    }

    private void playList(int position) {
        playListAt(position);
        waitForTitle(position);
    }

    /** Seeks to the end of the song and waits until the next one plays or the player stops. */
    private void finishSong() {
        ShadowMediaPlayer before = player;
        // 179500 is 500 ms before the end of the 180000 ms song.
        drag((SeekBar) activity.findViewById(R.id.sb), 179500);
        // && binds tighter than ||: done when a new player is playing, or when playback has
        // stopped.
        assertTrue(Host.waitFor(() -> player != before && state() == MediaState.PLAYING || state() == MediaState.STOPPED, 20000));
        Host.idle(100);
    }

    private int index() {
        return app.getPlaylistManager().getCurrentIndex();
    }

    private View row(int position) {
        // Scrolls first so the row's holder gets bound, then waits for it.
        layoutManager().scrollToPosition(position);
        Host.idle(300);
        assertTrue(Host.waitFor(() -> home.findViewHolderForAdapterPosition(position) != null, 10000));
        return home.findViewHolderForAdapterPosition(position).itemView;
    }

    private LinearLayoutManager layoutManager() {
        return (LinearLayoutManager) home.getLayoutManager();
    }

    private MediaState state() {
        return app.getPlaylistManager().getCurrentMediaState();
    }

    private void waitForState(MediaState state) {
        // The failure message reports the state actually reached.
        assertTrue("waiting for " + state + ", is " + state(), Host.waitFor(() -> state() == state, 20000));
    }

    private void waitForTitle(int position) {
        String title = stored.get(position).getTitle();
        // Requires both the title and the playing state, so a title shown while still loading does
        // not count.
        assertTrue(Host.waitFor(() -> title.equals(text(R.id.tvTitleSmall)) && state() == MediaState.PLAYING, 20000));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** True when the play/pause button draws the play triangle, false for the pause bars. */
    private boolean pausedLook() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        activity.findViewById(R.id.btnPlayPause).draw(canvas);
        // Draws onto a 100 by 100 bitmap and reads the canvas's recorded path and rectangle draws.
        return shadowOf(canvas).getPathPaintHistoryCount() == 1 && shadowOf(canvas).getRectPaintHistoryCount() == 0;
    }

    /** The user drags the seek bar to position and lets it go. */
    private void drag(SeekBar seekBar, int position) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Same order as a real drag: start tracking, a user-driven progress change, then stop.
        listener.onStartTrackingTouch(seekBar);
        // Also sets the bar itself, so its progress shows the value.
        seekBar.setProgress(position);
        listener.onProgressChanged(seekBar, position, true);
        listener.onStopTrackingTouch(seekBar);
    }

    /** The MediaPlayer shadow cannot play this song's file. */
    private void failFor(Song song) {
        DataSource failing = DataSource.toDataSource(song.getUrl());
        // No media info for the failing URL, so the shadow cannot play it; every other source gets
        // 180000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(failing) ? null : new ShadowMediaPlayer.MediaInfo(180000, 100));
    }

    private void touch(long downTime, int action, int x, int y) {
        // Lets 10 ms pass before each event, so event times advance as in a real gesture.
        Host.idle(10);
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** Lets time pass while the screen draws its frames, as the display would. */
    private void frames(long ms) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Steps of 16 ms, about 60 frames a second: 1000 ms gives 63 draws.
        for (long t = 0; t < ms; t += 16) {
            Host.idle(16);
            root.draw(canvas);
        }
    }
}
