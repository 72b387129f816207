/*
 * Fetches songs, singers and search keywords from the server and turns each reply into local model
 * objects or database rows. Song loads remember the last option, tag key, tag and page, so a
 * repeated request for the same page is dropped, and an atomic flag lets only one song load run at
 * a time. Each call first puts its own no-internet callback and context into HttpInterceptor's
 * static fields, so the most recent call owns them. Singer and search-text loads are throttled by
 * timestamps in shared preferences, and each replaces its whole table only when the server returns
 * at least one item.
 */
package com.evtevik.khmersong.server;

import android.content.Context;
import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.orm.SugarRecord;
import com.evtevik.khmersong.app.MyApp;
import com.evtevik.khmersong.db.SearchText;
import com.evtevik.khmersong.db.Singer;
import com.evtevik.khmersong.db.Song;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.springframework.util.LinkedMultiValueMap;

import evtevik.tool.Debug;
import evtevik.tool.SharedPrefUtils;

@EBean
public class SeverHelper {
    /**
     * Guards song loads: a call that finds it already true returns without calling any listener
     * method, so that request is lost rather than queued.
     */
    final AtomicBoolean isLoading = new AtomicBoolean(false);
    /**
     * Together with tagKey, tag and page, holds the last song query sent; the empty strings and
     * page -1 mean a first request never counts as a repeat.
     */
    String option = "";
    String tagKey = "";
    String tag = "";
    int page = -1;

    /**
     * Only page is cleared, which is enough to make the next request with the same option and tag
     * count as new, for example to reload page 0 after a refresh.
     */
    public void reset() {
        page = -1;
    }

    /**
     * Replays the remembered query, so it only asks for the intended list after callApiGetSong has
     * run once; with 30 songs per load, offset 60 asks for page 2 of that query.
     */
    public void callApiGetMoreSong(final int offset, final ApiCallListner apiCallListner, Context contect, Server server) {
        callApiGetSong(offset, tagKey, tag, option, apiCallListner, contect, server);
    }


