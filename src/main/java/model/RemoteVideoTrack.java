/*
 * Like RemoteAudioTrack but with videoTrackId; it has no equals override, so maps key it by
 * identity.
 */
package model;

public class RemoteVideoTrack {

    private final String videoTrackId;

    public RemoteVideoTrack(String videoTrackId) {
        this.videoTrackId = videoTrackId;
    }

    public String getVideoTrackId() {
        return videoTrackId;
    }
}
