/*
 * Connects a player screen's views to the shared playlist manager held by the application object,
 * so that list changes, playback state and progress show up as titles, artwork, seek bar position,
 * the play/pause image and the fade-in or fade-out of the controls. Songs are wrapped in MediaItem
 * objects, stored in the app, and handed to the manager with a start index. Shuffle rebuilds that
 * list with the playing song placed first. The love button inserts or deletes a song_love row and
 * sends a local broadcast, which a receiver registered during construction picks up again. Callers
 * pair registerServiceCallback with unregisterServiceCallback, and call unregisterReceiver to
 * release the three broadcast registrations.
 */
package com.evtevik.khmersong.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.devbrackets.android.exomedia.event.EMMediaProgressEvent;
import com.devbrackets.android.exomedia.event.EMPlaylistItemChangedEvent;
import com.devbrackets.android.exomedia.listener.EMPlaylistServiceCallback;
import com.devbrackets.android.exomedia.manager.EMPlaylistManager;
import com.devbrackets.android.exomedia.service.EMPlaylistService;
import com.google.gson.Gson;
import com.orm.SugarRecord;
import com.evtevik.khmersong.R;
import com.evtevik.khmersong.app.MyApp;
import com.evtevik.khmersong.db.Song;
import com.evtevik.khmersong.db.SongLove;
import com.evtevik.khmersong.playing.PlayingFragment;
import com.evtevik.khmersong.popular.LikedFragment;
import com.evtevik.khmersong.server.ApiCallListner;
import com.evtevik.khmersong.server.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import evtevik.ImageLoaderHelper.ImageLoaderHelper;
import evtevik.tool.Debug;
import evtevik.widget.PlayPauseView;

/**
 * The manager calls back through the EMPlaylistServiceCallback methods here for item changes,
 * state changes and progress, and each of those handlers returns true.
 */
public class PlayerHelper implements EMPlaylistServiceCallback {

    private MyApp app;
    /**
     * The first listener gets results from callApiLoadMore; the second is passed to the server
     * helper when the playing-list ID matches PlayingFragment's.
     */
    private ApiCallListner apiCallListner, apiCallListnerLoadMorePlayingList;
    /**
     * Holds the list last passed to setupPlaylistManager, and both shuffle paths copy it; while it
     * is null the shuffle button stays disabled.
     */
    private List<Song> songs;
    /**
     * Applied to the manager again each time play rebuilds the item list.
     */
    private int playListID;
    private AudioManager audioManager;
    /**
     * shouldSetDuration is raised on every item change so that only the first progress event with
     * a positive duration sets the seek bar's maximum; the two neighbour flags decide whether next
     * and previous are enabled.
     */
    private boolean shouldSetDuration , isHaveNext, isHavePrevious;
    private SeekBar seekBar;
    private View nextButton;
    private View previousButton;
    private PlayPauseView playPauseButton;
    private TextView durationView;
    private TextView currentPositionView;
    private ImageView artworkView;
    /**
     * True between the start and the end of a seek bar touch, so progress events leave the thumb
     * alone while the user drags it.
     */
    private boolean userInteracting;

    /**
     * Shared by every formatTime call, which clears it first because the Formatter appends into
     * it.
     */
    private StringBuilder formatBuilder;
    private Formatter formatter;
    private PlaylistManager playlistManager;
    private ImageView btnShuffle;
    private ImageView btnRepeat;
    private ImageView btnLove;

    private  TextView tvTitleSmaill;
    private  TextView tvSingerNameSmall;
    private  TextView tvTitleBig;
    private  TextView tvSingerNameBig;
    private  View btnFlash;
    /**
     * While true, the button refresh methods animate both next and previous whatever their enabled
     * state is; showInitStat sets it back to true and loadCompleted clears it.
     */
    boolean isFirst = true;

    private View layParentPlayer;

    private SeekBar sbVolume;

    private Activity mActivity;
    /**
     * Index into mMediaItems to start from; it begins as the intent extra and is later replaced by
     * startPlaying, setupPlaylistManager, play and the PLAYING and ERROR handlers.
     */
    public int selectedIndex = 0;
    /**
     * Written at the end of every onMediaStateChanged call with the state just handled.
     */
    EMPlaylistService.MediaState lastStat = EMPlaylistService.MediaState.STOPPED;
    /**
     * Tracks whether the player panel is faded in and enabled, not the media state: loadCompleted
     * sets it, and restartLoading and showInitStat clear it.
     */
    boolean isPlaying = false;
    /**
     * The list given to both the manager and the app; setupPlaylistManager and play replace it
     * with a new list, and addSongToOldPlayList appends to it.
     */
    private List<MediaItem> mMediaItems = new LinkedList<>();
    private OnMediaChangeListner onMediaChangeListner;

    public ApiCallListner getApiCallListnerLoadMorePlayingList() {
        return apiCallListnerLoadMorePlayingList;
    }

    public void setApiCallListnerLoadMorePlayingList(ApiCallListner apiCallListnerLoadMorePlayingList) {
        this.apiCallListnerLoadMorePlayingList = apiCallListnerLoadMorePlayingList;
    }

    public void setApiCallListner(ApiCallListner apiCallListner) {
        this.apiCallListner = apiCallListner;
    }

