/*
 * Holds only trackId and doesn't override equals or hashCode, so maps key it by identity.
 */
package model;

public class RemoteAudioTrack {

    private final String trackId;

    public RemoteAudioTrack(String trackId) {
        this.trackId = trackId;
    }

    public String getTrackId() {
        return trackId;
    }
}
