/*
 * Shows the "now playing" list, a variant of the popular-songs screen whose rows come from the
 * song_playing table. loadData empties that table unless the player is already playing this list,
 * then reads it back and flags loved songs. A text search or a load-more fetches songs through the
 * server helper into mSongs. Before a tapped song plays, afterClickBeforPlaySong copies mSongs
 * into song_playing and records the source action and tag in shared preferences, and the load-more
 * listener appends later pages to that table while this list is playing. The fields actionTmp,
 * tagTmp and offset, set at load start and on load-more, decide whether that copy replaces the
 * table.
 */
package com.evtevik.khmersong.playing;

import android.os.Handler;
import android.view.MenuItem;
import android.view.View;

import com.devbrackets.android.exomedia.service.EMPlaylistService;
import com.google.gson.Gson;
import com.orm.SugarRecord;
import com.evtevik.khmersong.R;
import com.evtevik.khmersong.app.MyApp;
import com.evtevik.khmersong.db.Song;
import com.evtevik.khmersong.db.SongLove;
import com.evtevik.khmersong.db.SongPlaying;
import com.evtevik.khmersong.popular.PopularFragment;
import com.evtevik.khmersong.server.ApiCallListner;
import com.evtevik.khmersong.server.Response;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import evtevik.tool.Debug;
import evtevik.tool.Dialog;
import evtevik.tool.SharedPrefUtils;

@EFragment(R.layout.fragment_search)
@OptionsMenu(R.menu.menu_love)
public class PlayingFragment extends PopularFragment implements ApiCallListner {
    public static final String SEARCH = "search";
    public static final String ALBUM = "album";
    public static final String SINGER = "singer";
    /**
     * Identifies this list to the player; loadData and the raw-data handler compare it with the
     * playlist id the playing manager reports.
     */
    public static final int PLAYLIST_ID = 3202;
    /**
     * Action and tag of the load in progress, captured in onLoadStart; afterClickBeforPlaySong
     * compares them with the saved source and stores them.
     */
    String actionTmp = "";
    String tagTmp = "";
    String searchText = "";
    /**
     * Offset of the last load-more request, or 0 after a new search; a nonzero value with an
     * unchanged source keeps the stored queue from being replaced.
     */
    int offset = 0;
    boolean isSearching = true;

    @ViewById
    protected View layEmpty;

    @OptionsMenuItem
    protected MenuItem menuSinger;

    @OptionsMenuItem
    protected MenuItem menuRefresh;

    @OptionsMenuItem
    protected MenuItem menuLove;

    @OptionsMenuItem
    protected MenuItem menuComment;

