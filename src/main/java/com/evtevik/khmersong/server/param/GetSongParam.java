package com.evtevik.khmersong.server.param;

/**
 * The get_new_song request as an object (Server.getSong's second form).
 */
public class GetSongParam {
}
