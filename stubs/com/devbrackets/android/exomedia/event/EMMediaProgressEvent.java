// A stand-in for ExoMedia 2's EMMediaProgressEvent (not served in that form): the playback
// position, duration and buffered part of the playing item.
package com.devbrackets.android.exomedia.event;

public class EMMediaProgressEvent {

    private final long position;
    private final long duration;
    private final float bufferPercentFloat;

    /**
     * Times are in milliseconds; the buffered part is a fraction from 0 to 1.
     */
    public EMMediaProgressEvent(long position, long duration, float bufferPercentFloat) {
        this.position = position;
        this.duration = duration;
        this.bufferPercentFloat = bufferPercentFloat;
    }

    public long getPosition() {
        return position;
    }

    public long getDuration() {
        return duration;
    }

    public float getBufferPercentFloat() {
        return bufferPercentFloat;
    }
}
