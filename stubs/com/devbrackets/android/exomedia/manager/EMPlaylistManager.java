// A stand-in for ExoMedia 2's EMPlaylistManager (not served in that form): keeps the playlist and
// what its service last reported, hands the reports on to the registered callbacks, and sends the
// player commands to the service by startService.
package com.devbrackets.android.exomedia.manager;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.devbrackets.android.exomedia.event.EMMediaProgressEvent;
import com.devbrackets.android.exomedia.event.EMPlaylistItemChangedEvent;
import com.devbrackets.android.exomedia.listener.EMPlaylistServiceCallback;
import com.devbrackets.android.exomedia.service.EMPlaylistService;

import java.util.ArrayList;
import java.util.List;

public abstract class EMPlaylistManager<I extends EMPlaylistManager.PlaylistItem> implements EMPlaylistServiceCallback {

    public interface PlaylistItem {
        long getId();

        long getPlaylistId();

        boolean isAudio();

        boolean isVideo();

        String getMediaUrl();

        String getDownloadedMediaUri();

        String getThumbnailUrl();

        String getArtworkUrl();

        String getTitle();

        String getAlbum();

        String getArtist();
    }

    public enum MediaType {
        AUDIO, VIDEO
    }

    private List<I> playList;
    private int currentIndex;
    private long playListId = -1;
    private EMPlaylistService.MediaState currentMediaState = EMPlaylistService.MediaState.STOPPED;
    private EMMediaProgressEvent currentProgress;
    private EMPlaylistItemChangedEvent currentItemChangedEvent;
    private final List<EMPlaylistServiceCallback> callbacks = new ArrayList<>();

    /**
     * The application is reached through getApplication().
     */
    public EMPlaylistManager(Application application) {
    }

    protected abstract Application getApplication();

    protected abstract Class<? extends Service> getMediaServiceClass();

    /**
     * The list is kept as given (not copied), so items added to it later are part of the playlist.
     */
    public void setParameters(List<I> items, int startIndex) {
        playList = items;
        currentIndex = startIndex;
    }

    public void setPlaylistId(long playListId) {
        this.playListId = playListId;
    }

    public long getPlayListId() {
        return playListId;
    }

    public int getPlayListSize() {
        return playList == null ? 0 : playList.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    /**
     * Returns null when the index is outside the playlist.
     */
    public I getCurrentItem() {
        return currentIndex >= 0 && currentIndex < getPlayListSize() ? playList.get(currentIndex) : null;
    }

    public boolean isNextAvailable() {
        return currentIndex + 1 < getPlayListSize();
    }

    public EMPlaylistService.MediaState getCurrentMediaState() {
        return currentMediaState;
    }

    public EMMediaProgressEvent getCurrentProgress() {
        return currentProgress;
    }

    public EMPlaylistItemChangedEvent getCurrentItemChangedEvent() {
        return currentItemChangedEvent;
    }

    public void registerServiceCallbacks(EMPlaylistServiceCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unRegisterServiceCallbacks(EMPlaylistServiceCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Plays the current item from seekPosition (ms); with startPaused it is only prepared.
     */
    public void play(int seekPosition, boolean startPaused) {
        Intent intent = serviceIntent(EMPlaylistService.ACTION_PLAY);
        intent.putExtra(EMPlaylistService.EXTRA_POSITION, seekPosition);
        intent.putExtra(EMPlaylistService.EXTRA_START_PAUSED, startPaused);
        getApplication().startService(intent);
    }

    public void invokePausePlay() {
        getApplication().startService(serviceIntent(EMPlaylistService.ACTION_PAUSE_PLAY));
    }

    /**
     * The index moves at once; past the last item it stands at the size, and the service stops.
     */
    public void invokeNext() {
        if (currentIndex < getPlayListSize()) {
            currentIndex++;
        }
        getApplication().startService(serviceIntent(EMPlaylistService.ACTION_NEXT));
    }

    /**
     * On the first item the service plays it again from the start.
     */
    public void invokePrevious() {
        if (currentIndex > 0) {
            currentIndex--;
        }
        getApplication().startService(serviceIntent(EMPlaylistService.ACTION_PREVIOUS));
    }

    public void invokeStop() {
        getApplication().startService(serviceIntent(EMPlaylistService.ACTION_STOP));
    }

    public void invokeSeekStarted() {
        getApplication().startService(serviceIntent(EMPlaylistService.ACTION_SEEK_STARTED));
    }

    public void invokeSeekEnded(int seekPosition) {
        Intent intent = serviceIntent(EMPlaylistService.ACTION_SEEK_ENDED);
        intent.putExtra(EMPlaylistService.EXTRA_POSITION, seekPosition);
        getApplication().startService(intent);
    }

    private Intent serviceIntent(String action) {
        Intent intent = new Intent(getApplication(), getMediaServiceClass());
        intent.setAction(action);
        return intent;
    }

    // The service reports here; each report is kept and handed on to the registered callbacks.

    @Override
    public boolean onPlaylistItemChanged(PlaylistItem currentItem, MediaType mediaType, boolean hasNext, boolean hasPrevious) {
        currentItemChangedEvent = new EMPlaylistItemChangedEvent(currentItem, mediaType, hasNext, hasPrevious);
        boolean handled = false;
        for (EMPlaylistServiceCallback callback : new ArrayList<>(callbacks)) {
            handled |= callback.onPlaylistItemChanged(currentItem, mediaType, hasNext, hasPrevious);
        }
        return handled;
    }

    @Override
    public boolean onMediaStateChanged(EMPlaylistService.MediaState mediaState) {
        currentMediaState = mediaState;
        boolean handled = false;
        for (EMPlaylistServiceCallback callback : new ArrayList<>(callbacks)) {
            handled |= callback.onMediaStateChanged(mediaState);
        }
        return handled;
    }

    @Override
    public boolean onProgressUpdated(EMMediaProgressEvent event) {
        currentProgress = event;
        boolean handled = false;
        for (EMPlaylistServiceCallback callback : new ArrayList<>(callbacks)) {
            handled |= callback.onProgressUpdated(event);
        }
        return handled;
    }
}
