// A stand-in for ExoMedia 2's EMAudioFocusCallback (not served in that form): an
// EMPlaylistService that implements it takes the audio focus while it plays.
package com.devbrackets.android.exomedia.listener;

public interface EMAudioFocusCallback {
}
