/*
 * Application object that seeds the local Sugar ORM database from a bundled asset on first launch,
 * starts the file downloader, and holds app-wide playback state such as the song list, playing
 * item, shuffle and repeat settings. Songs are fetched from the REST server on background threads.
 * callApiGetSong saves one page of 30 as new rows and marks loved songs. callApi replaces all
 * stored songs with the first page and broadcasts ACTION_DB_UPDATE. Both methods share the
 * isLoading flag and the static error hook on HttpInterceptor. Image display options and analytics
 * trackers are built lazily and cached in fields after first use.
 */
package com.evtevik.khmersong.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.devbrackets.android.exomedia.manager.EMPlaylistManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.liulishuo.filedownloader.FileDownloader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.orm.SugarContext;
import com.orm.SugarRecord;
import com.orm.util.ManifestHelper;
import com.evtevik.khmersong.R;
import com.evtevik.khmersong.db.Song;
import com.evtevik.khmersong.db.SongLove;
import com.evtevik.khmersong.downloader.DownloadService;
import com.evtevik.khmersong.player.MediaItem;
import com.evtevik.khmersong.player.PlaylistManager;
import com.evtevik.khmersong.server.ApiCallErrorListner;
import com.evtevik.khmersong.server.ApiCallListner;
import com.evtevik.khmersong.server.HttpInterceptor;
import com.evtevik.khmersong.server.Response;
import com.evtevik.khmersong.server.Server;
import com.evtevik.khmersong.server.SeverHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EApplication;
import org.androidannotations.rest.spring.annotations.RestService;
import org.springframework.util.LinkedMultiValueMap;

import evtevik.ImageLoaderHelper.ImageLoaderHelper;
import evtevik.tool.Debug;
import evtevik.tool.DeviceUtils;
import evtevik.tool.SharedPrefUtils;

@EApplication
public class MyApp extends MultiDexApplication {

    /**
     * Action of the broadcast sent by callApi after it has replaced the stored songs, telling
     * receivers the song table changed.
     */
    public static final String ACTION_DB_UPDATE = "com.evtevik.kods.DBUPDATE";
    /**
     * Injected by AndroidAnnotations; both API methods use it to fetch song pages.
     */
    @RestService
    protected Server server;
    @Bean
    protected SeverHelper severHelper;
    private Tracker mTracker;
    private PlaylistManager playlistManager;
    private DisplayImageOptions optionDefault, optionDefaultFadeInBitmapSlow;
    /**
     * Player state kept on the application object so it outlives any single screen; these fields
     * are only stored and returned here, with no logic of their own.
     */
    private List<MediaItem> mMediaItems;
    private EMPlaylistManager.PlaylistItem songPlaying;
    boolean isShuffle = false;
    private List<Song> songs;
    private int repeatMode = 0;


    public SeverHelper getSeverHelper() {
        return severHelper;
    }

    public Server getServer() {
        return server;
    }

    public List<MediaItem> getmMediaItems() {
        return mMediaItems;
    }

    public void setmMediaItems(List<MediaItem> mMediaItems) {
        this.mMediaItems = mMediaItems;
    }

    /**
     * Initial playlist id returned by getPlayListId until renewPlayListId advances it.
     */
    private int mPlayListID = 1202;

    // Cycles the playlist id so players see a fresh playlist after a reload
    public void renewPlayListId() {
        this.mPlayListID++;
        // Wraps at 1220: 1219 + 1 gives 1220, which is reset to 1020, so after the first wrap the
        // id stays between 1020 and 1219.
        if (this.mPlayListID == 1220) {
            this.mPlayListID = 1020;
        }
    }

    public int getPlayListId() {
        return this.mPlayListID;
    }

    public EMPlaylistManager.PlaylistItem getSongPlaying() {
        return songPlaying;
    }

    public void setSongPlaying(EMPlaylistManager.PlaylistItem songPlaying) {
        this.songPlaying = songPlaying;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }


    public List<Song> getSongs() {
        return songs;
    }

    public void setSongs(List<Song> songs) {
        this.songs = songs;
    }