    @Override
    @UiThread
    protected void showList() {
        // layEmpty is null until views are bound, and then nothing is toggled; a null or empty
        // mSongs shows the empty view instead of the list.
        if (layEmpty != null) {
            if (mSongs == null || mSongs.size() == 0) {
                layEmpty.setVisibility(View.VISIBLE);
                rv.setVisibility(View.INVISIBLE);
            } else {
                layEmpty.setVisibility(View.INVISIBLE);
                rv.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void refreshMenuRefresh(){
        // Hides every menu item on this screen, including the inherited search item.
        menuSinger.setVisible(false);
        menuRefresh.setVisible(false);
        menuLove.setVisible(false);
        menuSearch.setVisible(false);
        menuComment.setVisible(false);
    }
    protected void hideMenu(){
        // Posting through layEmpty runs the hiding on the UI thread after the current message;
        // unlike refreshMenuRefresh it leaves the search item as is.
        layEmpty.post(new Runnable() {
            @Override
            public void run() {
                menuSinger.setVisible(false);
                menuLove.setVisible(false);
                menuRefresh.setVisible(false);
                menuComment.setVisible(false);
            }
        });
    }
    @Override
    protected int getPlayListId(){
        return PLAYLIST_ID;
    }
    @OptionsItem(R.id.menu_close)
    protected void onClickClose() {
        mainSwapFragment.showHome();
    }

    @Background
    @Override
    protected void loadData() {
        // True unless the player is playing and its current playlist is PLAYLIST_ID, so a stopped
        // or paused player, or one playing another list, clears song_playing and this screen then
        // reads back an empty list.
        if(playerHelper.getMediaState() != EMPlaylistService.MediaState.PLAYING
                || (playerHelper.getMediaState() == EMPlaylistService.MediaState.PLAYING
                    && playerHelper.getPlaylistManager().getPlayListId() != PLAYLIST_ID)){ // check for replace mSongs
            deleteAllPlayingSongFromDB();
        }

        mPlayListID = getPlayListId();
        adapter.setPlayListID(mPlayListID);

        // Rows of song_playing are read as Song objects, then each is flagged loved when any
        // song_love row has the same song id; every pair is compared, so 50 playing and 30 loved
        // songs take 1,500 comparisons.
        mSongs = SugarRecord.findWithQuery(Song.class,"select * from song_playing");
        List<SongLove> songLoves = SugarRecord.findWithQuery(SongLove.class,"select * from song_love order by id desc");


        Debug.log(new Exception(), new Gson().toJson(mSongs));
        for (Song mSong : mSongs) {
            for (SongLove songLove : songLoves) {
                if(mSong.getSongId() == songLove.getSongId()){
                    mSong.setLove(true);
                }
            }
        }
        Debug.log(new Exception(),mSongs.size());
        loadFinish(mSongs);
        showList();

    }


    public boolean haveData() {
        return mSongs != null && mSongs.size() > 0;
    }

    /**
     * Empties the list, which showList shows as layEmpty.
     */
    public void clearList(){
        mSongs = new ArrayList<>();
        adapter.setArticles(mSongs);
        adapter.notifyDataSetChanged();
    }

    public void loadData_(){
        // Hides the empty view before the background load starts; showList sets it again once the
        // rows are read.
        layEmpty.setVisibility(View.INVISIBLE);
        loadData();
    }

    @UiThread
    protected void showDialogLoading() {
        Dialog.showProgressDialogLoading(getActivity());
    }

    @UiThread
    protected void hideLayEmpty() {
        layEmpty.setVisibility(View.INVISIBLE);
    }

    @UiThread
    protected void showLayEmpty() {
        layEmpty.setVisibility(View.VISIBLE);
    }

    @UiThread
    protected void dismessDialog() {
        Dialog.dismissProgressDialog();
    }

   @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        if(visible) {
            // The registration is posted to the current thread's looper, so it runs after
            // setMenuVisibility returns rather than inline.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    playerHelper.setApiCallListnerLoadMorePlayingList(apiCallListnerLoadMore);
                }
            });
        }
    }

    //callApiLoadMore
    @Override
    protected void callApiLoadMore(int offset) {
        // Kept so afterClickBeforPlaySong can tell a first page from a later one.
        this.offset = offset;
        app.getSeverHelper().callApiGetMoreSong(offset,apiCallListnerLoadMore,
                getActivity(), app.getServer());
    }
