/*
 * Checks that the four song row types can ride in an Intent as Parcelable extras and come back
 * intact. The extras are put in with ids set, then the ids are cleared and a title is set before
 * the intent is written. Because a Bundle holds the Parcelable objects themselves until
 * writeToParcel, the values read back show the rows' state at write time: null ids and the new
 * title.
 */
package com.evtevik.khmersong.db;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * The song rows go into intents as parcels, saved or not.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    @Test
    public void rowsWithAnOddIdOrNoneGoIntoAnIntentAndComeBackWhole() {
        Song song = new Song();
        SongPlaying playing = new SongPlaying();
        SongLove love = new SongLove();
        SongSearch search = new SongSearch();
        song.id = 3L;
        playing.id = 5L;
        love.id = 7L;
        search.id = 9L;
        Intent intent = new Intent().putExtra("song", song).putExtra("playing", playing).putExtra("love", love).putExtra("search", search);
        // None of the rows carries a file descriptor.
        assertFalse(intent.hasFileDescriptors());

        song.id = playing.id = love.id = search.id = null;
        song.setTitle("Moon Waltz");
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel so the intent is read from its start.
        parcel.setDataPosition(0);
        Intent back = Intent.CREATOR.createFromParcel(parcel);
        // Sets the extras class loader so the song classes can be found when the extras are
        // unparcelled.
        back.setExtrasClassLoader(Song.class.getClassLoader());
        Song songBack = back.getParcelableExtra("song");
        assertEquals("Moon Waltz", songBack.getTitle());
        assertNull(songBack.id);
        assertNull(((SongPlaying) back.getParcelableExtra("playing")).id);
        assertNull(((SongLove) back.getParcelableExtra("love")).id);
        assertNull(((SongSearch) back.getParcelableExtra("search")).id);
        parcel.recycle();
    }
}
