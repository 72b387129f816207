/*
 * Wraps a database Song as the item the ExoMedia playlist manager plays, always as audio and
 * always under playlist id 0, with each getter reading from the wrapped Song.
 */
package com.evtevik.khmersong.player;

import android.net.Uri;
import android.text.TextUtils;

import com.devbrackets.android.exomedia.manager.EMPlaylistManager;
import com.evtevik.khmersong.db.Song;

import evtevik.tool.Debug;

public class MediaItem implements EMPlaylistManager.PlaylistItem {

    private Song mSong;

    public MediaItem(Song song) {
        this.mSong = song;
    }

    public Song getSong() {
        return mSong;
    }

    @Override
    public long getId() {
        return mSong.getSongId();
    }

    @Override
    public long getPlaylistId() {
        return 0;
    }

    @Override
    public boolean isAudio() {
        return true;
    }

    @Override
    public boolean isVideo() {
        return false;
    }

    @Override
    public String getMediaUrl() {

        String url = mSong.getUrl();

        String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";
        url = Uri.encode(url, ALLOWED_URI_CHARS);
        Debug.log(new Exception(), url);
        return url;
    }
    /**
     * Returns the stored URL without the encoding getMediaUrl applies.
     */
    public String getUrlOrigine() {
        return mSong.getUrl();
    }

    @Override
    public String getDownloadedMediaUri() {
        Debug.log(new Exception(), mSong.getFile());
        return mSong.getFile();
    }

    @Override
    public String getThumbnailUrl() {
        // One fixed photo address is reported as no thumbnail by returning an empty string; any
        // other value passes through.
        return mSong.getSingerPhoto().equalsIgnoreCase("http://203.0.113.10/ws_music/singer/17.png")?"":mSong.getSingerPhoto();
    }

    @Override
    public String getArtworkUrl() {
        return !TextUtils.isEmpty(mSong.getSingerPhoto())? mSong.getSingerPhoto():mSong.getSingerPhoto();
    }

    @Override
    public String getTitle() {
        Debug.log(new Exception(), mSong.getTitle());
        return mSong.getTitle();
    }

    @Override
    public String getAlbum() {
        return "";
    }

    @Override
    public String getArtist() {
        return mSong.getSignerName();
    }
}
