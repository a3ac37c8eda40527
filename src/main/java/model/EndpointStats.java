/*
 * Receive figures for one endpoint, keyed by track object; a new RemoteAudioTrack with the same id
 * is expected to replace the old one in the totals, giving 1800, not 900 + 1800.
 */
package model;

import java.util.Map;

public class EndpointStats {
    public double timestampUs;
    public Map<RemoteAudioTrack, AudioReceiverStats> audioReceiverStats;
    public Map<RemoteVideoTrack, VideoReceiverStats> videoReceiverStats;
    public long audioBytesReceived;
    public long audioPacketsReceived;
    public long audioPacketsLost;
    public long videoBytesReceived;
    public long videoPacketsReceived;
    public long videoPacketsLost;
    public long bytesReceived;
    public long packetsReceived;
}
