/*
 * Shows the songs stored in the song_love table as a list, plays them through the activity's
 * shared PlayerHelper under one fixed playlist id, and toggles each song's love flag. loadData
 * reads the table on a background thread and marks each song's love flag. It then hands the list
 * to loadFinish on the UI thread and switches between the list and the empty view. mSongs is
 * shared by the adapter, the player setup calls and the click handlers, and onMediaStateChanged
 * reacts only while the player's playlist id equals mPlayListID. Receivers registered in onAttach
 * reload or patch the list when love state or the database changes, and afterViews must run before
 * loading or clicks because it builds the adapter, layout manager and player reference they all
 * use.
 */
package com.evtevik.khmersong.popular;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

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
import com.evtevik.khmersong.db.Song;
import com.evtevik.khmersong.db.SongLove;
import com.evtevik.khmersong.downloader.DownloadService;
import com.evtevik.khmersong.player.OnMediaChangeListner;
import com.evtevik.khmersong.player.PlayerHelper;
import com.evtevik.khmersong.server.ApiCallListner;
import com.evtevik.khmersong.server.Response;
import com.evtevik.khmersong.server.Server;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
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

@OptionsMenu(R.menu.menu_love)
@EFragment(R.layout.fragment_like)
public class LikedFragment extends BaseFragment implements LikedAdapter.OnItemClickListner, OnMediaChangeListner {

    /**
     * Identifies this list's playlist inside the shared player; comparing it with getPlayListId
     * decides whether player events, resume state and flash clicks belong to this screen.
     */
    public static final int PLAYLIST_ID = 2202;
    /**
     * Cancels the notification with id 1 through the system NotificationManager; setMenuVisibility
     * calls it each time the page becomes visible.
     */
    public static void cancelNotification(Context ctx) {
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(1);
    }
    @App
    protected MyApp app;
    @ViewById
    protected CustomRecyclerView rv;
    /**
     * Kept separately from rv so notify, scrollIfItemOutScreen and isPositionVisible can use
     * scroll offsets and visible-range queries.
     */
    protected LinearLayoutManager mLayoutManager;
    protected LikedAdapter adapter;
    @ViewById
    protected View layLoadMore;
    @RestService
    protected Server server;
    @ViewById
    View layEmpty;
    protected Animation animin;
    protected Animation animout;
    protected MainSwapFragment mainSwapFragment;
    /**
     * Pixel height returned by Utils.getToolbarHeight, used as the scroll offset in notify,
     * loadFinish, loadFinish_ and scrollIfItemOutScreen.
     */
    private int acbHeight;

    private MarginDecoration marginDecoration;
    private PlayerHelper playerHelper;
    /**
     * The same list object that loadFinish gives to the adapter, so adapter positions index
     * straight into it; loadMoreFinish appends to it in place.
     */
    private List<Song> mSongs;
    /**
     * Snapshot of the player state and playing item taken in onPause, compared in onResume to
     * decide whether a row needs redrawing.
     */
    EMPlaylistService.MediaState playingStateBeforPause;
    EMPlaylistManager.PlaylistItem currentItemBeforPause;
    Handler handler = new Handler();
    /**
     * Last item seen as playing; RETRIEVING, PREPARING, PLAYING and a flash click update it, and
     * STOPPED, PAUSED and ERROR use it to find the row to redraw.
     */
    EMPlaylistManager.PlaylistItem playlistItem;
    private int mPlayListID;
    /**
     * Passed to playerHelper.setIsFirst before a song starts and then cleared; loadFinish sets it
     * back to true after re-selecting the playing row.
     */
    boolean isFirst = true;
    /**
     * Position last given to play; when the playing item's id cannot be found in the adapter,
     * PAUSED and ERROR redraw this row instead.
     */
    int lastPosition = -1;

    public void setMainSwapFragment(MainSwapFragment mainSwapFragment) {
        this.mainSwapFragment = mainSwapFragment;
    }

