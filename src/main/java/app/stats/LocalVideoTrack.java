/*
 * The video counterpart of LocalAudioTrack, holding a final videoTrackId and an enabled flag that
 * never change after construction.
 */
package app.stats;

public class LocalVideoTrack {

    private final String videoTrackId;
    private final boolean enabled;

    public LocalVideoTrack(String videoTrackId, boolean enabled) {
        this.videoTrackId = videoTrackId;
        this.enabled = enabled;
    }

    public String getVideoTrackId() {
        return videoTrackId;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
