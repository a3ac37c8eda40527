/*
 * Whole-call figures built from one report: maps per track and endpoint, plus audio, video and
 * overall totals. With StatsExample's first report, bytesSent is 1000 audio plus 25000 video, or
 * 26000, and packetsLostRatio is 7 lost over 33 received plus 7, or 7/40. StatsProcessorTest
 * expects the totals to keep the last counts of tracks that are no longer listed.
 */
package model;

import java.util.Map;

import app.stats.Endpoint;
import app.stats.LocalAudioTrack;
import app.stats.LocalVideoTrack;

public class CallStats {
    public double timestampUs;
    public Map<LocalAudioTrack, AudioSenderStats> audioSenderStats;
    public Map<LocalVideoTrack, VideoSenderStats> videoSenderStats;
    public Map<Endpoint, EndpointStats> endpointStats;
    public long audioBytesSent;
    public long audioPacketsSent;
    public long videoBytesSent;
    public long videoPacketsSent;
    public long bytesSent;
    public long packetsSent;
    public long audioBytesReceived;
    public long audioPacketsReceived;
    public long videoBytesReceived;
    public long videoPacketsReceived;
    public long bytesReceived;
    public long packetsReceived;
    public long audioPacketsLost;
    public long videoPacketsLost;
    public long packetsLost;
    public double audioPacketsLostRatio;
    public double videoPacketsLostRatio;
    public double packetsLostRatio;
    public double availableOutgoingBitrate;
    public double currentRoundTripTime;
    public String networkType;
    public String localCandidateType;
    public String remoteCandidateType;
}
