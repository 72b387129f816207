/*
 * Binds the ExoMedia playlist manager to MediaItem, supplying the application it was built with
 * and AudioService as its media service class.
 */
package com.evtevik.khmersong.player;

import android.app.Application;
import android.app.Service;

import com.devbrackets.android.exomedia.manager.EMPlaylistManager;

public class PlaylistManager extends EMPlaylistManager<MediaItem> {

    private Application mApp;

    public PlaylistManager(Application app){
        super(app);
        this.mApp = app;
    }

    @Override
    protected Application getApplication() {
        return mApp;
    }

    @Override
    protected Class<? extends Service> getMediaServiceClass() {
        return AudioService.class;
    }
}