    /**
     * Closing goes through mainSwapFragment, so setMainSwapFragment must have been called before
     * this menu item can be used.
     */
    @OptionsItem(R.id.menu_close)
    protected void onClickClose() {
        mainSwapFragment.closeLove();
    }

    /**
     * The adapter's load-more callback does nothing here, so the whole list comes from loadData
     * and reaching the end starts no further loading.
     */
    OnLoadMoreListener onLoadMoreListener = new OnLoadMoreListener() {

        @Override
        public void onLoadMore() {
        }
    };

    /**
     * Installed on the shared playerHelper in setMenuVisibility, so player-driven loads report to
     * this screen's load-more bar and list only while it is the visible page.
     */
    ApiCallListner apiCallListner = new ApiCallListner() {
        @Override
        public void onLoadFinishWithData(List<Song> songs) {
            loadMoreFinish(songs);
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
        public void onLoadFinishWithRawData(List<Response.Song> songs) {

        }

        // Checked because getString on a detached fragment throws, and the callback may arrive
        // after the user has left.
        @Override
        public void onErrorNoIntenet() {
            if (getActivity() != null) {
                Dialog.showToast(getActivity(), getString(R.string.please_connect_internet_first));
                hideLoadMoreBar();
            }
        }

        @Override
        public void onError(String mes) {
            loadFinishNoData();
        }

    };

    /**
     * Runs once the injected views exist; the animations, player reference, layout manager,
     * decoration and adapter are all created here before loadData, because loadFinish and the
     * click handlers rely on them; loading is skipped while MainActivity reports isLoading.
     */
    @AfterViews
    protected void afterViews() {
        Debug.log(new Exception());
        mPlayListID = PLAYLIST_ID;
        animin = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_in_load_more_bar);
        animout = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_out_load_more_bar);
        playerHelper = ((MainActivity) getActivity()).getPlayerHelper();
        acbHeight = Utils.getToolbarHeight(getActivity());
        rv.setHasFixedSize(true);
        rv.addItemDecoration(marginDecoration = new MarginDecoration(getActivity()));
        mLayoutManager = new LinearLayoutManager(getActivity());
        rv.setLayoutManager(mLayoutManager);
        adapter = new LikedAdapter(getActivity(), this, (LinearLayoutManager) rv.getLayoutManager(), rv, playerHelper);
        adapter.setOnLoadMoreListener(onLoadMoreListener);
        rv.setAdapter(adapter);
        // A separate slide-out animation is run on the load-more bar at setup, before any load
        // shows it.
        Animation anim = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_out_load_more_bar0);
        layLoadMore.startAnimation(anim);
        if (!((MainActivity) getActivity()).isLoading)
            loadData();
    }

    /**
     * Scrolls the list to the first row, shifted up by the toolbar height for the hide action or
     * flush for the show action; any other action is ignored. Example: with acbHeight 168,
     * ACB_HIDE puts row 0 at offset -168.
     */
    public void notify(String action) {
        if (action.equalsIgnoreCase("com.evtevik.action.ACB_HIDE")) {
            mLayoutManager.scrollToPositionWithOffset(0, -acbHeight);
        } else if (action.equalsIgnoreCase("com.evtevik.action.ACB_SHOW")) {
            mLayoutManager.scrollToPositionWithOffset(0, 0);
        }
    }

    /**
     * The shared playerHelper serves several pages, so when this page becomes visible it takes the
     * load listener back; the work is posted to run after the current message instead of during
     * the visibility change.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    playerHelper.setApiCallListner(apiCallListner);
                    cancelNotification(app);
                    app.analyticTrackScreenName("02F", "Favorite", "screen");
                    Debug.log(new Exception());
                }
            });
        }
    }

    /**
     * Records player state and the playing item for onResume, and turns off the adapter's download
     * listener while the page is not in front.
     */
    @Override
    public void onPause() {
        super.onPause();
        playingStateBeforPause = playerHelper.getPlaylistManager().getCurrentMediaState();
        currentItemBeforPause = app.getSongPlaying();
        adapter.setDisactivateDownloadListner();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws a row only when playback state changed while paused and an item was playing at
        // pause time.
        if (playingStateBeforPause != playerHelper.getPlaylistManager().getCurrentMediaState() && currentItemBeforPause != null) {
            adapter.notifyItemChanged(currentItemBeforPause.getId());
        }
        // Re-attaches as the media listener and rebuilds the playlist from mSongs only when the
        // player is busy (playing, preparing or retrieving) with this screen's playlist.
        if (((playerHelper.getPlaylistManager().getCurrentMediaState() == EMPlaylistService.MediaState.PLAYING || playerHelper.getPlaylistManager().getCurrentMediaState() == EMPlaylistService.MediaState.PREPARING || playerHelper.getPlaylistManager().getCurrentMediaState() == EMPlaylistService.MediaState.RETRIEVING) && playerHelper.getPlaylistManager().getPlayListId() == mPlayListID)) {
            playerHelper.setOnMediaChangeListner(this);
            adapter.notifyDataSetChanged();
            playlistItem = playerHelper.getPlaylistManager().getCurrentItem();
            setupPlaylistManager();
        }
        adapter.setActivateDownloadListner();
    }

    /**
     * Runs on a worker thread; ordering by id descending lists the most recently added likes
     * first, and a song whose unlove is 1 is shown as not loved.
     */
    @Background
    protected void loadData() {
        // Liked songs are read from the song_love table into Song records
        String qry = "select * from song_love order by id desc";
        List<Song> songs = SugarRecord.findWithQuery(Song.class, qry);
        Debug.log(new Exception(), new Gson().toJson(songs));
        for (Song mSong : songs) {
            if (mSong.getUnlove() == 1) {
                mSong.setLove(false);
            } else {
                mSong.setLove(true);
            }
        }
        loadFinish(songs);
        // loadFinish is queued first, and then the list or the empty view is chosen by whether any
        // row came back, so an empty table shows layEmpty.
        if (songs == null || songs.size() == 0) {
            showNotNet();
        } else {
            showList();
        }
    }

    /**
     * Both views are null-checked because this runs on the UI thread later and may arrive after
     * the views are gone.
     */
    @UiThread
    protected void showList() {
        if (layEmpty != null && rv != null) {
            layEmpty.setVisibility(View.INVISIBLE);
            rv.setVisibility(View.VISIBLE);
        }
    }

    @UiThread
    protected void showNotNet() {
        if (layEmpty != null) {
            layEmpty.setVisibility(View.VISIBLE);
            rv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rebuilds the player's playlist from the current mSongs under this screen's playlist id.
     */
    @UiThread
    protected void setupPlaylistManager() {
        playerHelper.setupPlaylistManager(mPlayListID, mSongs);
    }

    /**
     * Adds only the newly loaded songs to the player's existing playlist for this screen instead
     * of rebuilding it.
     */
    @UiThread
    protected void addSongToOldPlayList(List<Song> newsSongs) {
        playerHelper.addSongToOldPlayList(mPlayListID, newsSongs);
    }

    /**
     * Skipped when rv is gone. When the player is playing this playlist, it looks up the playing
     * item by id, re-selects that row through onItemClick_ and scrolls one row above it. Example:
     * a song at index 5 scrolls to 4, while at index 1 the check 0 > 0 fails and nothing scrolls.
     */
    @UiThread
    protected void loadFinish(List<Song> songs) {
        if (rv != null) {
            mSongs = songs;
            adapter.setArticles(songs);
            marginDecoration.setCount(songs.size());
            adapter.notifyDataSetChanged();
            // While MainActivity reports the toolbar hidden, the list is scrolled by the toolbar
            // height so its top lines up with the hidden toolbar.
            if (!((MainActivity) getActivity()).isAcbShowing()) {
                rv.smoothScrollBy(0, acbHeight);
            }
            if (playerHelper.getMediaState() == EMPlaylistService.MediaState.PLAYING) {
                if (playerHelper.getPlaylistManager().getPlayListId() == mPlayListID) {
                    EMPlaylistManager.PlaylistItem playlistItem = app.getSongPlaying();
                    if (playlistItem != null) {
                        int lastPosition = adapter.getIndexById((int) playlistItem.getId());
                        if (lastPosition != -1) {
                            onItemClick_(lastPosition);
                            isFirst = true;
                            if (lastPosition - 1 > 0) {
                                rv.scrollToPosition(lastPosition - 1);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same refresh as loadFinish without the rv check or re-selection of the playing row;
     * loadMoreFinish uses it after appending.
     */
    @UiThread
    protected void loadFinish_(List<Song> songs) {
        adapter.setArticles(songs);
        marginDecoration.setCount(songs.size());
        adapter.notifyDataSetChanged();
        if (!((MainActivity) getActivity()).isAcbShowing()) {
            rv.smoothScrollBy(0, acbHeight);
        }
    }

    /**
     * Attaches MainActivity's shared scroll listener, so scrolling this list drives the activity's
     * own scroll handling.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainActivity mainActivity = (MainActivity) getActivity();
        rv.addOnScrollListener(mainActivity.getMyScrollListener());
    }

    @Override
    public void onItemClick(int postion, View v) {
        // A tap while the list is relaid out after new data has no position and is dropped.
        if (postion == RecyclerView.NO_POSITION) {
            return;
        }
        // The tapped child view decides the action: the play button plays, and the heart toggles
        // the love flag of the song at that position.
        if (v.getId() == R.id.btn) {
            play(postion);
        } else if (v.getId() == R.id.imgLove) {
            onClickLoveOnList(mSongs.get(postion), postion);
        }
    }

    /**
     * Restarts playback unless the tapped song is already playing, preparing or retrieving in this
     * playlist. Example: no song playing, a different song, or the same song under another
     * playlist id all pass; tapping the song this list is already playing does nothing.
     */
    public void play(final int postion) {
        lastPosition = postion;
        if (app.getSongPlaying() == null || (app.getSongPlaying() != null && app.getSongPlaying().getId() != mSongs.get(postion).getSongId()) || (app.getSongPlaying() != null &&
                app.getSongPlaying().getId() == mSongs.get(postion).getSongId() && playerHelper.getPlaylistManager().getPlayListId() != PLAYLIST_ID) || (app.getSongPlaying() != null &&
                app.getSongPlaying().getId() == mSongs.get(postion).getSongId() && playerHelper.getPlaylistManager().getCurrentMediaState() != EMPlaylistService.MediaState.PLAYING
                && playerHelper.getPlaylistManager().getCurrentMediaState() != EMPlaylistService.MediaState.RETRIEVING
                && playerHelper.getPlaylistManager().getCurrentMediaState() != EMPlaylistService.MediaState.PREPARING)) {
            playerHelper.stopPlaying();
            // Playback goes ahead when offline, or when online and AdMobHelper allows it; online
            // without permission, the current song is still stopped but nothing new starts.
            if ((AdMobHelper.isUserCanPlay(app) && DeviceUtils.isOnline(getActivity())) || !DeviceUtils.isOnline(getActivity())) {
                ((MainActivity) getActivity()).showInterstitialAd();
                // Waits 500 ms after asking for the interstitial before starting; the runnable
                // reads mSongs at that time, so the position must still be valid then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playerHelper.setOnMediaChangeListner(LikedFragment.this);
                        // Offline, only songs whose isDownloaded is not 0 can play; others show
                        // the connect-first toast.
                        if (!DeviceUtils.isOnline(getActivity()) && mSongs.get(postion).getIsDownloaded() == 0) {
                            Dialog.showToast(getActivity(), getString(R.string.please_connect_internet_first));
                        } else {
                            Song s = mSongs.get(postion);
                            Debug.log(new Exception(), s.getUnlove());
                            playerHelper.getPlaylistManager().setPlaylistId(mPlayListID);
                            // The playlist is rebuilt from the whole of mSongs, and the returned
                            // flag is passed on to startPlaying with the chosen song.
                            boolean generatedPlaylist = playerHelper.setupPlaylistManager(mPlayListID, mSongs);
                            playerHelper.setIsFirst(isFirst);
                            playerHelper.setPlayListID(mPlayListID);
                            app.setSongPlaying(playerHelper.getMediaItem(mSongs.get(postion)));
                            playerHelper.startPlaying(generatedPlaylist, mSongs.get(postion));
                            isFirst = false;
                        }
                    }
                }, 500);
            }
           
        	// The ads flag is updated only when online, after the playback attempt has been
        	// scheduled.
        	if (DeviceUtils.isOnline(getActivity())){
        		  AdMobHelper.updateAdsFlagAndShowMessage(getActivity());
        	}
        }
    }
    
    protected void download(Song song) {
    }

    /**
     * Selects a position in the player's playlist without starting playback, and only when online.
     * If a different row was marked as the last item, it clears the playing song and redraws that
     * row before marking this one.
     */
    public void onItemClick_(int postion) {
        if (DeviceUtils.isOnline(getActivity())) {
            playerHelper.setupPlaylistManager(mPlayListID, mSongs);
            playerHelper.setIsFirst(isFirst);
            isFirst = false;
            playerHelper.getPlaylistManager().setCurrentIndex(postion);
            playerHelper.selectedIndex = postion;
            Song lastItem = adapter.getLastItem();
            if (lastItem != null) {
                int lastPosition = adapter.getIndex(lastItem);
                if (lastPosition != postion && lastPosition != -1) {
                    app.setSongPlaying(null);
                    adapter.notifyItemChanged(lastPosition);
                }
            }
            adapter.setLastItem(mSongs.get(postion));
        } else {
            Dialog.showToast(getActivity(), getString(R.string.please_connect_internet_first));
        }
    }

    /**
     * Returns early when detached or when the player belongs to another screen's playlist;
     * otherwise each state redraws the row of the matching item, found by id through the adapter.
     */
    @Override
    public void onMediaStateChanged(EMPlaylistService.MediaState mediaState) {
        if (getActivity() == null) {
            return;
        }
        if (playerHelper.getPlaylistManager().getPlayListId() != mPlayListID) {
            return;
        }
        int pos = -1;
        long id = 0;
        switch (mediaState) {
            // On stop the playing song is cleared before the row redraws, so the row draws as
            // idle; the activity's flash animation is removed.
            case STOPPED:
                if (playlistItem != null) {
                    pos = adapter.getIndexById(((int) playlistItem.getId()));
                    id = playlistItem.getId();
                    app.setSongPlaying(null);
                    adapter.notifyItemChanged(pos);
                }
                ((MainActivity) getActivity()).removeShakeImgFlash();
                break;
            // Both loading states take the current song from the app and redraw its row to show
            // that it is loading.
            case RETRIEVING:
            case PREPARING:
                playlistItem = app.getSongPlaying();
                if (playlistItem != null) {
                    pos = adapter.getIndexById(((int) playlistItem.getId()));
                    id = playlistItem.getId();
                    adapter.notifyItemChanged(pos);
                }
                break;
            case PLAYING:
                playlistItem = app.getSongPlaying();
                if (playlistItem != null) {
                    pos = adapter.getIndexById(((int) playlistItem.getId()));
                    id = playlistItem.getId();
                    adapter.notifyItemChanged(pos);
                    // When the playing row is off-screen, MainActivity's flash image is animated;
                    // when it is visible, the animation is removed.
                    if (!isPositionVisible(pos)) {
                        ((MainActivity) getActivity()).shakeImgFlash();
                    } else {
                        ((MainActivity) getActivity()).removeShakeImgFlash();
                    }
                    app.analyticTrackEventBasic("Listen", "Song", playlistItem.getTitle());
                    app.analyticTrackEventBasic("Listen", "Singer", playlistItem.getArtist());
                }

                break;
            // When the item's id is not in the adapter, the row at lastPosition is redrawn
            // instead, but only if it is on-screen.
            case PAUSED:
                if (playlistItem != null) {
                    pos = adapter.getIndexById(((int) playlistItem.getId()));
                    id = playlistItem.getId();
                    if (pos == -1) {
                        if (isPositionVisible(lastPosition)) {
                            adapter.notifyItemChanged(lastPosition);
                        }
                    } else {
                        adapter.notifyItemChanged(pos);
                    }
                } else {
                    if (pos == -1) {
                        if (isPositionVisible(lastPosition)) {
                            adapter.notifyItemChanged(lastPosition);
                        }
                    } else {
                        adapter.notifyItemChanged(pos);
                    }
                }
                ((MainActivity) getActivity()).removeShakeImgFlash();
                break;
            // On error the playing song is cleared whether or not an item was known, and the row
            // is redrawn using the same id-then-lastPosition fallback as pause.
            case ERROR:
                if (playlistItem != null) {
                    pos = adapter.getIndexById(((int) playlistItem.getId()));
                    id = playlistItem.getId();
                    app.setSongPlaying(null);
                    if (pos == -1) {
                        if (isPositionVisible(lastPosition)) {
                            adapter.notifyItemChanged(lastPosition);
                        }
                    } else {
                        adapter.notifyItemChanged(pos);
                    }
                } else {
                    app.setSongPlaying(null);
                    if (isPositionVisible(lastPosition)) {
                        adapter.notifyItemChanged(lastPosition);
                    }
                }
                ((MainActivity) getActivity()).removeShakeImgFlash();
                break;
        }
        Debug.log(new Exception(), playerHelper.getPlaylistManager().getPlayListId() + "   " + mediaState + "   " + pos + "   " + id);
    }

    /**
     * Two local actions share one receiver, and the database update comes as a global broadcast on
     * the activity; onDetach removes all of them.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiverSongLove, new IntentFilter("ON_CLICK_FLASH"));
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiverSongLove, new IntentFilter("SONG_LOVE_CHANGED"));
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("com.evtevik.kods.DBUPDATE"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(broadcastReceiverSongLove);
    }
    /**
     * A love change for a song already in the list updates that row in place. A song not in the
     * list makes the whole table reload unless MainActivity is loading, and downloadSong is then
     * started either way.
     */
    BroadcastReceiver broadcastReceiverSongLove = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("SONG_LOVE_CHANGED")) {
                long songId = intent.getExtras().getLong("song_id");
                boolean songLove = intent.getExtras().getBoolean("song_love");
                int position = adapter.getIndexById((int) songId);
                Debug.log(new Exception(), position);
                if (position != -1) {
                    mSongs.get(position).setLove(songLove);
                    adapter.notifyItemChanged(position);
                } else {
                    if (!((MainActivity) getActivity()).isLoading)
                        loadData();
                }
                DownloadService.downloadSong(getActivity());
            } else if (intent.getAction().equalsIgnoreCase("ON_CLICK_FLASH")) {
                playlistItem = app.getSongPlaying();
                if (playlistItem != null && playerHelper.getPlaylistManager().getPlayListId() == mPlayListID && playerHelper.getPlaylistManager().getCurrentMediaState() == EMPlaylistService.MediaState.PLAYING) {
                    int pos = adapter.getIndexById((int) playlistItem.getId());
                    scrollIfItemOutScreen(pos);
                }
            }
        }
    };

    /**
     * Reloads on every database update broadcast, without the isLoading check that the other
     * reload paths use.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.evtevik.kods.DBUPDATE")) {
                loadData();
            }
        }
    };

    @UiThread
    protected void showLoadMoreBar() {
        if (getActivity() != null)
            layLoadMore.startAnimation(animin);
    }

    @UiThread
    protected void hideLoadMoreBar() {
        if (getActivity() != null)
            layLoadMore.startAnimation(animout);
    }

    /**
     * Appends the new songs to mSongs, refreshes the adapter through loadFinish_, and passes only
     * the new songs to the player's existing playlist.
     */
    @UiThread
    protected void loadMoreFinish(List<Song> songs) {
        hideLoadMoreBar();
        adapter.setLoaded();
        mSongs.addAll(songs);
        loadFinish_(mSongs);
        addSongToOldPlayList(songs);
    }

    /**
     * Ends a load that returned nothing by hiding the bar and releasing the adapter's loading
     * state without changing the list.
     */
    @UiThread
    protected void loadFinishNoData() {
        hideLoadMoreBar();
        adapter.setLoaded();
        adapter.notifyDataSetChanged();
    }

    @Background
    protected void callApiLoadMore(int offset) {

    }

    @UiThread
    protected void onLoadError(String message) {
        if (getActivity() != null)
            Dialog.showToast(getActivity(), message);
    }

    /**
     * Flips the song's unlove flag in song_love when a row exists: 1 becomes 0 (loved, with
     * analytics events) and 0 becomes 1. With no row, nothing changes, yet the broadcast still
     * goes out with the song's current love value.
     */
    public void onClickLoveOnList(Song song, int position) {
        List<SongLove> songLoves = SugarRecord.findWithQuery(SongLove.class, "select * from song_love where song_id='" + song.getSongId() + "'");
        if (songLoves != null && songLoves.size() > 0) {
            SongLove sl = songLoves.get(0);
            if (sl.getUnlove() == 1) {
                song.setLove(true);
                song.setUnlove(0);
                String qry = "update song_love set unlove=0 where song_id = " + song.getSongId();
                SugarRecord.executeQuery(qry);
                app.analyticTrackEventBasic("Download", "Song", sl.getTitle());
                app.analyticTrackEventBasic("Download", "Singer", sl.getSignerName());
            } else {
                song.setLove(false);
                song.setUnlove(1);
                String qry = "update song_love set unlove=1 where song_id = " + song.getSongId();
                SugarRecord.executeQuery(qry);
            }
        }
        Intent intent = new Intent("SONG_LOVE_CHANGED_FROM_LIKE");
        intent.putExtra("song_id", song.getSongId());
        intent.putExtra("song_love", song.getLove());
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        adapter.notifyItemChanged(position);
    }

    /**
     * The check includes the last visible position, so a row at the bottom edge is also scrolled
     * to. When the toolbar shows, the row lands acbHeight below the top; each scroll increments
     * the stored flash counter, and the row is flashed whether or not it scrolled.
     */
    protected void scrollIfItemOutScreen(final int currentPosition) {
        int lastVisiblePosition = mLayoutManager.findLastVisibleItemPosition();
        if (currentPosition >= lastVisiblePosition || (currentPosition < mLayoutManager.findFirstVisibleItemPosition())) {
            if (((MainActivity) getActivity()).isAcbShowing()) {
                mLayoutManager.scrollToPositionWithOffset(currentPosition, acbHeight);
            } else {
                mLayoutManager.scrollToPositionWithOffset(currentPosition, 0);
            }
            int flashCount = SharedPrefUtils.getInt(getActivity(), "showFlashAnimationCount");
            SharedPrefUtils.setInt(getActivity(), "showFlashAnimationCount", flashCount + 1);
        }
        adapter.animateFlashItem(currentPosition);
    }

    /**
     * Inclusive range check against the layout manager. Example: with rows 3 to 8 on screen, 3 and
     * 8 count as visible and 9 does not.
     */
    protected boolean isPositionVisible(int position) {
        int lastVisiblePosition = mLayoutManager.findLastVisibleItemPosition();
        return (position <= lastVisiblePosition && position >= mLayoutManager.findFirstVisibleItemPosition());
    }
}
