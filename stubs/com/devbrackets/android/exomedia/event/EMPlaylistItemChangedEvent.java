// A stand-in for ExoMedia 2's EMPlaylistItemChangedEvent (not served in that form): the item
// the playlist service has moved to.
package com.devbrackets.android.exomedia.event;

import com.devbrackets.android.exomedia.manager.EMPlaylistManager;

public class EMPlaylistItemChangedEvent {

    private final EMPlaylistManager.PlaylistItem currentItem;
    private final EMPlaylistManager.MediaType mediaType;
    private final boolean hasNext;
    private final boolean hasPrevious;

    public EMPlaylistItemChangedEvent(EMPlaylistManager.PlaylistItem currentItem, EMPlaylistManager.MediaType mediaType, boolean hasNext, boolean hasPrevious) {
        this.currentItem = currentItem;
        this.mediaType = mediaType;
        this.hasNext = hasNext;
        this.hasPrevious = hasPrevious;
    }

    public EMPlaylistManager.PlaylistItem getCurrentItem() {
        return currentItem;
    }

    public EMPlaylistManager.MediaType getMediaType() {
        return mediaType;
    }

    public boolean hasNext() {
        return hasNext;
    }

    public boolean hasPrevious() {
        return hasPrevious;
    }
}