    public boolean isShuffle() {
        return isShuffle;
    }

    public void setIsShuffle(boolean isShuffle) {
        this.isShuffle = isShuffle;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Sugar ORM must be initialised before any SugarRecord call, including the saves done
        // later by the API methods.
        SugarContext.init(this);
        // Created once here, so every caller of getPlaylistManager shares the same instance.
        this.playlistManager = new PlaylistManager(this);

        ImageLoaderHelper.initImageLoader(this);

        // A stored version of 0 marks a first launch; the asset copy runs once and then the
        // manifest's database version is stored so later launches skip it.
        int currentVersion = SharedPrefUtils.getInt(this, "dbVersion");
        Debug.log(new Exception(), currentVersion);
        // First launch: seed the database from the bundled asset
        if (currentVersion == 0) {
            copyDatabaseFromAssets(this);
            // Stored even if the copy failed, because copyDatabaseFromAssets swallows its
            // IOException.
            SharedPrefUtils.setInt(this, "dbVersion", ManifestHelper.getDatabaseVersion(this));
        }
        // FileDownloader is initialised ahead of the download started on the next line.
        FileDownloader.init(getApplicationContext());
        DownloadService.downloadSong(this);
        ImageLoaderHelper.initImageLoader(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Closes Sugar ORM; Android calls onTerminate only in emulated processes, not on real
        // devices.
        SugarContext.terminate();
    }

    public PlaylistManager getPlaylistManager() {
        return this.playlistManager;
    }

    /**
     * True when the manifest declares a newer database version than the stored one, e.g. manifest
     * 3 against stored 2.
     */
    private boolean isDbUpdate(Context context) {
        int version = ManifestHelper.getDatabaseVersion(context);
        int currentVersion = SharedPrefUtils.getInt(context, "dbVersion");
        return version > currentVersion;
    }

    /**
     * Copies the asset named after the manifest's database name onto the app's database file of
     * the same name; an IOException is only printed, leaving whatever was written so far.
     */
    private void copyDatabaseFromAssets(Context context) {
        AssetManager assetManager = context.getAssets();
        String dbName = ManifestHelper.getDatabaseName(context);
        try {
            InputStream in = assetManager.open(dbName);
            File outFile = context.getDatabasePath(dbName);
            // mkdir creates only the last directory level, so the parent's own parent must already
            // exist.
            if (!outFile.getParentFile().exists()) {
                outFile.getParentFile().mkdir();
            }
            OutputStream out = new FileOutputStream(outFile);

            copyFile(in, out);

            in.close();
            out.flush();
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Streams in 1024-byte chunks until read returns -1; only the count actually read is written,
     * so a short final chunk of, say, 300 bytes is not padded. Neither stream is closed here.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public DisplayImageOptions getOptionDefaultFadeInBitmapSlow() {
        // Built once and cached, so later calls return the same options. The old bitmap stays in
        // place while loading and the new one fades in over 3000 ms; img_artwork is shown for
        // empty or failed URIs.
        if (optionDefaultFadeInBitmapSlow == null) {
            int icLoading = R.drawable.img_trans;
            int icLoadError = R.drawable.img_artwork;
            optionDefaultFadeInBitmapSlow = new DisplayImageOptions.Builder()
                    .showImageOnLoading(icLoading)
                    .showImageForEmptyUri(icLoadError)
                    .showImageOnFail(icLoadError)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .resetViewBeforeLoading(false)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .displayer(new FadeInBitmapDisplayer(3000))
                    .considerExifParams(true)
                    .build();
        }
        return optionDefaultFadeInBitmapSlow;
    }

    public DisplayImageOptions getOptionDefault() {
        // Built once and cached; img_cover is used for loading, empty and failed images, with
        // memory and disk caching and no fade.
        if (optionDefault == null) {
            int icLoading = R.drawable.img_cover;
            int icLoadError = R.drawable.img_cover;
            optionDefault = new DisplayImageOptions.Builder()
                    .showImageOnLoading(icLoading)
                    .showImageForEmptyUri(icLoadError)
                    .showImageOnFail(icLoadError)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .considerExifParams(true)
                    .build();
        }
        return optionDefault;
    }
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Page size sent as Limit, also used to turn an item offset into a page number.
     */
    public static final int songNumberPerLoad = 30;
    /**
     * Shared by callApiGetSong and callApi; true while a song request is in flight.
     */
    final AtomicBoolean isLoading = new AtomicBoolean(false);

    /**
     * Runs on a background thread. isLoading is set atomically, so of overlapping calls only the
     * first loads.
     */
    @Background
    public void callApiGetSong(int offset, ApiCallListner apiCallListner) {
        if (isLoading.compareAndSet(false, true)) {
            // Static hook on HttpInterceptor that every call replaces, so only the latest caller
            // hears about a missing connection; the hook also clears isLoading so later loads are
            // not blocked.
            HttpInterceptor.apiCallErrorListner = new ApiCallErrorListner() {
                @Override
                public void onNoInternet() {
                    if (apiCallListner != null) {
                        apiCallListner.onErrorNoIntenet();
                    }
                    isLoading.set(false);
                }
            };
            HttpInterceptor.context = this;
            try {
                if (apiCallListner != null) {
                    apiCallListner.onLoadStart();
                }
                int remain = offset % songNumberPerLoad;
                Debug.log(new Exception(), offset + "  " + songNumberPerLoad + "  " + remain);
                // Integer division turns the item offset into a page index: offset 45 gives 45 /
                // 30 = page 1, offset 29 gives page 0. The server's Offset parameter receives this
                // page index, not the item offset.
                int pageNumber = (offset / songNumberPerLoad);

                LinkedMultiValueMap<String, String> param = new LinkedMultiValueMap<String, String>();
                param.add("Limit", songNumberPerLoad + "");
                param.add("Option", "5");
                param.add("Offset", pageNumber + "");

                Response res = server.getSong(param);
                Debug.log(new Exception(), pageNumber);
                Debug.log(new Exception(), new Gson().toJson(res));
                // A null response, a code other than 1, or missing or empty data all end in
                // onLoadFinishWithoutData.
                if (res == null || res.getCode() != 1 || res.getData() == null || res.getData().size() <= 0) {
                    if (apiCallListner != null) {
                        apiCallListner.onLoadFinishWithoutData();
                    }
                } else {
                    List<Response.Song> songs = res.getData();
                    List<Song> newSongs = new ArrayList<>();
                    for (Response.Song song : songs) {
                        Song s = new Song();
                        s.setTitle(song.getSong_title());
                        s.setSignerName(song.getSinger_name());
                        s.setSingerPhoto(song.getImage_profile());
                        s.setCover(song.getAlbum_cover());
                        s.setCover(song.getAlbum_cover());
                        s.setUrl(song.getSong_url());
                        // The server id is cast to int; the loved-song matching below compares
                        // this value.
                        s.setSongId((int) song.getSong_id());
                        newSongs.add(s);
                    }
                    if (newSongs.size() == 0) {
                        if (apiCallListner != null) {
                            apiCallListner.onLoadFinishWithoutData();
                        }
                    } else {
                        // Rows are saved in one transaction before the loved flags are set, so the
                        // flags exist only on the in-memory objects handed to the listener.
                        SugarRecord.saveInTx(newSongs);
                        if (apiCallListner != null) {
                            // The lookup runs only when a listener will receive the list; each new
                            // song is compared by song id against every SongLove row.
                            String qry = "select * from " + "song_love" + " order by " + "id" + " desc";
                            List<SongLove> songLoves = SugarRecord.findWithQuery(SongLove.class, qry);
                            for (Song mSong : newSongs) {
                                for (SongLove songLove : songLoves) {
                                    if (mSong.getSongId() == songLove.getSongId()) {
                                        mSong.setLove(true);
                                    }
                                }
                            }
                            apiCallListner.onLoadFinishWithData(newSongs);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (apiCallListner != null) {
                    apiCallListner.onError(e.getMessage());
                }
            }
            isLoading.set(false);
        }
    }

    /**
     * Gets the shared {@link FirebaseAnalytics} instance for this application.
     *
     * @return analytics instance
     */
    synchronized public FirebaseAnalytics getFirebaseAnalytics() {
        // Synchronized, so concurrent first calls create the instance only once.
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        return mFirebaseAnalytics;
    }

    public void analyticTrackScreenName(String id, String name, String type) {
        analyticTrackScreenNameBasic(name);
        // The basic tracker gets the raw name, while Firebase gets a path; id 7, name Home and
        // type song give Android/song/7/Home.
        name = "Android" + "/" + type+"/"+id+"/"+name;
        // Called for its side effect: it makes sure mFirebaseAnalytics is set before the next
        // lines read the field directly.
        getFirebaseAnalytics();
        Debug.log(new Exception(), name);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Background
    public void callApi(ApiCallListner apiCallListner) {
        // When DeviceUtils reports no connection, the method returns without calling any callback.
        if (DeviceUtils.isOnline(MyApp.this)) {
            // Set without checking its old value, so this refresh runs even during a page load,
            // while callApiGetSong calls made meanwhile are skipped.
            isLoading.set(true);
            HttpInterceptor.apiCallErrorListner = new ApiCallErrorListner() {
                @Override
                public void onNoInternet() {
                    if (apiCallListner != null) {
                        apiCallListner.onErrorNoIntenet();
                    }
                    isLoading.set(false);
                }
            };
            HttpInterceptor.context = this;
            try {
                if (apiCallListner != null) {
                    apiCallListner.onLoadStart();
                }
                LinkedMultiValueMap<String, String> param = new LinkedMultiValueMap<String, String>();
                param.add("Limit", songNumberPerLoad + "");
                param.add("Option", "5");
                // Always fetches the first page.
                param.add("Offset", "0");

                Response res = server.getSong(param);
                if (res == null || res.getCode() != 1 || res.getData() == null || res.getData().size() <= 0) {
                    if (apiCallListner != null) {
                        apiCallListner.onLoadFinishWithoutData();
                    }
                } else {
                    // Ids are assigned from 1 in server order, so after the wipe below the table
                    // holds ids 1 to n.
                    int id = 1;
                    List<Response.Song> songs = res.getData();
                    List<Song> newSongs = new ArrayList<>();
                    for (Response.Song song : songs) {
                        Song s = new Song();
                        s.setId(id++);
                        s.setTitle(song.getSong_title());
                        s.setSignerName(song.getSinger_name());
                        s.setSingerPhoto(song.getImage_profile());
                        s.setCover(song.getAlbum_cover());
                        s.setCover(song.getAlbum_cover());
                        s.setUrl(song.getSong_url());
                        s.setSongId((int) song.getSong_id());
                        newSongs.add(s);
                    }
                    // Existing songs are wiped only when a replacement exists; the playlist id is
                    // then renewed because the stored list changed.
                    if (newSongs.size() > 0) {
                        SugarRecord.deleteAll(Song.class);
                        renewPlayListId();
                    }
                    SugarRecord.saveInTx(newSongs);
                    // Sent after the save, so receivers that query the database see the new rows.
                    sendBroadcast(new Intent(ACTION_DB_UPDATE));
                    if (apiCallListner != null) {
                        apiCallListner.onLoadFinishWithData(newSongs);
                    }
                }
            } catch (Exception e) {
                if (apiCallListner != null) {
                    apiCallListner.onError(e.getMessage());
                }
            }
            isLoading.set(false);
        }
    }

    /**
     * Synchronized lazy creation: one tracker is made and reused by both basic tracking methods.
     */
    synchronized public Tracker getDefaultTrackerBasic() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker("UA-XXXXXXXX-X");
        }
        return mTracker;
    }

    public void analyticTrackScreenNameBasic(String screenName) {
        Tracker tracker = getDefaultTrackerBasic();
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    /**
     * Sends one event hit with the given action, category and label through the shared tracker.
     */
    public void analyticTrackEventBasic(String action, String category, String label) {
        getDefaultTrackerBasic().send(new HitBuilders.EventBuilder()
                .setAction(action)
                .setCategory(category)
                .setLabel(label)
                .build());
    }

}
