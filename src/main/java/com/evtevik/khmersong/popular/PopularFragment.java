/*
 * Shows the locally stored songs in a recycler view and links each row to the player helper shared
 * with MainActivity, so tapping a row plays that song and playback callbacks redraw the matching
 * row. loadData reads songs and loved flags from the database on a worker thread, then loadFinish
 * fills the adapter on the main thread and re-selects the playing row if this list owns the active
 * playlist. Scrolling to the end asks the app API for more songs; the results are appended to
 * mSongs and to the player's existing playlist, while the refresh menu re-fetches and reloads from
 * the database. mPlayListID is compared with the playlist manager's id throughout, so state
 * changes that belong to another playlist leave this list alone. Broadcast receivers registered in
 * onAttach and removed in onDetach keep loved flags, the list and the flash scroll in step with
 * other screens.
 */
package com.evtevik.khmersong.popular;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import com.devbrackets.android.exomedia.manager.EMPlaylistManager;
import com.devbrackets.android.exomedia.service.EMPlaylistService;
import com.google.gson.Gson;
import com.orm.SugarRecord;
import com.evtevik.khmersong.MainActivity;
import com.evtevik.khmersong.MainSwapFragment;
import com.evtevik.khmersong.R;
import com.evtevik.khmersong.app.BaseFragment;
import com.evtevik.khmersong.app.MyApp;
import com.evtevik.khmersong.app.OnLoadMoreListener;
import com.evtevik.khmersong.db.Singer;
import com.evtevik.khmersong.db.Song;
import com.evtevik.khmersong.db.SongLove;
import com.evtevik.khmersong.downloader.DownloadService;
import com.evtevik.khmersong.player.OnMediaChangeListner;
import com.evtevik.khmersong.player.PlayerHelper;
import com.evtevik.khmersong.playing.PlayingFragment;
import com.evtevik.khmersong.server.ApiCallListner;
import com.evtevik.khmersong.server.Response;
import com.evtevik.khmersong.server.Server;
import com.evtevik.khmersong.singer.SingerListDialogFragment;
import com.evtevik.khmersong.singer.SingerListDialogFragment_;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.rest.spring.annotations.RestService;

import evtevik.admob.AdMobHelper;
import evtevik.tool.Debug;
import evtevik.tool.DeviceUtils;
import evtevik.tool.Dialog;
import evtevik.tool.SharedPrefUtils;
import evtevik.tool.Utils;
import evtevik.widget.CustomRecyclerView;

@EFragment(R.layout.fragment_popular)
@OptionsMenu(R.menu.menu_main)
public class PopularFragment extends BaseFragment implements PopularAdapter.OnItemClickListner, OnMediaChangeListner {
    @App
    protected MyApp app;
    @ViewById
    protected CustomRecyclerView rv;
    @RestService
    protected Server server;
    @ViewById
    protected View layLoadMore;
    @ViewById
    protected ProgressBar pgb;
    @OptionsMenuItem
    protected MenuItem menuSearch;
    @ViewById
    protected View layEmpty;
    /**
     * mSongs is the list the adapter and the player both read by position, so index n in mSongs is
     * always row n and playlist item n.
     */
    protected PopularAdapter adapter;
    protected Animation animin;
    protected Animation animout;
    protected LinearLayoutManager mLayoutManager;
    protected MarginDecoration marginDecoration;
    protected MainSwapFragment mainSwapFragment;
    Handler handler = new Handler();
    protected PlayerHelper playerHelper;
    /**
     * Zero means not yet set; onResume and loadData fill it from the app, and every playback check
     * compares it with the playlist manager's id.
     */
    protected int mPlayListID;
    protected int acbHeight;
    protected List<Song> mSongs;

    /**
     * Passed to playerHelper.setIsFirst before a song starts. It is cleared after a play or a
     * selection, and set back to true when loadFinish restores the playing row.
     */
    protected boolean isFirst = true;
    /**
     * Row of the last tapped song, set by play even when the tap is ignored. PAUSED uses it to
     * redraw a row when the playing item cannot be found in the adapter.
     */
    protected int lastPosition = -1;
    /**
     * Size of mSongs just before a load-more append; it is the first inserted index reported to
     * the adapter.
     */
    protected int sizeBeforeLoadMore;

    /**
     * Both are captured in onPause and compared in onResume to tell whether playback changed while
     * the fragment was hidden.
     */
    EMPlaylistService.MediaState playingStateBeforPause;
    EMPlaylistManager.PlaylistItem currentItemBeforPause;

    /**
     * Must be called before the love menu item is used, because onClickLove calls mainSwapFragment
     * with no null check.
     */
    public void setMainSwapFragment(MainSwapFragment mainSwapFragment){
        this.mainSwapFragment = mainSwapFragment;
    }

