/*
 * An immutable track id and active flag; StatsProcessorTest expects an inactive track to get no
 * sender stats.
 */
package app.stats;

public class LocalAudioTrack {

    private final String trackId;
    private final boolean active;

    public LocalAudioTrack(String trackId, boolean active) {
        this.trackId = trackId;
        this.active = active;
    }

    public String getTrackId() {
        return trackId;
    }

    public boolean isActive() {
        return active;
    }
}