// ======================================= Api Call More

    ApiCallListner apiCallListnerLoadMore = new ApiCallListner() {

        @Override
        public void onLoadFinishWithData(List<Song> songs) {
            loadMoreFinishOnUiThread(songs);
            // A null result or a page shorter than MyApp.songNumberPerLoad means there is nothing
            // more to fetch; with a page size of 20, for example, receiving 12 songs stops further
            // load-more.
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
            adapter.setLoading();
            // Records the source of this page for afterClickBeforPlaySong, as the search listener
            // does.
            tagTmp = getTagValue();
            actionTmp = getAction();
            showLoadMoreBar();
        }

        @Override
        public void onErrorNoIntenet() {
            if (getActivity() != null) {
                Dialog.showToast(getActivity(), getString(R.string.please_connect_internet_first));
                hideLoadMoreBar();
            }
        }

        @Override
        public void onError(String mes) {
            if (getActivity() != null) {
                hideLoadMoreBar();
                loadFinishNoData();
            }
        }

        @Override
        public void onLoadFinishWithRawData(List<Response.Song> songs) {
            // Appends the fetched page to song_playing only while this list is the one playing, so
            // the stored queue grows with each load-more; otherwise the page is not stored here.
            // Song ids are narrowed to int by the cast.
            if (playerHelper.getMediaState() == EMPlaylistService.MediaState.PLAYING
                    && playerHelper.getPlaylistManager().getPlayListId() == PLAYLIST_ID) { // check for replace mSongs

                List<SongPlaying> songPlayings = new ArrayList<SongPlaying>();
                for (Response.Song song : songs) {
                    SongPlaying s = new SongPlaying();
                    s.setTitle(song.getSong_title());
                    s.setSignerName(song.getSinger_name());
                    s.setSingerPhoto(song.getImage_profile());
                    s.setCover(song.getAlbum_cover());
                    s.setCover(song.getAlbum_cover());
                    s.setUrl(song.getSong_url());
                    s.setSongId((int) song.getSong_id());
                    songPlayings.add(s);
                }
                if (songPlayings.size() > 0) {
                    SugarRecord.saveInTx(songPlayings);
                }

            }
        }
    };

    // después de clic
    @Override
    protected void afterClickBeforPlaySong(){
        // Equivalent to "source changed or offset is 0": a new search, or a tap after only the
        // first page, replaces song_playing with mSongs and saves the source; a tap on the same
        // source after a load-more keeps the stored queue, which the raw-data handler may have
        // extended.
        if(!isLastPlayList(actionTmp, tagTmp)
                || ((isLastPlayList(actionTmp, tagTmp)
                   && offset == 0))){ // check for replace mSongs
            deleteAllPlayingSongFromDB();
            addSongToPlayingListDB(mSongs);
            savePlayListName(actionTmp, tagTmp);
        }

    }
    // borrar todas las canciones reproducidas ques se ora en la db
    protected void deleteAllPlayingSongFromDB() {
        SugarRecord.executeQuery("delete from song_playing");
    }
    protected void deletePlayListName(){
        SharedPrefUtils.setString(app, "sourceAction", "");
        SharedPrefUtils.setString(app, "sourceTag", "");
    }
    protected void savePlayListName(String action, String tag){
        SharedPrefUtils.setString(app, "sourceAction", action);
        SharedPrefUtils.setString(app, "sourceTag", tag);
    }
    /**
     * Both saved values must match and be non-empty, so after deletePlayListName this returns
     * false for any input.
     */
    protected boolean isLastPlayList(String action, String tag){
        String action_ = SharedPrefUtils.getString(app, "sourceAction");
        String tag_ = SharedPrefUtils.getString(app, "sourceTag");
        return action_.equals(action) && tag_.equals(tag)
                && action_.length()>0
                && tag_.length()>0;
    }
    protected String getPlayListName(String action, String tag){
        // Joins action and tag with a slash, so "search" and "love" give "search/love".
        return action +"/"+ tag;
    }
    protected String getPlayListNameSaved(){
        String action_ = SharedPrefUtils.getString(app, "sourceAction");
        String tag_ = SharedPrefUtils.getString(app, "sourceTag");
        return action_ +"/"+ tag_;
    }

    /**
     * Copies each Song's fields into a new SongPlaying row and saves them all in one transaction;
     * an empty list writes nothing.
     */
    public void addSongToPlayingListDB(List<Song> songs) {
        List<SongPlaying> songPlayings = new ArrayList<SongPlaying>();
        for (Song song : songs) {
            SongPlaying s = new SongPlaying();
            s.setTitle(song.getTitle());
            s.setSignerName(song.getSignerName());
            s.setSingerPhoto(song.getSingerPhoto());
            s.setCover(song.getCover());
            s.setCover(song.getCover());
            s.setUrl(song.getUrl());
            s.setSongId(song.getSongId());
            songPlayings.add(s);
        }
        if (songPlayings.size() > 0) {
            SugarRecord.saveInTx(songPlayings);
        }
    }
    protected String getAction() {
        return SEARCH;
    }

    protected String getOption() {
        return "1";
    }

    protected String getTagKey() {
        return "SongTitle";
    }

    protected String getTagValue() {
        return searchText;
    }

    public void setSearching(boolean searching){
        isSearching = searching;
    }
    public boolean isSearching(){
        return isSearching;
    }

    /**
     * Starts a fresh search: sets offset back to 0, calls reset on the server helper, then asks
     * for the first page by song title with this fragment as listener, so onLoadStart and the
     * finish callbacks below handle the reply.
     */
    public void callApiGetSongByText(String search) {
        this.searchText = search;
        offset = 0;
        isSearching = true;
        app.getSeverHelper().reset();
        app.getSeverHelper().callApiGetSong(offset, getTagKey(), getTagValue(), getOption(), this,
                getActivity(), app.getServer());
    }

    @Override
    public void onLoadFinishWithData(List<Song> songs) {
        dismessDialog();
        // The search result replaces mSongs outright; the same page-size check as in load-more
        // then decides whether more can be loaded.
        mSongs = songs;
        loadFinish(mSongs);
        showList();
        adapter.setLoaded();
        if (songs == null || (songs != null && songs.size() < MyApp.songNumberPerLoad)) {
            adapter.setIsNoDataToLoad(true);
        } else {
            adapter.setIsNoDataToLoad(false);
        }
    }

    @Override
    public void onLoadFinishWithoutData() {
        dismessDialog();
        loadFinishNoData();
    }

    @Override
    public void onLoadStart() {
        Debug.log(new Exception());

        adapter.setLoading();
        hideLayEmpty();
        showDialogLoading();
        // Captures the search text and the SEARCH action, which afterClickBeforPlaySong will
        // compare with the saved source.
        tagTmp = getTagValue();
        actionTmp = getAction();
    }

    @Override
    public void onErrorNoIntenet() {
        dismessDialog();
        if (getActivity() != null) {
            Dialog.showToast(getActivity(), getString(R.string.please_connect_internet_first));
            hideLoadMoreBar();
        }
    }

    @Override
    public void onError(String mes) {
        dismessDialog();
        loadFinishNoData();
    }

    /**
     * Raw results are ignored for searches; only the load-more listener stores them.
     */
    @Override
    public void onLoadFinishWithRawData(List<Response.Song> songs) {

    }
}