    @Background
    public void callApiGetSong(final int offset, String tagKey, String tag, String option, final ApiCallListner apiCallListner, Context contect, Server server) {
        // offset is converted to a page index of 30 songs
        int page = offset / MyApp.songNumberPerLoad;
        // A request is skipped when all four values match the last one; option and tags compare
        // case-insensitively, and offsets 45 and 59 both give page 1 with 30 per load, so the
        // second is ignored.
        if (!this.option.equalsIgnoreCase(option)
                || !this.tagKey.equalsIgnoreCase(tagKey)
                || !this.tag.equalsIgnoreCase(tag)
                || this.page != page) {
            if (isLoading.compareAndSet(false, true)) {
                // The interceptor field is static and shared, so this replaces whatever callback
                // an earlier call installed; clearing isLoading here lets a later call retry after
                // a connection failure.
                com.evtevik.khmersong.server.HttpInterceptor.apiCallErrorListner = new ApiCallErrorListner() {
                    @Override
                    public void onNoInternet() {
                        if (apiCallListner != null) apiCallListner.onErrorNoIntenet();
                        isLoading.set(false);
                    }
                };
                com.evtevik.khmersong.server.HttpInterceptor.context = contect;

                try {
                    if (apiCallListner != null) {
                        apiCallListner.onLoadStart();
                    }
                    // The query is stored before the request runs, so after a failed or empty load
                    // the same page counts as already loaded and is skipped until reset() runs or
                    // another page is asked for.
                    this.option = option;
                    this.tagKey = tagKey;
                    this.tag = tag;
                    this.page = page;
                    LinkedMultiValueMap<String, String> param = new LinkedMultiValueMap<>();
                    param.add("Limit", MyApp.songNumberPerLoad + "");
                    param.add("Option", option);
                    // The server's Offset parameter carries the page index, not the song offset
                    // passed in.
                    param.add("Offset", "" + page);
                    // tagKey is sent as the parameter name itself, with tag as its value.
                    param.add(tagKey, tag);

                    Response res = server.searchSong(param);

                    Debug.log(new Exception(), new Gson().toJson(param));
                    // Only a reply with code 1 and a non-null list counts as results; any other
                    // reply reports no data.
                    if (res != null && res.getCode() == 1 && res.getData() != null) {
                        if (res.getData().size() > 0) {
                            List<Response.Song> songs = res.getData();


                            if (songs.size() == 0) {
                                if (apiCallListner != null) {
                                    apiCallListner.onLoadFinishWithoutData();
                                }
                            } else {
                                if (apiCallListner != null) {
                                    // Listeners get the raw reply first, then the converted list
                                    // with love flags; without a listener no conversion or
                                    // database lookup happens.
                                    apiCallListner.onLoadFinishWithRawData(songs);

                                    List<Song> newSongs = new ArrayList<>();
                                    for (Response.Song song : songs) {
                                        Song mSong = new Song();
                                        mSong.setTitle(song.getSong_title());
                                        mSong.setSignerName(song.getSinger_name());
                                        mSong.setSingerPhoto(song.getImage_profile());
                                        mSong.setCover(song.getAlbum_cover());
                                        mSong.setCover(song.getAlbum_cover());
                                        mSong.setUrl(song.getSong_url());
                                        mSong.setSongId((int) song.getSong_id());
                                        newSongs.add(mSong);
                                    }


                                    if (newSongs.size() == 0) {
                                        apiCallListner.onLoadFinishWithoutData();
                                    } else {
                                        // mark songs the user has already loved
                                        List<com.evtevik.khmersong.db.SongLove> songLoves = SugarRecord.findWithQuery(com.evtevik.khmersong.db.SongLove.class, "select * from song_love order by id desc");
                                        // Each new song is checked against every loved row, so 30
                                        // songs and 200 loves make 6000 comparisons; the flag is
                                        // only ever set to true here.
                                        for (com.evtevik.khmersong.db.Song mSong : newSongs) {
                                            for (com.evtevik.khmersong.db.SongLove songLove : songLoves) {
                                                if (mSong.getSongId() == songLove.getSongId()) {
                                                    mSong.setLove(true);
                                                }
                                            }
                                        }
                                        apiCallListner.onLoadFinishWithData(newSongs);
                                    }
                                }

                            }

                        } else {
                            if (apiCallListner != null) {
                                apiCallListner.onLoadFinishWithoutData();
                            }
                        }
                    } else {
                        if (apiCallListner != null) {
                            apiCallListner.onLoadFinishWithoutData();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (apiCallListner != null) {
                        // Errors thrown by the request, the conversion or the listener methods all
                        // end here and reach the listener as a message.
                        apiCallListner.onError(e.getMessage());
                    }
                }
                // Runs after both success and a caught exception, so the flag is always released
                // once a started load returns.
                isLoading.set(false);
            }

        }

    }

    /**
     * Reloads the singer table at most once an hour; this method does not use isLoading, so
     * overlapping calls are not prevented.
     */
    @Background
    public void callApiGetSinger(Context contect, Server server, final ApiCallListnerV1 apiCallListner) {
        com.evtevik.khmersong.server.HttpInterceptor.apiCallErrorListner = new ApiCallErrorListner() {
            @Override
            public void onNoInternet() {
                if (apiCallListner != null) apiCallListner.onErrorNoIntenet();
            }
        };
        com.evtevik.khmersong.server.HttpInterceptor.context = contect;
        try {
            Debug.log(new Exception());
            LinkedMultiValueMap<String, String> param = new LinkedMultiValueMap<>();
            long singerLastUpdate = SharedPrefUtils.getLong(contect, "lastCallApiGetSinger");
            long now = System.currentTimeMillis();
            // refresh the singer list at most once an hour
            if ((now - singerLastUpdate) < DateUtils.HOUR_IN_MILLIS) {
                if (apiCallListner != null) {
                    apiCallListner.onLoadFinish(false);
                }
            } else {

                // The request carries an empty parameter map.
                ResponseGetSinger res = server.getSinger(param);
                // When the reply fails these checks or holds no singers, no listener method is
                // called and the stored timestamp is left as it was.
                if (res != null && res.getCode() == 1 && res.getData() != null) {
                    if (res.getData().size() > 0) {
                        List<ResponseGetSinger.Singer> singers = res.getData();
                        Debug.log(new Exception(), singers.size());

                        List<Singer> newSingers = new ArrayList<>();
                        for (ResponseGetSinger.Singer singer : singers) {
                            Singer newSinger = new Singer();
                            newSinger.setSingerId(singer.getSinger_id());
                            newSinger.setSingerName(singer.getSinger_name());
                            newSinger.setImageProfile(singer.getImage_profile());
                            newSingers.add(newSinger);
                        }
                        if (newSingers.size() > 0) {
                            // Deleting before saving replaces the whole table, so singers missing
                            // from the new reply disappear locally.
                            SugarRecord.deleteAll(Singer.class);
                            SugarRecord.saveInTx(newSingers);
                            if (apiCallListner != null) {
                                apiCallListner.onLoadFinish(true);
                            }
                            // The time is stored only after a successful save, so a failed refresh
                            // is tried again on the next call instead of waiting an hour.
                            SharedPrefUtils.setLong(contect, "lastCallApiGetSinger", System.currentTimeMillis());
                        } else {
                            if (apiCallListner != null) {
                                apiCallListner.onLoadFinish(false);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including one from the database or a listener, is passed on as its
            // message; the timestamp is not updated.
            if (apiCallListner != null) {
                apiCallListner.onError(e.getMessage());
            }
        }
    }

    /**
     * Same flow as the singer load but for search keywords, throttled to once a day under its own
     * preference key.
     */
    @Background
    public void callApiGetSearchText(Context contect, Server server, final ApiCallListnerV1 apiCallListner) {

        com.evtevik.khmersong.server.HttpInterceptor.apiCallErrorListner = new ApiCallErrorListner() {
            @Override
            public void onNoInternet() {
                if (apiCallListner != null) {
                    apiCallListner.onErrorNoIntenet();
                    Debug.log(new Exception());
                }
            }
        };
        com.evtevik.khmersong.server.HttpInterceptor.context = contect;
        try {
            long lastUpdate = SharedPrefUtils.getLong(contect, "lastCallApiGetSearchText");
            long now = System.currentTimeMillis();
            // refresh the search texts at most once a day
            if ((now - lastUpdate) < DateUtils.DAY_IN_MILLIS) {
                if (apiCallListner != null) {
                    apiCallListner.onLoadFinish(false);
                }
            } else {
                Debug.log(new Exception());
                ResponseGetSearchText res = server.getSearchText();
                Debug.log(new Exception(), new Gson().toJson(res));
                // As with singers, a failed or empty reply calls no listener method and keeps the
                // old keywords and timestamp.
                if (res != null && res.getCode() == 1 && res.getData() != null) {
                    if (res.getData().size() > 0) {

                        List<ResponseGetSearchText.Text> searchTexts = res.getData();
                        Debug.log(new Exception(), searchTexts.size());

                        List<SearchText> newTexts = new ArrayList<>();
                        for (ResponseGetSearchText.Text text : searchTexts) {
                            SearchText newText = new SearchText();
                            newText.setText(text.getKeyword());
                            newTexts.add(newText);
                        }
                        if (newTexts.size() > 0) {
                            // Keywords are replaced as a whole; only the keyword text of each item
                            // is kept.
                            SugarRecord.deleteAll(SearchText.class);
                            SugarRecord.saveInTx(newTexts);
                            if (apiCallListner != null) {
                                apiCallListner.onLoadFinish(true);
                            }
                            SharedPrefUtils.setLong(contect, "lastCallApiGetSearchText", System.currentTimeMillis());
                        } else {
                            if (apiCallListner != null) {
                                apiCallListner.onLoadFinish(false);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (apiCallListner != null) {
                apiCallListner.onError(e.getMessage());
            }
        }
    }
}