    /**
     * Keeps every view reference, reads the start index from the launching activity's intent, then
     * wires everything through init, so the activity must already have its intent.
     */
    public PlayerHelper(Activity activity, SeekBar seekBar, View previousButton, View nextButton, PlayPauseView playPauseButton, TextView durationView, TextView currentPositionView, ImageView artworkView, View layParentPlayer, TextView tvTitleSmall, TextView tvTitleBig, TextView tvSingerNameSmall, View btnFlash,TextView tvSingerNameBig, ImageView btnShuffle, SeekBar sbVolume, ImageView btnRepeat, ImageView btnLove) {
        this.mActivity = activity;
        this.seekBar = seekBar;
        this.previousButton = previousButton;
        this.nextButton = nextButton;
        this.playPauseButton = playPauseButton;
        this.durationView = durationView;
        this.currentPositionView = currentPositionView;
        this.artworkView = artworkView;
        this.layParentPlayer = layParentPlayer;
        this.tvSingerNameBig = tvSingerNameBig;
        this.tvSingerNameSmall = tvSingerNameSmall;
        this.btnFlash = btnFlash;
        this.tvTitleBig = tvTitleBig;
        this.tvTitleSmaill = tvTitleSmall;
        this.btnShuffle = btnShuffle;
        this.sbVolume = sbVolume;
        this.btnRepeat = btnRepeat;
        this.btnLove = btnLove;
        // When the extra is absent, playback starts at index 0.
        selectedIndex = activity.getIntent().getIntExtra(EXTRA_INDEX, 0);
        init();
    }

    /**
     * Wires the controls, shows the stored shuffle and repeat modes and the neighbour state, and
     * registers the broadcast receiver; if the manager is already playing when this runs, the
     * screen adopts its state.
     */
    private void init(){
        audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);

        app  = (MyApp) mActivity.getApplication();
        // The manager belongs to the application object, so every screen that builds a helper
        // drives the same playback.
        playlistManager =app.getPlaylistManager();