    @AfterViews
    protected void init(){
        // Tints the indeterminate spinner with the app colour using SRC_IN, so only the spinner's
        // own pixels are recoloured.
        pgb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(app, R.color.app_mango), android.graphics.PorterDuff.Mode.SRC_IN);
        setHasOptionsMenu(true);

        animin = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_load_more_bar);
        animout = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_load_more_bar);

        // The host activity must be MainActivity; the player helper is owned by it and shared with
        // the other list screens.
        playerHelper = ((MainActivity)getActivity()).getPlayerHelper();

        // Toolbar height, used as the scroll offset whenever the toolbar is shown or hidden over
        // the list.
        acbHeight = Utils.getToolbarHeight(getActivity());
        rv.setHasFixedSize(true);
        rv.addItemDecoration(marginDecoration = new MarginDecoration(getActivity()));
        mLayoutManager = new LinearLayoutManager(getActivity());
        rv.setLayoutManager(mLayoutManager);
        // The adapter gets the same layout manager and recycler view that this fragment scrolls,
        // plus the shared player helper for drawing play state.
        adapter = new PopularAdapter(getActivity(), this, (LinearLayoutManager) rv.getLayoutManager(), rv, playerHelper);
        adapter.setOnLoadMoreListener(onLoadMoreListener);
        rv.setAdapter(adapter);
        // Runs the slide-out animation once at start; later loads switch the bar with animin and
        // animout.
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_load_more_bar0);
        layLoadMore.startAnimation(anim);
        // No load starts while the activity reports isLoading.
        if(!((MainActivity)getActivity()).isLoading) {
            loadData();
        }
    }

    /**
     * ACB_HIDE puts row 0 acbHeight pixels above the list's top edge; with a 56 px toolbar the
     * first row begins at -56. ACB_SHOW puts it back at offset 0.
     */
    public void notify(String action){
        if(action.equalsIgnoreCase("com.evtevik.action.ACB_HIDE")){
            mLayoutManager.scrollToPositionWithOffset(0, -acbHeight);
        } else if(action.equalsIgnoreCase("com.evtevik.action.ACB_SHOW")){
            mLayoutManager.scrollToPositionWithOffset(0, 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Captures the playback state and current item so onResume can tell whether they changed
        // in the meantime.
        playingStateBeforPause = playerHelper.getPlaylistManager().getCurrentMediaState();
        currentItemBeforPause = app.getSongPlaying();
    }

    protected int getPlayListId(){
        return app.getPlayListId();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(playingStateBeforPause != playerHelper.getPlaylistManager().getCurrentMediaState() && currentItemBeforPause != null){
            // the state of the playlist manager has been changed since we last accessed.
            // let's update the view
            adapter.notifyItemChanged(currentItemBeforPause.getId());
        }

        if(mPlayListID == 0) {
            // init play list ID
            mPlayListID = getPlayListId();
        }

        // when this playlist is still active, reconnect the player
        // with the UI elements such as imgFlash and the songs list.
        if((playerHelper.getPlaylistManager().getCurrentMediaState() == EMPlaylistService.MediaState.PLAYING
                || playerHelper.getPlaylistManager().getCurrentMediaState() == EMPlaylistService.MediaState.PREPARING
                || playerHelper.getPlaylistManager().getCurrentMediaState() == EMPlaylistService.MediaState.RETRIEVING)
                && playerHelper.getPlaylistManager().getPlayListId() == mPlayListID) {

            playerHelper.setOnMediaChangeListner(this);
            adapter.notifyDataSetChanged();
            // Keeps the current item so later STOPPED and PAUSED callbacks can find its row.
            playlistItem = playerHelper.getPlaylistManager().getCurrentItem();
            // Rebuilds the player's playlist from mSongs on the main thread under the same id.
            setupPlaylistManager();


            // refresh the player bottom controller
            playerHelper.refreshPlayerControlForResume();
        }
    }

    /**
     * Runs on a worker thread, even when a broadcast receiver calls it from the main thread. The
     * query joins song_love by url and adds an is_love column of 0 or 1 for each song.
     */
    @Background
    protected void loadData() {
        mPlayListID = getPlayListId();
        adapter.setPlayListID(mPlayListID);

        String qry = "select s.*,case when sl.id is null then 0 else 1 end[is_love] from song[s] left outer join song_love [sl] on s.url=sl.url";
        List<Song> songs = SugarRecord.findWithQuery(Song.class, qry);

        String query = "select * from song_love order by id desc";
        List<SongLove> songLoves = SugarRecord.findWithQuery(SongLove.class, query);

        Debug.log(new Exception(), new Gson().toJson(songs));



        // A second pass marks a song loved when any song_love row has the same song id, whatever
        // the url join gave. Three songs and two loved rows make six comparisons.
        for (Song mSong : songs) {
            for (SongLove songLove : songLoves) {
                if(mSong.getSongId() == songLove.getSongId()) {
                    mSong.setLove(true);
                }
            }
        }

        // Both methods are queued to the main thread in this order, so showList sees the mSongs
        // that loadFinish has just set.
        loadFinish(songs);
        showList();
    }

    @UiThread
    protected void showList() {
        // A null or empty list shows the empty view; INVISIBLE rather than GONE keeps each view's
        // space in the layout.
        if(mSongs == null || mSongs.size() == 0){
            layEmpty.setVisibility(View.VISIBLE);
            rv.setVisibility(View.INVISIBLE);
        } else {
            layEmpty.setVisibility(View.INVISIBLE);
            rv.setVisibility(View.VISIBLE);
        }
    }

    @UiThread
    protected void setupPlaylistManager(){
        // reload new playlist
        playerHelper.setupPlaylistManager(mPlayListID, mSongs);
    }

    /**
     * Extends the player's playlist for mPlayListID with just the newly fetched songs instead of
     * rebuilding it from mSongs.
     */
    protected void addSongToOldPlayList(List<Song> newsSongs){
        playerHelper.addSongToOldPlayList(mPlayListID, newsSongs);
    }

    @UiThread
    protected void loadFinish(List<Song> songs) {

        // Replaces the whole list; the margin decoration is given the new row count at the same
        // time.
        mSongs = songs;
        adapter.setArticles(songs);
        marginDecoration.setCount(songs.size());
        adapter.notifyDataSetChanged();

        // With the toolbar hidden, the list is scrolled up by its height so the rows line up with
        // the hidden toolbar.
        if(!((MainActivity)getActivity()).isAcbShowing()){
            rv.smoothScrollBy(0, acbHeight);
        }

        // the screen has been refresh and the list has been created
        // if there some song on the list has been click then
        // scroll to that song.
        if(playerHelper.getMediaState() == EMPlaylistService.MediaState.PLAYING
                && playerHelper.getPlaylistManager().getPlayListId() == mPlayListID){
            // The local lastPosition shadows the field of the same name. onItemClick_ selects the
            // row in the player without starting playback, and isFirst is then set back to true.
            EMPlaylistManager.PlaylistItem playlistItem = app.getSongPlaying();
            if(playlistItem != null) {
                int lastPosition = adapter.getIndexById((int) playlistItem.getId());
                if (lastPosition != -1) {
                    onItemClick_(lastPosition);
                    isFirst = true;

                    // Scrolls to the row above the playing one so it shows with one row of
                    // context. Playing row 5 scrolls to 4; rows 0 and 1 do not scroll, because 1 -
                    // 1 = 0 fails the test.
                    if (lastPosition - 1 > 0) {
                        rv.scrollToPosition(lastPosition - 1);
                    }
                }
            }
        }
    }

    @UiThread
    protected void loadFinish_(List<Song> songs) {

        // songs here is mSongs with the new rows already appended. With 20 old rows and 10
        // fetched, the range insert below reports 10 rows from index 20.
        adapter.setArticles(songs);

        // The new songs are reported as inserted from the list size before they were added.
        adapter.notifyItemRangeInserted(sizeBeforeLoadMore, songs.size() - sizeBeforeLoadMore);

        if(getActivity() != null && !((MainActivity)getActivity()).isAcbShowing()){
            // The toolbar-height scroll is posted with a 500 ms delay instead of running at once,
            // and only while an activity is attached.
            rv.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rv.smoothScrollBy(0, acbHeight);
                }
            }, 500);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MainActivity activity = (MainActivity) getActivity();

        // Feeds this list's scroll events to the activity's shared scroll listener.
        rv.addOnScrollListener(activity.getMyScrollListener());
    }

    @Override
    public void onItemClick(int postion, View v) {
        // A tap while the list is relaid out after new data has no position and is dropped.
        if(postion == RecyclerView.NO_POSITION) {
            return;
        }
        // Both buttons need a connection. The love toggle also needs AdMobHelper.isUserCanPlay,
        // while the ad flag is updated on every love tap either way.
        if(DeviceUtils.isOnline(getActivity())) {
            if(v.getId() == R.id.btn){
                play(postion);
            } else if(v.getId() == R.id.imgLove){
                if(AdMobHelper.isUserCanPlay(app)) {
                    onClickLoveOnList(mSongs.get(postion), postion);
                }

                AdMobHelper.updateAdsFlagAndShowMessage(getActivity());
            }
        } else {
            Dialog.showToast(app, getString(R.string.please_connect_internet_first));
        }
    }

    /**
     * Clears the isFirstStart flag on the first song the user starts, and leaves it alone
     * afterwards.
     */
    protected void afterClickBeforPlaySong(){
        if(SharedPrefUtils.getBoolean(app, "isFirstStart")){
            SharedPrefUtils.setBoolean(app, "isFirstStart", false);
        }
    }

    protected void play(final int position){
        // Recorded before the guard below, so a tap on the song that is already playing still
        // moves lastPosition.
        lastPosition = position;

        // Returns early when the same song id from this playlist is already playing, retrieving or
        // preparing; the ad flag is then not updated.
        if(app.getSongPlaying() != null
                && app.getSongPlaying().getId() == mSongs.get(position).getSongId()
                && playerHelper.getPlaylistManager().getPlayListId() == mPlayListID
                && (playerHelper.getPlaylistManager().getCurrentMediaState() == EMPlaylistService.MediaState.PLAYING
                || playerHelper.getPlaylistManager().getCurrentMediaState() == EMPlaylistService.MediaState.RETRIEVING
                || playerHelper.getPlaylistManager().getCurrentMediaState() == EMPlaylistService.MediaState.PREPARING)){
            // Dont need to replay exactly what current playing.
            return;
        }

        // Stops current playback before the ad-limit check, so a blocked tap still stops the song
        // that was playing.
        playerHelper.stopPlaying();

        // check user can play
        if(AdMobHelper.isUserCanPlay(app)){
            afterClickBeforPlaySong();

            if(this instanceof PlayingFragment){
                ((PlayingFragment)this).setSearching(false);
            }

            ((MainActivity)getActivity()).showInterstitialAd();

            // Playback starts 500 ms after the interstitial request. The connection is checked
            // again inside because it can drop during the delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    playerHelper.setOnMediaChangeListner(PopularFragment.this);

                    if(!DeviceUtils.isOnline(getActivity())) {
                        Dialog.showToast(getActivity(), getString(R.string.please_connect_internet_first));
                    }
                    else {

                        Song s = mSongs.get(position);

                        Debug.log(new Exception(), s.getUnlove());

                        // The returned flag tells startPlaying whether a new playlist was just
                        // generated.
                        boolean generatedPlaylist = playerHelper.setupPlaylistManager(mPlayListID, mSongs);

                        playerHelper.setIsFirst(isFirst);
                        playerHelper.setPlayListID(mPlayListID);

                        // Records the tapped item as playing before startPlaying, so the state
                        // callbacks can find its row.
                        app.setSongPlaying(playerHelper.getMediaItem(position));

                        playerHelper.startPlaying(generatedPlaylist, position);
                        isFirst = false;

                        // When the previously selected row is a different row that is still in the
                        // list, it is redrawn so its playing icon is cleared.
                        Song lastItem = adapter.getLastItem();
                        if (lastItem != null) {
                            int lastPosition = adapter.getIndex(lastItem);
                            // reset the last playing item icon
                            if (lastPosition != position && lastPosition != -1) {
                                app.setSongPlaying(null);
                                adapter.notifyItemChanged(lastPosition);
                            }
                        }
                        adapter.setLastItem(mSongs.get(position));
                    }
                }
            }, 500);
        }

        // Runs whether or not the user was allowed to play.
        AdMobHelper.updateAdsFlagAndShowMessage(getActivity());
    }

    protected void download(Song song){
    }

    /**
     * Selects a row in the player without starting playback; loadFinish uses it to restore the
     * playing row after a reload.
     */
    public void onItemClick_(int postion){
        if(!DeviceUtils.isOnline(getActivity())) {
            Dialog.showToast(getActivity(), getString(R.string.please_connect_internet_first));
        } else {

            playerHelper.setupPlaylistManager(mPlayListID, mSongs);

            playerHelper.setIsFirst(isFirst);
            isFirst = false;

            // select index to play
            playerHelper.getPlaylistManager().setCurrentIndex(postion);
            // The helper's selectedIndex is kept equal to the manager's current index.
            playerHelper.selectedIndex = postion;

            Song lastItem = adapter.getLastItem();
            if(lastItem != null) {
                int lastPosition = adapter.getIndex(lastItem);
                // reset the last playing item icon
                if (lastPosition != postion && lastPosition != -1) {
                    app.setSongPlaying(null);
                    adapter.notifyItemChanged(lastPosition);
                }
            }
            adapter.setLastItem(mSongs.get(postion));
        }


    }

    /**
     * Last item seen while retrieving, preparing or playing, or restored in onResume and on a
     * flash click. STOPPED, PAUSED and ERROR use it to find the row to redraw.
     */
    EMPlaylistManager.PlaylistItem playlistItem;
    @Override
    public void onMediaStateChanged(EMPlaylistService.MediaState mediaState) {

        if(getActivity() == null)
            return;

        // Ignore callbacks that belong to another playlist.
        if(playerHelper.getPlaylistManager().getPlayListId() != mPlayListID){
            return;
        }

        // Defaults used only by the final log line when no item is found.
        int pos = -1;
        long id = 0;

        Debug.log(new Exception(), mediaState);
        switch (mediaState){
            // Clears the app's playing song, redraws its row and stops the flash animation.
            case STOPPED:
                if(playlistItem != null){
                     pos = adapter.getIndexById((int)playlistItem.getId());
                     id = playlistItem.getId();
                    app.setSongPlaying(null);
                    adapter.notifyItemChanged(pos);

                }
                ((MainActivity)getActivity()).removeShakeImgFlash();
                break;
            case RETRIEVING:
            case PREPARING:
                playlistItem = app.getSongPlaying();
                if(playlistItem != null){
                    pos = adapter.getIndexById((int)playlistItem.getId());
                    id = playlistItem.getId();
                    adapter.notifyItemChanged(pos);
                }

                break;
            case PLAYING:
                playlistItem = app.getSongPlaying();
                if(playlistItem != null){
                    pos = adapter.getIndexById((int)playlistItem.getId());
                    id = playlistItem.getId();
                    adapter.notifyItemChanged(pos);

                    // The flash image shakes while the playing row is off screen and stops once
                    // the row is visible.
                    if(!isPositionVisible(pos)){
                        ((MainActivity)getActivity()).shakeImgFlash();
                    } else {
                        // dismiss imgFlash animation
                        ((MainActivity)getActivity()).removeShakeImgFlash();
                    }

                    app.analyticTrackEventBasic("Listen", "Song", playlistItem.getTitle());
                    app.analyticTrackEventBasic("Listen", "Singer", playlistItem.getArtist());
                }
                break;
            case PAUSED:
                if(playlistItem != null){
                    pos = adapter.getIndexById((int)playlistItem.getId());
                    id = playlistItem.getId();

                    Debug.log(new Exception(), lastPosition);
                    // getIndexById gives -1 when the item is not in this list; the last tapped row
                    // is then redrawn, but only if it is on screen.
                    if(pos == -1){
                        if(isPositionVisible(lastPosition)){
                            adapter.notifyItemChanged(lastPosition);
                        }
                    } else {
                        adapter.notifyItemChanged(pos);
                    }
                } else {

                    Debug.log(new Exception(), lastPosition);
                    if(pos == -1){
                        if(isPositionVisible(lastPosition)){
                            adapter.notifyItemChanged(lastPosition);
                            Debug.log(new Exception());
                        }
                    } else {
                        adapter.notifyItemChanged(pos);
                    }
                }

                ((MainActivity)getActivity()).removeShakeImgFlash();
                break;
            case ERROR:
                if(playlistItem != null){
                    pos = adapter.getIndexById((int)playlistItem.getId());
                    id = playlistItem.getId();
                    app.setSongPlaying(null);
                    adapter.notifyItemChanged(pos);
                }

                ((MainActivity)getActivity()).removeShakeImgFlash();
                break;
        }

        // Runs after every state change that belongs to this playlist.
        refreshMenuRefresh();

        Debug.log(new Exception(), playerHelper.getPlaylistManager().getPlayListId() + "   " + mediaState + "   " + pos + "   " + id);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // Each time the menu becomes visible, the helper's API listener is pointed at this
        // fragment's load-more listener and the screen view is tracked, posted to run after the
        // current message.
        if(menuVisible){
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    playerHelper.setApiCallListner(apiCallListner);
                    app.analyticTrackScreenName("01H", "Home", "screen");
                }
            });

        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        refreshMenuRefresh();
    }

    protected void refreshMenuRefresh() {
        Debug.log(new Exception());
        // Holds for this playlist while it is playing or preparing.
        if(playerHelper.getPlaylistManager().getPlayListId() == mPlayListID &&
                (playerHelper.getPlaylistManager().getCurrentMediaState() == EMPlaylistService.MediaState.PLAYING
                || playerHelper.getPlaylistManager().getCurrentMediaState() == EMPlaylistService.MediaState.PREPARING)) {
            Debug.log(new Exception());
        }

        // The search item is made visible on every call, posted through layEmpty's message queue.
        layEmpty.post(new Runnable() {
            @Override
            public void run() {
                menuSearch.setVisible(true);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Receivers are registered on attach and removed in onDetach, so they are active for as
        // long as the fragment is attached.
        registerBroadcast();
    }

    public void registerBroadcast(){
        // One local receiver serves four actions and tells them apart by action in onReceive.
        // DBUPDATE is a global broadcast registered on the activity, so it must be removed from
        // that same activity.
        LocalBroadcastManager.getInstance(app).registerReceiver(songUpdatedReceiver, new IntentFilter("ON_CLICK_FLASH"));
        LocalBroadcastManager.getInstance(app).registerReceiver(songUpdatedReceiver, new IntentFilter("SONG_LOVE_CHANGED"));
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("com.evtevik.kods.DBUPDATE"));
        LocalBroadcastManager.getInstance(app).registerReceiver(songUpdatedReceiver, new IntentFilter("SONG_LOVE_CHANGED_FROM_LIKE"));
        LocalBroadcastManager.getInstance(app).registerReceiver(songUpdatedReceiver, new IntentFilter("DOWNLOAD_SONG_COMPLETED"));
    }

    public void unregisterBroadcast(){
        getActivity().unregisterReceiver(broadcastReceiver);
        // A single unregister call removes songUpdatedReceiver from all four of its filters.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(songUpdatedReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        unregisterBroadcast();
    }

    private BroadcastReceiver songUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The song id is narrowed to int for the lookup, and a song that is not in this list
            // is ignored.
            if(intent.getAction().equalsIgnoreCase("SONG_LOVE_CHANGED_FROM_LIKE")){
                long songId = intent.getExtras().getLong("song_id");
                boolean songLove = intent.getExtras().getBoolean("song_love");

                int position = adapter.getIndexById((int)songId);
                if(position != -1) {
                    mSongs.get(position).setLove(songLove);
                    adapter.notifyItemChanged(position);
                }

            } else if (intent.getAction().equalsIgnoreCase("ON_CLICK_FLASH")) {
                playlistItem = app.getSongPlaying();

                if(playlistItem != null) {

                    // only when this playlist is the one playing
                    if(playerHelper.getPlaylistManager().getPlayListId() == mPlayListID
                            && playerHelper.getPlaylistManager().getCurrentMediaState() == EMPlaylistService.MediaState.PLAYING) {

                        // Scrolls to the playing row only while this playlist is the one actually
                        // playing.
                        int pos = adapter.getIndexById((int) playlistItem.getId());
                        scrollIfItemOutScreen(pos);
                    }
                }
            }

           // Also reached for SONG_LOVE_CHANGED broadcasts sent by onClickLoveOnList in this same
           // fragment. An unknown id reloads the whole list unless the activity is loading, and
           // the download service is started every time.
           if(intent.getAction().equalsIgnoreCase("SONG_LOVE_CHANGED")){
               long songId = intent.getExtras().getLong("song_id");
               boolean songLove = intent.getExtras().getBoolean("song_love");

               int position = adapter.getIndexById((int)songId);

               Debug.log(new Exception(), position);

               if(position != -1) {
                   mSongs.get(position).setLove(songLove);
                   adapter.notifyItemChanged(position);
               } else {
                   if(!((MainActivity)getActivity()).isLoading){
                       loadData();
                   }
               }

               DownloadService.downloadSong(getActivity());
           }
        }
    };

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any database update reloads the full list.
            if(intent.getAction().equalsIgnoreCase("com.evtevik.kods.DBUPDATE")){
                Debug.log(new Exception());
                loadData();

                Debug.log(new Exception(), "ACTION_DB_UPDATE");
            }
        }
    };

    @UiThread
    protected void showLoadMoreBar(){
        // Skipped when no activity is attached, so a late callback does not animate a detached
        // view.
        if(getActivity() != null) {
            layLoadMore.startAnimation(animin);
        }
    }

    @UiThread
    protected void hideLoadMoreBar(){
        if(getActivity() != null) {
            layLoadMore.startAnimation(animout);
        }
    }

    /**
     * Expects loadData to have set mSongs already. The adapter's loading flag is reset first, the
     * old size is captured before the append, and then the same new songs are added to the
     * player's playlist.
     */
    protected void loadMoreFinish(List<Song> songs){
        hideLoadMoreBar();

        adapter.setLoaded();
        sizeBeforeLoadMore = mSongs.size();
        mSongs.addAll(songs);
        loadFinish_(mSongs);

        addSongToOldPlayList(songs);
        playerHelper.refreshPlayerControl();
    }

    @UiThread
    protected void loadMoreFinishOnUiThread(List<Song> songs){
        loadMoreFinish(songs);
    }

    @UiThread
    protected void loadFinishNoData(){

        // Hides the bar and ends the adapter's loading state without changing mSongs.
        hideLoadMoreBar();
        Debug.log(new Exception());
        adapter.setLoaded();
        adapter.notifyDataSetChanged();

        showList();
    }


    OnLoadMoreListener onLoadMoreListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            // The offset is one past the last visible row: with rows 0 to 19 visible, 20 songs are
            // skipped.
            callApiLoadMore(mLayoutManager.findLastVisibleItemPosition() + 1);
        }
    };

    protected void callApiLoadMore(int offset){
        app.callApiGetSong(offset, apiCallListner);
    }

    ApiCallListner apiCallListner = new ApiCallListner(){

        @Override
        public void onLoadFinishWithRawData(List<Response.Song> songs) {

        }

        @Override
        public void onLoadFinishWithData(List<Song> songs) {
            loadMoreFinishOnUiThread(songs);


            // A page shorter than MyApp.songNumberPerLoad, or none, marks the end of the data:
            // with 20 per page, 12 songs stop further loads and 20 keep them on.
            if (songs == null || (songs != null && songs.size() < MyApp.songNumberPerLoad)) {
                adapter.setIsNoDataToLoad(true);
            } else {
                adapter.setIsNoDataToLoad(false);
            }
        }

        @Override
        public void onLoadFinishWithoutData() {
            loadFinishNoData();
        }

        @Override
        public void onLoadStart() {
            showLoadMoreBar();
        }

        @Override
        public void onErrorNoIntenet() {

            if(getActivity() == null){
                return;
            }

            Dialog.showToast(getActivity(), getString(R.string.please_connect_internet_first));
            hideLoadMoreBar();
        }

        // Errors end the load the same way as an empty result, with no message.
        @Override
        public void onError(String mes) {
            loadFinishNoData();
        }
    };

    @UiThread
    protected void onLoadError(String message){
        if(getActivity() != null) {
            Dialog.showToast(getActivity(), message);
        }
    }

    @OptionsItem(R.id.menuLove)
    protected void onClickLove(){

        mainSwapFragment.showLove();
    }

    @OptionsItem(R.id.menuSinger)
    protected void onClickSigner(){
        showSingerDialog();
    }

    @OptionsItem(R.id.menuSearch)
    protected void onClickSearch(){

        if(getActivity() != null) {
            ((MainActivity) getActivity()).showSearchBox();
        }

    }

    @OptionsItem(R.id.menuRefresh)
    protected void onClickRefresh()
    {
        // refresh only when this playlist is not playing or preparing
        if(playerHelper.getPlaylistManager().getPlayListId() != mPlayListID ||
                (playerHelper.getPlaylistManager().getPlayListId() == mPlayListID
                && playerHelper.getPlaylistManager().getCurrentMediaState() != EMPlaylistService.MediaState.PLAYING
                && playerHelper.getPlaylistManager().getCurrentMediaState() != EMPlaylistService.MediaState.PREPARING)){
            app.setSongPlaying(null);
        } else {
            return;
        }

        callRereshApi();
    }

    @OptionsItem(R.id.menuComment)
    protected void onClickComment(){

        String email = "feedback@mail.example";
        String subject = "[ចំរៀង]\u200b សំនូមពរ បទចំរៀង";
        shareToGMail(new String[]{email}, subject, "");
    }

    /**
     * Sends plain text through ACTION_SEND. Among the activities that can handle it, the last one
     * whose package ends in .gm or whose class name contains gmail is set as the target; with
     * none, the intent is left open for the system to resolve.
     */
    public void shareToGMail(String[] email, String subject, String content) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, email);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
        List<ResolveInfo> matches = getActivity().getPackageManager().queryIntentActivities(emailIntent, 0);
        ResolveInfo best = null;
        for(final ResolveInfo info : matches)
            if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")) best = info;
        if (best != null)
            emailIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
        getActivity().startActivity(emailIntent);
    }

    /**
     * Progress is shown as a dialog; success dismisses it and reloads the list from the database.
     */
    protected void callRereshApi(){
        app.callApi(apiCallListnerRefresh);
    }

    ApiCallListner apiCallListnerRefresh = new ApiCallListner() {

        @Override
        public void onLoadFinishWithRawData(List<Response.Song> songs) {
        }

        @Override
        public void onLoadFinishWithData(List<Song> songs) {
            onFinishRefresh();

            // Same page-size rule as load-more: fewer than MyApp.songNumberPerLoad songs marks the
            // end of the data.
            if (songs == null || (songs != null && songs.size() < MyApp.songNumberPerLoad)) {
                adapter.setIsNoDataToLoad(true);
            } else {
                adapter.setIsNoDataToLoad(false);
            }
        }

        @Override
        public void onLoadFinishWithoutData() {
            dismissDialog();
        }

        @Override
        public void onLoadStart() {
            showLoadingDialog();
        }

        @Override
        public void onErrorNoIntenet() {
            onNoInternet();
        }

        @Override
        public void onError(String mes) {
            dismissDialog();
        }
    };

    @UiThread
    protected void showLoadingDialog(){
        Dialog.showProgressDialogLoading(getActivity());
    }

    @UiThread
    protected void dismissDialog(){
        Dialog.dismissProgressDialog();
    }

    @UiThread
    protected void onFinishRefresh(){
        Dialog.dismissProgressDialog();
        loadData();
    }

    public void  onNoInternet(){
        Dialog.dismissProgressDialog();
        Dialog.showToast(app, getString(R.string.please_connect_internet_first));
    }

    /**
     * Toggles the loved state in the database: an existing song_love row for the id is deleted,
     * otherwise the song's fields are copied into a new one. The SONG_LOVE_CHANGED broadcast then
     * reaches every registered list, this one included.
     */
    public void onClickLoveOnList(Song song, int position){
        Debug.log(new Exception(), position + "  " + song.getSongId() + "  " + song.getTitle());

        List<SongLove> songLoves = SugarRecord.findWithQuery(SongLove.class, "select * from song_love where song_id='" + song.getSongId() + "'");
        if(songLoves != null && songLoves.size() > 0){
            // unlove song
            SugarRecord.executeQuery("delete from song_love where song_id='" + song.getSongId() + "'");
            song.setLove(false);
        } else {
            // love song
            SongLove songLove = new SongLove();
            songLove.setSignerName(song.getSignerName());
            songLove.setSingerPhoto(song.getSingerPhoto());
            songLove.setTitle(song.getTitle());
            songLove.setCover(song.getCover());
            songLove.setUrl(song.getUrl());
            songLove.setSongId(song.getSongId());
            SugarRecord.save(songLove);
            song.setLove(true);
            // Adding a loved song is tracked under the Download event category.
            app.analyticTrackEventBasic("Download", "Song", songLove.getTitle());
            app.analyticTrackEventBasic("Download", "Singer", songLove.getSignerName());
        }

        Intent intent = new Intent("SONG_LOVE_CHANGED");
        intent.putExtra("song_id", song.getSongId());
        intent.putExtra("song_love", song.getLove());
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);

        adapter.notifyItemChanged(position);
    }

    /**
     * A row at the last visible index also counts as off screen, since it may be cut off. With
     * rows 3 to 10 visible, 10 and 12 scroll but 5 does not; every row still flashes.
     */
    protected void scrollIfItemOutScreen(int currentPosition){
        int lastVisiblePosition = mLayoutManager.findLastVisibleItemPosition();
        if(currentPosition >= lastVisiblePosition || currentPosition < mLayoutManager.findFirstVisibleItemPosition()) {
            if(((MainActivity)getActivity()).isAcbShowing()){
                // With the toolbar showing, the row is placed acbHeight below the top so it is not
                // hidden under the toolbar.
                mLayoutManager.scrollToPositionWithOffset(currentPosition, acbHeight);
            } else {
                mLayoutManager.scrollToPositionWithOffset(currentPosition, 0);
            }

            // Counts each scroll that the flash caused in shared preferences.
            int flashCount = SharedPrefUtils.getInt(getActivity(), "showFlashAnimationCount");
            SharedPrefUtils.setInt(getActivity(), "showFlashAnimationCount", flashCount+1);
        }

        adapter.animateFlashItem(currentPosition);
    }

    /**
     * Both ends are inclusive: with rows 3 to 10 visible, 3 and 10 are visible and 11 is not.
     */
    protected boolean isPositionVisible(int position){
        int lastVisiblePosition = mLayoutManager.findLastVisibleItemPosition();
        return position <= lastVisiblePosition && position >= mLayoutManager.findFirstVisibleItemPosition();
    }

    SingerListDialogFragment.SingerListDialogListner singerListDialogListner = new SingerListDialogFragment.SingerListDialogListner() {
        @Override
        public void onSingerSeleted(Singer singer) {
            ((MainActivity)getActivity()).showSongBySinger(singer);
        }
    };

    public void showSingerDialog(){
        // SingerListDialogFragment_ is the generated subclass, so its injected fields are set. It
        // is shown from the child fragment manager under a fixed tag.
        final SingerListDialogFragment dialog = new SingerListDialogFragment_();
        dialog.setSingerListDialogListner(singerListDialogListner);
        dialog.show(getChildFragmentManager(), "SingerListDialogFragment");
    }

}
