/*
 * Holds one endpoint's remote audio and video track lists exactly as given, keeping them by
 * reference, so a caller's later changes to a list show through; StatsProcessorTest relies on this
 * when it swaps a track.
 */
package app.stats;

import java.util.List;

import model.RemoteAudioTrack;
import model.RemoteVideoTrack;

public class Endpoint {

    private final List<RemoteAudioTrack> audioTracks;
    private final List<RemoteVideoTrack> videoTracks;

    public Endpoint(List<RemoteAudioTrack> audioTracks, List<RemoteVideoTrack> videoTracks) {
        this.audioTracks = audioTracks;
        this.videoTracks = videoTracks;
    }

    public List<RemoteAudioTrack> getAudioTracks() {
        return audioTracks;
    }

    public List<RemoteVideoTrack> getVideoTracks() {
        return videoTracks;
    }
}