        setupListeners();

        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());

        btnShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                invokeShuffle();
            }
        });
        sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser){
                    // Only drags by the user set the music stream volume, so programmatic progress
                    // changes never write back. The progress value is used directly as the stream
                    // volume index, so the bar's range has to match that stream's index range.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        btnRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Repeat mode cycles 0, 1, 2 and back to 0; for example mode 2 becomes 0.
                // refreshButtonRepeat then picks the matching icon.
                int mode  = app.getRepeatMode();
                if(mode==2){
                    mode=0;
                }else{
                    mode++;
                }
                app.setRepeatMode(mode);
                refreshButtonRepeat();
            }
        });
        btnLove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts on the song the app marks as playing; when none is set, as after a PAUSED
                // or STOPPED event, the click does nothing.
                EMPlaylistManager.PlaylistItem song = app.getSongPlaying();
                if(song!=null) {
                    // A matching row means the song is already loved, so the click deletes that
                    // row; otherwise it inserts a SongLove built from the item's fields. Rows are
                    // keyed by the item's ID.
                    List<SongLove> songLoves = SugarRecord.findWithQuery(SongLove.class, "select * from song_love where song_id='" + song.getId() + "'");
                    if (songLoves != null && songLoves.size() > 0) {

                        SugarRecord.executeQuery("delete from song_love where song_id='" + song.getId() + "'");
                        btnLove.setImageResource(R.drawable.ic_unlove);
                        ((MediaItem)song).getSong().setLove(false);
                    } else {
                        SongLove songLove = new SongLove();
                        songLove.setSignerName(song.getArtist());
                        songLove.setSingerPhoto(song.getArtworkUrl());
                        songLove.setTitle(song.getTitle());
                        songLove.setCover(song.getAlbum());
                        songLove.setUrl(((MediaItem) song).getUrlOrigine());
                        songLove.setSongId(((MediaItem) song).getSong().getSongId());
                        SugarRecord.save(songLove);
                        btnLove.setImageResource(R.drawable.ic_love);
                        ((MediaItem)song).getSong().setLove(true);
                    }

                    // The broadcast carries the item ID and the new love flag, and this helper's
                    // own receiver also gets it and redraws the icon from the in-memory Song.
                    Intent intent = new Intent(SONG_LOVE_CHANGED);
                    intent.putExtra("song_id",song.getId());
                    intent.putExtra("song_love",((MediaItem)song).getSong().getLove());
                    LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
                }
            }
        });
        btnFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click only broadcasts ON_CLICK_FLASH; whatever responds to it registers for
                // that action.
                Intent intent = new Intent(ON_CLICK_FLASH);
                LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
            }
        });
        refreshShuffleButton();
        refreshButtonRepeat();
        // Works out the neighbours from the manager's current position. For example, with 5 songs,
        // index 0 gives previous false and next true, and index 4 gives previous true and next
        // false.
        int numSong  = playlistManager.getPlayListSize();
        int currentIndex = playlistManager.getCurrentIndex();
        isHavePrevious  = currentIndex > 0;
        isHaveNext = currentIndex<numSong-1;
        refreshNextBackButton();

        // The image is set here only when the manager is already playing; in any other state it
        // keeps its initial look until a state event arrives.
        if(getPlaylistManager().getCurrentMediaState()== EMPlaylistService.MediaState.PLAYING){

            updatePlayPauseImage(getPlaylistManager().getCurrentMediaState()== EMPlaylistService.MediaState.PLAYING);
        }
        // One receiver is registered under three filters, and the single unregisterReceiver call
        // removes all three.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(songUpdatedReceiver,new IntentFilter(SONG_LOVE_CHANGED));
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(songUpdatedReceiver, new IntentFilter(SONG_LOVE_CHANGED_FROM_LIKE));
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(songUpdatedReceiver, new IntentFilter(SONG_ADDED));
        // When playback is already active on entry, the screen adopts the manager's playlist ID
        // and marks the button as showing playing, so a later PAUSED or STOPPED event flips the
        // image.
        if(getPlaylistManager().getCurrentMediaState() == EMPlaylistService.MediaState.PLAYING || getPlaylistManager().getCurrentMediaState() == EMPlaylistService.MediaState.PREPARING){
            playListID = (int) getPlaylistManager().getPlayListId();
            playPauseButtonStat = true;

        }
    }

    /**
     * Repeat mode values other than 0, 1 and 2 leave the current icon in place.
     */
    private void refreshButtonRepeat() {
        switch (app.getRepeatMode()){
            case 0:
                btnRepeat.setImageResource(R.drawable.ic_repeat);
                break;
            case 1:
                btnRepeat.setImageResource(R.drawable.ic_repeat_one_yes);
                break;
            case 2:
                btnRepeat.setImageResource(R.drawable.ic_repeat_all_yes);
                break;
        }
    }

    /**
     * The shuffle button appears only for the liked-songs playlist ID, and is enabled only once
     * songs is set, because both shuffle paths copy that list.
     */
    private void refreshShuffleButton(){
        if(playlistManager.getPlayListId()== LikedFragment.PLAYLIST_ID){
            btnShuffle.setVisibility(View.VISIBLE);
            btnShuffle.setImageResource(app.isShuffle() ? R.drawable.ic_shuffle_yes : R.drawable.ic_shuffle);
            btnShuffle.setEnabled(songs!=null);
        }else{
            btnShuffle.setVisibility(View.GONE);
            btnShuffle.setEnabled(false);
        }

    }


    /**
     * After registering, the manager's current state is replayed at once, so a screen that
     * attaches in the middle of playback shows it without waiting for the next event.
     */
    public void registerServiceCallback(){
        playlistManager.registerServiceCallbacks(this);
        updateCurrentPlaybackInformation();
    }

    /**
     * Sends the manager's last item event, a STOPPED state and the latest progress through the
     * same handlers that live events use.
     */
    private void updateCurrentPlaybackInformation() {
        EMPlaylistItemChangedEvent playlistItemChangedEvent = playlistManager.getCurrentItemChangedEvent();
        if (playlistItemChangedEvent != null) {
            onPlaylistItemChanged(playlistItemChangedEvent.getCurrentItem(), playlistItemChangedEvent.getMediaType(), playlistItemChangedEvent.hasNext(), playlistItemChangedEvent.hasPrevious());
        }

        EMPlaylistService.MediaState state = playlistManager.getCurrentMediaState();
        // Only STOPPED resets the screen to its idle look; any other state keeps what is shown
        // until the next event.
        if (state == EMPlaylistService.MediaState.STOPPED) {
            showInitStat();
        }

        EMMediaProgressEvent progressEvent = playlistManager.getCurrentProgress();
        if (progressEvent != null) {
            onProgressUpdated(progressEvent);
        }
    }

    public void unregisterServiceCallback(){
        playlistManager.unRegisterServiceCallbacks(this);
    }

    public void unregisterReceiver(){
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(songUpdatedReceiver);
    }

    public void startPlaying( boolean isNewPlayList ,int index){
        selectedIndex = index;
        startPlayback(isNewPlayList);
    }

    /**
     * Finds the song's position by songId before starting; a song that is not in the list resolves
     * to the list size, as getMediaItemIndex shows.
     */
    public void startPlaying( boolean isNewPlayList ,Song song){
        selectedIndex = getMediaItemIndex(song);
        startPlayback(isNewPlayList);
    }

    /**
     * Linear search on songId. It returns the first match's position, or the list size when
     * nothing matches; for example, 3 items with no match gives 3.
     */
    public int getMediaItemIndex(Song song){
        int index = 0;
        for(MediaItem mt :mMediaItems){
            if(mt.getSong().getSongId() == song.getSongId()){
                break;
            }
            index++;
        }
        return index;
    }

    /**
     * Compares each item's songId with the playlist item's ID and returns the first match's
     * position, or the list size when there is none.
     */
    public int getMediaItemIndex(EMPlaylistManager.PlaylistItem playlistItem){
        Debug.log(new Exception(), playlistItem.getId());
        if(playlistItem!=null){
            int index = 0;
            for(MediaItem mt :mMediaItems){
                Debug.log(new Exception(), mt.getSong().getSongId()+"  "+playlistItem.getId());
                if(mt.getSong().getSongId() == playlistItem.getId() ){
                    break;
                }
                index++;
            }
            return index;
        }

        return -1;
    }

    /**
     * Returns false and changes nothing when songs is null. Moving to a different playlist ID
     * first turns shuffle off, so the new list starts in its given order.
     */
    public boolean setupPlaylistManager(int playListID, List<Song> songs) {
        if(songs!=null){
            Debug.log(new Exception(), playlistManager.getCurrentMediaState()+"/"+playlistManager.getPlayListId()+"/"+playListID);
            this.songs = songs;
            this.playListID = playListID;
            if(playlistManager.getPlayListId() != playListID){
                app.setIsShuffle(false);
            }
            mMediaItems = new LinkedList<>();
            app.setmMediaItems(mMediaItems);
            for (Song song : songs) {
                MediaItem mi = new MediaItem(song);
                mMediaItems.add(mi);
            }
            // When shuffle is still on, shuffle() replaces mMediaItems with the shuffled list and
            // sets selectedIndex to 0 before the parameters below are applied.
            if(app.isShuffle()){
                shuffle();
            }
            // While something is playing, the manager's own index is kept, so rebuilding the list
            // does not jump back to the intent's index.
            if(playlistManager.getCurrentMediaState()== EMPlaylistService.MediaState.PLAYING){
                selectedIndex = playlistManager.getCurrentIndex();
            }
            Debug.log(new Exception(), playlistManager.getCurrentIndex()+"  "+selectedIndex);
            playlistManager.setParameters(mMediaItems, selectedIndex);
            playlistManager.setPlaylistId(playListID);
            refreshShuffleButton();
            return true;
        }else{
            return false;
        }
    }

    public void setPlayListID(int playListID){
        this.playListID = playListID;
        playlistManager.setPlaylistId(playListID);
    }

    /**
     * Appends to the existing items without calling setParameters again.
     */
    public void addSongToOldPlayList(int playListID, List<Song> songs){
        // New items go on the end of mMediaItems, and the last item event is then replayed; if
        // that event had no next item, this requests more songs again.
        this.playListID  =playListID;

        for (Song song : songs) {
            MediaItem mi = new MediaItem(song);
            if(mMediaItems == null){
                mMediaItems = new LinkedList<>();
            }
            mMediaItems.add(mi);
        }
        Debug.log(new Exception(), "mMediaItems :"+mMediaItems);
        Debug.log(new Exception(), "playlistManager.getPlayListSize() :"+playlistManager.getPlayListSize());
        Debug.log(new Exception(), "mMediaItems.size() :"+mMediaItems.size());
        updateCurrentPlaybackInformation();
    }
    /**
     * Clears the manager's items, sets its index to 0, then calls invokeNext, in that order.
     */
    public void resetPlayList(){
        playlistManager.setParameters(null, 0);
        playlistManager.setCurrentIndex(0);
        playlistManager.invokeNext();
    }

    public int getPlayListID(){
        return playListID;
    }
    public EMPlaylistService.MediaState getMediaState(){
        return  playlistManager.getCurrentMediaState();
    }


    /**
     * The seek bar, previous, play/pause and next controls all act on the shared manager.
     */
    private void setupListeners() {
        seekBar.setOnSeekBarChangeListener(new SeekBarChanged());
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When a previous item exists, the app marks it as playing before the manager
                // moves; for example, at index 2 it marks item 1.
                if (playlistManager.getCurrentIndex() - 1 >= 0)
                    app.setSongPlaying(getMediaItem(playlistManager.getCurrentIndex() - 1));
                playlistManager.invokePrevious();
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playlistManager.invokePausePlay();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                invokeNext();
            }
        });
    }

    /**
     * After the manager advances, the item at its new index is recorded as playing, but only when
     * that index is below the list size.
     */
    public void invokeNext() {
        playlistManager.invokeNext();
        Debug.log(new Exception(), playlistManager.getCurrentIndex());
        if(playlistManager.getPlayListSize() > playlistManager.getCurrentIndex()) {
            app.setSongPlaying(getMediaItem(playlistManager.getCurrentIndex()));
        }
    }

    /**
     * A new playlist always restarts at selectedIndex; otherwise playback restarts only when the
     * index changes, so choosing the song already current does not restart it.
     */
    private void startPlayback(boolean isNewPlayList) {
        if(isNewPlayList){
            playlistManager.setCurrentIndex(selectedIndex);
            playlistManager.play(0, false);
        }else{
            if(playlistManager.getCurrentIndex()!=selectedIndex) {
                playlistManager.setCurrentIndex(selectedIndex);
                playlistManager.play(0, false);
            }
        }

    }

    /**
     * Used by the ERROR retry. It does nothing when the index is past the end or already current;
     * for example, with size 3, index 3 is ignored.
     */
    private void startPlayback(int index) {
        if(playlistManager.getPlayListSize()>index) {
            if (playlistManager.getCurrentIndex() != index) {
                playlistManager.setCurrentIndex(index);
                playlistManager.play(0, false);
            }
        }

    }


    /**
     * Splits the milliseconds into h:mm:ss, or mm:ss when under an hour. For example, 3,725,000 ms
     * gives 1:02:05 and 65,000 ms gives 01:05. Hours wrap every 24, so 90,000,000 ms shows 1 hour.
     */
    private String formatTime(long millis) {
        String output;
        long totalSecs = millis / 1000;
        long seconds = totalSecs % 60;
        long minutes = (millis % (60 * 60 * 1000)) / (60 * 1000);
        long hours = (millis % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);

        // The Formatter appends to this builder and toString returns the whole builder, so it must
        // be emptied first or earlier times would be prefixed.
        formatBuilder.setLength(0);
        if (hours > 0) {
            output = formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            output = formatter.format("%02d:%02d", minutes, seconds).toString();
        }

        return output;
    }

    /**
     * Hands every case to loadCompleted, which decides what to fade in.
     */
    private void doneLoading(boolean isPlaying) {

        loadCompleted();
    }

    /**
     * The view is given the inverse of isPlaying, so playing corresponds to state(false), as
     * refreshPlayerControl also uses.
     */
    private void updatePlayPauseImage(boolean isPlaying) {
        playPauseButton.state(!isPlaying);
    }

    /**
     * Runs only while play/pause is enabled, so repeated STOPPED reports do not replay the fade.
     * The panel and buttons fade to 0.02 alpha and are disabled, with placeholder text, artwork
     * and zero times.
     */
    private void showInitStat(){
        isFirst = true;
        if(playPauseButton.isEnabled()) {

            AlphaAnimation alphaAnimation = new AlphaAnimation(1f, .02f);
            alphaAnimation.setDuration(1000);
            // Fill-after keeps the faded alpha once the animation ends; without it the view would
            // jump back to full opacity.
            alphaAnimation.setFillAfter(true);
            layParentPlayer.clearAnimation();
            layParentPlayer.startAnimation(alphaAnimation);
            isPlaying = false;
            layParentPlayer.setEnabled(false);
            playPauseButton.setEnabled(false);
            AlphaAnimation alphaAnimation1 = new AlphaAnimation(1f, .02f);
            alphaAnimation1.setDuration(1000);
            alphaAnimation1.setFillAfter(true);
            nextButton.startAnimation(alphaAnimation1);
            nextButton.setEnabled(false);

            AlphaAnimation alphaAnimation2 = new AlphaAnimation(1f, .02f);
            alphaAnimation2.setDuration(1000);
            alphaAnimation2.setFillAfter(true);
            previousButton.startAnimation(alphaAnimation2);
            previousButton.setEnabled(false);

            tvSingerNameSmall.setText("");
            tvSingerNameBig.setText("");
            tvTitleSmaill.setText(mActivity.getString(R.string.select_song_to_play));
            tvTitleBig.setText(mActivity.getString(R.string.select_song_to_play));
            // A TextView scrolls its marquee only while selected.
            tvTitleSmaill.setSelected(true);

            artworkView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            artworkView.setImageResource(R.drawable.img_artwork);
            updatePlayPauseImage(getPlaylistManager().getCurrentMediaState()== EMPlaylistService.MediaState.PLAYING);

            durationView.setText(formatTime(0));
            seekBar.setProgress(0);
            currentPositionView.setText(formatTime(0));
        }
    }
    /**
     * Fades the panel in from 0.2 only if it is not already shown, then enables play/pause. The
     * next and previous buttons are animated only when their enabled state has to change, or on
     * the first run.
     */
    public void loadCompleted(){
        if(!isPlaying){
            AlphaAnimation alphaAnimation = new AlphaAnimation(.2f, 1f);
            alphaAnimation.setDuration(1000);
            alphaAnimation.setFillAfter(true);
            layParentPlayer.clearAnimation();
            layParentPlayer.startAnimation(alphaAnimation);
            isPlaying = true;
            playPauseButton.setEnabled(true);
        }
        if(isHaveNext){
            if(!nextButton.isEnabled()|| isFirst) {

                AlphaAnimation alphaAnimation1 = new AlphaAnimation(.02f, 1f);
                alphaAnimation1.setDuration(1000);
                alphaAnimation1.setFillAfter(true);
                nextButton.startAnimation(alphaAnimation1);
                nextButton.setEnabled(true);
            }
        }else{
            if(nextButton.isEnabled() ||isFirst) {
                // A 0.02 to 0.02 animation with fill-after holds the button faded without a
                // visible transition.
                AlphaAnimation alphaAnimation1 = new AlphaAnimation(.02f, .02f);
                alphaAnimation1.setDuration(1000);
                alphaAnimation1.setFillAfter(true);
                nextButton.startAnimation(alphaAnimation1);
                nextButton.setEnabled(false);
            }
        }
        if(isHavePrevious){
            if (!previousButton.isEnabled()|| isFirst) {

                AlphaAnimation alphaAnimation2 = new AlphaAnimation(.02f, 1f);
                alphaAnimation2.setDuration(1000);
                alphaAnimation2.setFillAfter(true);
                previousButton.startAnimation(alphaAnimation2);
                previousButton.setEnabled(true);
            }
        }else{
            if(previousButton.isEnabled() || isFirst) {
                AlphaAnimation alphaAnimation2 = new AlphaAnimation(.02f, .02f);
                alphaAnimation2.setDuration(1000);
                alphaAnimation2.setFillAfter(true);
                previousButton.startAnimation(alphaAnimation2);
                previousButton.setEnabled(false);
            }
        }
        isFirst = false;
    }
    /**
     * Works out the neighbours again; while the panel is shown it also toggles pause/play twice
     * and, 500 ms later, forces the playing image. The two invokePausePlay calls go together, and
     * removing one leaves playback toggled.
     */
    public void refreshPlayerControl(){
        int numSong  = playlistManager.getPlayListSize();
        int currentIndex = playlistManager.getCurrentIndex();
        isHavePrevious  = currentIndex > 0;
        isHaveNext = currentIndex<numSong-1;
        if(isPlaying) {
            refreshNextBackButton();

            getPlaylistManager().invokePausePlay();
            getPlaylistManager().invokePausePlay();
            playPauseButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playPauseButton.state(false);
                }
            }, 500);
        }
    }
    /**
     * Same neighbour update as refreshPlayerControl, but leaves playback and the play/pause image
     * untouched.
     */
    public void refreshPlayerControlForResume(){
        int numSong  = playlistManager.getPlayListSize();
        int currentIndex = playlistManager.getCurrentIndex();
        isHavePrevious  = currentIndex > 0;
        isHaveNext = currentIndex<numSong-1;
        if(isPlaying) {
            refreshNextBackButton();
        }
    }

    /**
     * Uses the stored neighbour flags without reading the manager, so callers must update them
     * first; the animation logic is the same as in loadCompleted.
     */
    protected void refreshNextBackButton(){
        if(isHaveNext){
            if(!nextButton.isEnabled()|| isFirst) {

                AlphaAnimation alphaAnimation1 = new AlphaAnimation(.02f, 1f);
                alphaAnimation1.setDuration(1000);
                alphaAnimation1.setFillAfter(true);
                nextButton.startAnimation(alphaAnimation1);
                nextButton.setEnabled(true);
            }
        }else{
            if(nextButton.isEnabled() ||isFirst) {
                AlphaAnimation alphaAnimation1 = new AlphaAnimation(.02f, .02f);
                alphaAnimation1.setDuration(1000);
                alphaAnimation1.setFillAfter(true);
                nextButton.startAnimation(alphaAnimation1);
                nextButton.setEnabled(false);
            }
        }
        if(isHavePrevious){
            if (!previousButton.isEnabled()|| isFirst) {

                AlphaAnimation alphaAnimation2 = new AlphaAnimation(.02f, 1f);
                alphaAnimation2.setDuration(1000);
                alphaAnimation2.setFillAfter(true);
                previousButton.startAnimation(alphaAnimation2);
                previousButton.setEnabled(true);
            }
        }else{
            if(previousButton.isEnabled() || isFirst) {
                AlphaAnimation alphaAnimation2 = new AlphaAnimation(.02f, .02f);
                alphaAnimation2.setDuration(1000);
                alphaAnimation2.setFillAfter(true);
                previousButton.startAnimation(alphaAnimation2);
                previousButton.setEnabled(false);
            }
        }
    }

    /**
     * While a new item loads, the panel fades out and play/pause is disabled; the isPlaying guard
     * makes this happen once per load.
     */
    public void restartLoading(){
        if(isPlaying){
            AlphaAnimation alphaAnimation = new AlphaAnimation(1f, .02f);
            alphaAnimation.setDuration(1000);
            alphaAnimation.setFillAfter(true);
            layParentPlayer.clearAnimation();
            layParentPlayer.startAnimation(alphaAnimation);
            isPlaying = false;
            playPauseButton.setEnabled(false);
        }
    }

    /**
     * Seek bar units are milliseconds, matching the positions and seek values used elsewhere.
     */
    private void setDuration(long duration) {
        seekBar.setMax((int) duration);
        durationView.setText(formatTime(duration));
    }

    /**
     * When there is no next item, more songs are requested from offset equal to the current list
     * size, for example offset 20 after 20 songs. The playing list uses the server helper, other
     * lists use callApiLoadMore, and the liked list never loads more.
     */
    @Override
    public boolean onPlaylistItemChanged(EMPlaylistManager.PlaylistItem currentItem, EMPlaylistManager.MediaType mediaType, boolean hasNext, boolean hasPrevious) {

        shouldSetDuration = true;
        isHaveNext = hasNext;
        isHavePrevious = hasPrevious;
        Debug.log(new Exception(), playlistManager.getCurrentIndex()+"/"+playlistManager.getPlayListSize());
        if(!isHaveNext){
            int offset = getPlaylistManager().getPlayListSize();
            if(playlistManager.getPlayListId()==PlayingFragment.PLAYLIST_ID ) {
                Debug.log(new Exception(), offset);
                app.getSeverHelper().callApiGetMoreSong(offset , apiCallListnerLoadMorePlayingList, app,app.getServer());

            }else if( playlistManager.getPlayListId()!=LikedFragment.PLAYLIST_ID) {
                callApiLoadMore(offset);
            }
        }

        if(currentItem!=null){

            // Crop scaling replaces the centre-inside scaling used for the placeholder artwork.
            artworkView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageLoaderHelper.diaplayImage(currentItem.getArtworkUrl(), artworkView, app.getOptionDefaultFadeInBitmapSlow());
            tvTitleSmaill.setText(currentItem.getTitle());
            tvTitleBig.setText(currentItem.getTitle());
            tvSingerNameBig.setText(currentItem.getArtist());
            tvSingerNameSmall.setText(currentItem.getArtist());

        }
        return true;
    }

    @Override
    public boolean onMediaStateChanged(EMPlaylistService.MediaState mediaState) {
        Debug.log(new Exception(),mediaState);
        switch (mediaState){
            case RETRIEVING:
            case PREPARING:
                // While a new item loads, the listener is first told PAUSED if a song was marked
                // playing, then told the real state.
                if(app.getSongPlaying()!=null){
                    if(onMediaChangeListner!=null){
                        onMediaChangeListner.onMediaStateChanged(EMPlaylistService.MediaState.PAUSED);
                    }
                }
                if(onMediaChangeListner!=null){
                    onMediaChangeListner.onMediaStateChanged(mediaState);
                }
                restartLoading();
                break;
            case PLAYING:
                // Love icon comes from the app's playing song, or from the manager's current item
                // when the app has none.
                EMPlaylistManager.PlaylistItem song = app.getSongPlaying();
                if(song!=null) {
                    btnLove.setImageResource(((MediaItem)song).getSong().getLove() ? R.drawable.ic_love : R.drawable.ic_unlove );
                }else{
                    song = playlistManager.getCurrentItem();
                    if(song!=null){
                        btnLove.setImageResource(((MediaItem)song).getSong().getLove() ? R.drawable.ic_love : R.drawable.ic_unlove );
                    }
                }
                // playPauseButtonStat mirrors the image shown, so the image is redrawn only when
                // it actually changes.
                if(!playPauseButtonStat){
                    playPauseButtonStat = true;
                    updatePlayPauseImage(playPauseButtonStat);
                }
                doneLoading(true);

                // The app's playing song is updated after the love icon is read; selectedIndex is
                // then found from the item captured earlier, through the PlaylistItem overload.
                app.setSongPlaying(playlistManager.getCurrentItem());
                if(onMediaChangeListner!=null){
                    onMediaChangeListner.onMediaStateChanged(mediaState);
                }
                if(app.getSongPlaying()!=null) {
                    selectedIndex = getMediaItemIndex(song);
                }
                break;
            case PAUSED:
                Debug.log(new Exception(), playPauseButtonStat);

                if(playPauseButtonStat){
                    playPauseButtonStat = false;
                    updatePlayPauseImage(playPauseButtonStat);
                }
                if(onMediaChangeListner!=null){
                    onMediaChangeListner.onMediaStateChanged(mediaState);
                }
                // Clearing the playing song on pause means the love button and the love receiver
                // ignore the song until PLAYING sets it again.
                app.setSongPlaying(null);
                doneLoading(false);



                break;
            case STOPPED:
                if(playPauseButtonStat){
                    playPauseButtonStat = false;
                    updatePlayPauseImage(playPauseButtonStat);
                }

                if(onMediaChangeListner!=null){
                    onMediaChangeListner.onMediaStateChanged(mediaState);
                }
                app.setSongPlaying(null);
                restartLoading();
                break;
            case ERROR:

                // The failed song's position is saved before the app's playing song is cleared; if
                // none was set, selectedIndex keeps its earlier value.
                if(app.getSongPlaying()!=null) {
                    selectedIndex = getMediaItemIndex(app.getSongPlaying());
                }
                if(playPauseButtonStat){
                    playPauseButtonStat = false;
                    updatePlayPauseImage(playPauseButtonStat);
                }

                if(onMediaChangeListner!=null){
                    onMediaChangeListner.onMediaStateChanged(mediaState);
                }
                app.setSongPlaying(null);
                restartLoading();
                // skip to the next song after a failed one
                nextButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Debug.log(new Exception(), selectedIndex);
                        // Skips only while a following song exists in the playlist. The last
                        // song's failure ends playback.
                        if(playlistManager.getPlayListSize()>selectedIndex+1){
                            Debug.log(new Exception(), selectedIndex+1);
                            Debug.log(new Exception());
                            // For example, with selectedIndex 2 and 5 songs, index 3 starts; with
                            // 3 songs nothing happens.
                            startPlayback(selectedIndex+1);

                        }

                    }
                }, 500);

                break;
        }
        lastStat = mediaState;
        return true;
    }

    /**
     * Set to true in init when playback was already active on entry.
     */
    boolean playPauseButtonStat = false;

    @Override
    public boolean onProgressUpdated(EMMediaProgressEvent event) {
        if (shouldSetDuration && event.getDuration() > 0) {
            shouldSetDuration = false;
            setDuration(event.getDuration());
        }

        if (!userInteracting) {
            seekBar.setSecondaryProgress((int)(event.getDuration() * event.getBufferPercentFloat()));
            seekBar.setProgress((int) event.getPosition());
            currentPositionView.setText(formatTime(event.getPosition()));
        }
        return true;
    }

    boolean isMute= false;
    public void  invokeMute(){
    }
    int volume = -1;
    /**
     * Copies songs and moves the song matched to the app's playing item to the front. The rest are
     * shuffled with a nanoTime seed, so each call gives a new order. For example, [A,B,C,D]
     * playing C gives C first, then A, B and D in random order.
     */
    public void shuffle(){
        Song selector = null;
        List<Song> songs_ = new ArrayList<>();
        songs_.addAll(songs);
        if(app.getSongPlaying()!=null) {
            for (Song songListItem : songs_) {
                if (songListItem.getSongId() == app.getSongPlaying().getId()) {
                    selector = songListItem;
                    break;
                }
            }
        }
        // When nothing matched, selector stays null and this removal finds nothing to drop.
        songs_.remove(selector);
        Debug.log(new Exception(), new Gson().toJson(songs_));
        long seed = System.nanoTime();
        Collections.shuffle(songs_, new Random(seed));
        if(selector!=null) {
            songs_.add(0, selector);
        }
        // The joined ID string is only logged.
        String s = "";
        Debug.log(new Exception(), new Gson().toJson(songs_));
        for(Song song : songs_){
            s+=song.getSongId()+"-";
        }
        Debug.log(new Exception(), s);
        play(songs_);
    }
    /**
     * Flips the stored shuffle flag, then rebuilds the list either way; play puts the playing song
     * at index 0.
     */
    public void invokeShuffle(){
        app.setIsShuffle(!app.isShuffle());
        if(app.isShuffle()){
            Song selector = null;
            List<Song> songs_ = new ArrayList<>();
            songs_.addAll(songs);
            if(app.getSongPlaying()!=null) {
                for (Song songListItem : songs_) {
                    if (songListItem.getSongId() == app.getSongPlaying().getId()) {
                        selector = songListItem;
                        break;
                    }
                }
            }
            songs_.remove(selector);
            long seed = System.nanoTime();
            Collections.shuffle(songs_, new Random(seed));
            if(selector!=null) {
                songs_.add(0, selector);
            }
            String s = "";
            for(Song song : songs_){
                s+=song.getSongId()+"-";
            }
            Debug.log(new Exception(), s);
            play(songs_);
        }else{
            // Turning shuffle off restores the original order but moves the playing song to the
            // front; for example [A,B,C,D] playing C gives [C,A,B,D].
            Song selector = null;
            List<Song> songs_ = new ArrayList<>();
            songs_.addAll(songs);
            if(app.getSongPlaying()!=null) {
                for (Song songListItem : songs) {
                    if (songListItem.getSongId() == app.getSongPlaying().getId()) {
                        selector = songListItem;
                        break;
                    }
                }
            }
            songs_.remove(selector);
            Debug.log(new Exception(), new Gson().toJson(selector));
            if(selector!=null) {
                songs_.add(0, selector);
            }
            String s = "";
            for(Song song : songs_){
                Debug.log(new Exception(), new Gson().toJson(song));
                s+=song.getSongId()+"-";
            }
            Debug.log(new Exception(), s);
            play(songs_);
        }
        refreshShuffleButton();
    }

    /**
     * Sets selectedIndex to 0, rebuilds the items, stores them in the app, and hands them to the
     * manager with the current playlist ID. It does not start playback and always returns true.
     */
    public boolean play(List<Song> songs_) {
        selectedIndex  = 0;
        mMediaItems = new LinkedList<>();
        for (Song song : songs_) {
            MediaItem mi = new MediaItem(song);
            mMediaItems.add(mi);
        }
        app.setmMediaItems(mMediaItems);
        playlistManager.setParameters(mMediaItems, selectedIndex);
        playlistManager.setPlaylistId(playListID);
        return true;
    }
    public boolean isFirst(){
        return isFirst;
    }

    public void setIsFirst(boolean isFirst) {
        this.isFirst = isFirst;
    }
    public PlaylistManager getPlaylistManager(){
        return playlistManager;
    }

    public void setOnMediaChangeListner(OnMediaChangeListner onMediaChangeListner) {
        this.onMediaChangeListner = onMediaChangeListner;
    }

    /**
     * Fetched songs are saved in one transaction before the result is passed on; each callback is
     * forwarded only when apiCallListner is set, and raw data is ignored.
     */
    protected void callApiLoadMore(int offset){
        app.callApiGetSong(offset, new ApiCallListner() {
            @Override
            public void onLoadFinishWithData(List<Song> songs) {
                SugarRecord.saveInTx(songs);
                if(apiCallListner!=null){
                    apiCallListner.onLoadFinishWithData(songs);
                }
            }

            @Override
            public void onLoadFinishWithoutData() {
                if(apiCallListner!=null){
                    apiCallListner.onLoadFinishWithoutData();
                }
            }

            @Override
            public void onLoadStart() {
                if(apiCallListner!=null){
                    apiCallListner.onLoadStart();
                }
            }

            @Override
            public void onErrorNoIntenet() {
                if(apiCallListner!=null){
                    apiCallListner.onErrorNoIntenet();
                }

            }

            @Override
            public void onError(String mes) {
                if(apiCallListner!=null){
                    apiCallListner.onError(mes);
                }
            }

            @Override
            public void onLoadFinishWithRawData(List<Response.Song> songs) {

            }
        });
    }

    /**
     * Calls stop only in the three active states; paused and stopped playback are left as they
     * are.
     */
    public void stopPlaying() {
        if(playlistManager.getCurrentMediaState() == EMPlaylistService.MediaState.PLAYING
                || playlistManager.getCurrentMediaState() == EMPlaylistService.MediaState.PREPARING
                || playlistManager.getCurrentMediaState()== EMPlaylistService.MediaState.RETRIEVING
                ){
            playlistManager.invokeStop();
        }

    }

    /**
     * Returns the first item whose songId matches, or null.
     */
    public MediaItem getMediaItem(Song song){
        MediaItem match = null;
        for(MediaItem mt :mMediaItems){
            if(mt.getSong().getSongId() == song.getSongId()){
                match = mt;
                break;
            }
        }
        return match;
    }

    /**
     * Returns null when the position is at or past the end, or when the list is null; the ID
     * string is only built.
     */
    public MediaItem getMediaItem(int position){
        String s = "";
        for(MediaItem song : mMediaItems){
            s+= song.getSong().getSongId()+"-";
        }

        return mMediaItems!=null && mMediaItems.size()>position ? mMediaItems.get(position) : null;


    }


    /**
     * Action names are matched case-insensitively.
     */
    private BroadcastReceiver songUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(SONG_LOVE_CHANGED)
                ||intent.getAction().equalsIgnoreCase(SONG_LOVE_CHANGED_FROM_LIKE) ) {

                Debug.log(new Exception());
                // Love actions redraw the icon only when the ID matches the song marked playing,
                // and the flag is read from that in-memory Song, not from the extra.
                long songId = intent.getExtras().getLong("song_id");
                EMPlaylistManager.PlaylistItem song = app.getSongPlaying();
                if(song!=null && song.getId() == songId) {
                    if (((MediaItem) song).getSong().getLove()) {
                        btnLove.setImageResource(R.drawable.ic_love);
                    } else {
                        btnLove.setImageResource(R.drawable.ic_unlove);
                    }
                }
            }else if(intent.getAction().equalsIgnoreCase(SONG_ADDED)){
                Debug.log(new Exception());
                // SONG_ADDED redraws next and previous from the stored flags, without reading the
                // manager's size again.
                refreshNextBackButton();
            }
        }
    };


    /**
     * During a drag the time label follows the thumb; on release, the manager seeks to the last
     * dragged position. seekPosition is -1 between drags.
     */
    protected class SeekBarChanged implements SeekBar.OnSeekBarChangeListener {
        private int seekPosition = -1;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                seekPosition = progress;
                currentPositionView.setText(formatTime(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            userInteracting = true;
            // Starting from the current progress means a touch without any movement seeks to the
            // same place.
            seekPosition = seekBar.getProgress();
            playlistManager.invokeSeekStarted();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            userInteracting = false;
            playlistManager.invokeSeekEnded(seekPosition);
            seekPosition = -1;
        }
    };
    /**
     * Action names for LocalBroadcastManager intents; EXTRA_INDEX is the intent key read in the
     * constructor.
     */
    public static final String SONG_LOVE_CHANGED = "SONG_LOVE_CHANGED";
    public static final String SONG_ADDED = "SONG_ADDED";
    public static final String ON_CLICK_FLASH = "ON_CLICK_FLASH";
    public static final String SONG_LOVE_CHANGED_FROM_LIKE = "SONG_LOVE_CHANGED_FROM_LIKE";
    private static final String TAG  ="PlayerHelper";
    public static final String EXTRA_INDEX ="EXTRA_INDEX";

}
