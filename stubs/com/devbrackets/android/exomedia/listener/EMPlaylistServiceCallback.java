// A stand-in for ExoMedia 2's EMPlaylistServiceCallback (not served in that form): what an
// EMPlaylistManager hands on from its playlist service.
package com.devbrackets.android.exomedia.listener;

import com.devbrackets.android.exomedia.event.EMMediaProgressEvent;
import com.devbrackets.android.exomedia.manager.EMPlaylistManager;
import com.devbrackets.android.exomedia.service.EMPlaylistService;

public interface EMPlaylistServiceCallback {

    /**
     * Each method returns true when it handled the report.
     */
    boolean onPlaylistItemChanged(EMPlaylistManager.PlaylistItem currentItem, EMPlaylistManager.MediaType mediaType, boolean hasNext, boolean hasPrevious);

    boolean onMediaStateChanged(EMPlaylistService.MediaState mediaState);

    boolean onProgressUpdated(EMMediaProgressEvent event);
}
