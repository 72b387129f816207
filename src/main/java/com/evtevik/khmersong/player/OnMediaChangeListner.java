/*
 * Callback that receives the playlist service's new MediaState.
 */
package com.evtevik.khmersong.player;

import com.devbrackets.android.exomedia.service.EMPlaylistService;

public interface OnMediaChangeListner {
    public void onMediaStateChanged(EMPlaylistService.MediaState musicState);
}
