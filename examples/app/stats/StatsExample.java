/*
 * Runs StatsProcessor over hand-built reports and prints each CallStats it builds. main creates
 * the tracks and the endpoint once and passes the same objects with every report, because the
 * result maps are keyed by these objects. It waits on a latch for both callbacks before closing,
 * then hands over a third report, which a closed processor is expected to ignore. report builds a
 * WebRTC-shaped stats map whose counters grow with step, and StatsProcessorTest reuses it, so its
 * numbers are that test's expected values.
 */
package app.stats;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

import model.CallStats;
import model.RemoteAudioTrack;
import model.RemoteVideoTrack;

/**
 * StatsProcessor as a peer connection's stats callback drives it: two reports by hand for one
 * local audio and video track and one endpoint with a remote audio and video track, then close.
 */
public class StatsExample {

    public static void main(String[] args) throws Exception {
        LocalAudioTrack audio = new LocalAudioTrack("local-audio", true);
        LocalVideoTrack video = new LocalVideoTrack("local-video", true);
        // These ids match the trackIdentifier values that report writes into the track entries.
        Endpoint endpoint = new Endpoint(List.of(new RemoteAudioTrack("remote-audio")),
                List.of(new RemoteVideoTrack("remote-video")));
        StatsProcessor processor = new StatsProcessor();
        // A callback may arrive after collectStats returns, so main waits for both callbacks here
        // before it closes the processor.
        CountDownLatch built = new CountDownLatch(2);
        StatsProcessor.StatsCallback callback = stats -> {
            print(stats);
            built.countDown();
        };
        // Steps 1 and 2 are one second apart in report time, and every counter doubles between
        // them.
        for (int step = 1; step <= 2; step++) {
            processor.collectStats(report(step), List.of(audio), List.of(video), List.of(endpoint), callback);
        }
        built.await();
        processor.close();
        // A closed processor is expected to give no callback, so this third report prints nothing.
        processor.collectStats(report(3), List.of(audio), List.of(video), List.of(endpoint), callback);
    }

    /**
     * A report as WebRTC hands one over, its counters growing with step: the "track" entries, the
     * rtp entries pointing back at them by trackId (two layers for video), sources, codecs and the
     * selected candidate pair.
     */
    static RTCStatsReport report(int step) {
        // Report time is in microseconds, so step 2 gives 2,000,000.
        long timestampUs = step * 1_000_000L;
        Map<String, RTCStats> stats = new HashMap<>();
        // A local track entry has remoteSource false and links through mediaSourceId to media
        // source SA, which carries the audio level of 0.5.
        add(stats, timestampUs, "track", "TA", "trackIdentifier", "local-audio", "kind", "audio",
                "remoteSource", false, "mediaSourceId", "SA");
        add(stats, timestampUs, "media-source", "SA", "audioLevel", 0.5);
        // Byte counters are BigInteger and packet counts are Long; only this entry names transport
        // T, which leads to the selected candidate pair.
        add(stats, timestampUs, "outbound-rtp", "OA", "mediaType", "audio", "trackId", "TA", "transportId", "T",
                "bytesSent", BigInteger.valueOf(1000L * step), "packetsSent", 10L * step, "codecId", "CA");
        add(stats, timestampUs, "track", "TV", "trackIdentifier", "local-video", "kind", "video",
                "remoteSource", false, "mediaSourceId", "SV");
        add(stats, timestampUs, "media-source", "SV", "width", 1280L, "height", 720L, "framesPerSecond", 30.0);
        // Two outbound entries share trackId TV, one per rid, so the video sent at step 1 is 20000
        // + 5000 = 25000 bytes and 20 + 10 = 30 packets.
        add(stats, timestampUs, "outbound-rtp", "OV1", "mediaType", "video", "trackId", "TV", "rid", "f",
                "bytesSent", BigInteger.valueOf(20000L * step), "packetsSent", 20L * step, "codecId", "CV",
                "frameWidth", 1280L, "frameHeight", 720L, "framesPerSecond", 30.0);
        add(stats, timestampUs, "outbound-rtp", "OV2", "mediaType", "video", "trackId", "TV", "rid", "h",
                "bytesSent", BigInteger.valueOf(5000L * step), "packetsSent", 10L * step, "codecId", "CV",
                "frameWidth", 640L, "frameHeight", 360L, "framesPerSecond", 15.0);
        // Remote track entries have remoteSource true; jitterBufferMs here and packetsLost below
        // are boxed int, unlike the Long counts.
        add(stats, timestampUs, "track", "RA", "trackIdentifier", "remote-audio", "kind", "audio",
                "remoteSource", true, "jitterBufferMs", 40, "audioLevel", 0.25);
        // Each step adds 1 lost and 9 received packets, so the loss ratio is 1 / (9 + 1) = 0.1 at
        // every step.
        add(stats, timestampUs, "inbound-rtp", "IA", "mediaType", "audio", "trackId", "RA",
                "bytesReceived", BigInteger.valueOf(900L * step), "packetsReceived", 9L * step,
                "packetsLost", step, "codecId", "CA");
        add(stats, timestampUs, "track", "RV", "trackIdentifier", "remote-video", "kind", "video",
                "remoteSource", true, "frameWidth", 640L, "frameHeight", 480L, "jitterBufferMs", 60);
        // Each step adds 6 lost and 24 received packets, so the loss ratio is 6 / (24 + 6) = 0.2.
        add(stats, timestampUs, "inbound-rtp", "IV", "mediaType", "video", "trackId", "RV",
                "bytesReceived", BigInteger.valueOf(30000L * step), "packetsReceived", 24L * step,
                "packetsLost", 6 * step, "framesPerSecond", 25.0, "codecId", "CV");
        // Codec entries hold full mime types, and the test expects only the part after the slash,
        // "opus" and "VP8".
        add(stats, timestampUs, "codec", "CA", "mimeType", "audio/opus");
        add(stats, timestampUs, "codec", "CV", "mimeType", "video/VP8");
        // The chain T to CP, then to LC and RC, is where the expected round trip, outgoing
        // bitrate, network type and candidate types sit.
        add(stats, timestampUs, "transport", "T", "selectedCandidatePairId", "CP");
        add(stats, timestampUs, "candidate-pair", "CP", "localCandidateId", "LC", "remoteCandidateId", "RC",
                "availableOutgoingBitrate", 1500000.0, "currentRoundTripTime", 0.05);
        add(stats, timestampUs, "local-candidate", "LC", "networkType", "wifi", "candidateType", "host");
        add(stats, timestampUs, "remote-candidate", "RC", "candidateType", "srflx");
        // The map is keyed by id, so a repeated id replaces the earlier entry.
        return new RTCStatsReport(timestampUs, stats);
    }

    private static void add(Map<String, RTCStats> stats, long timestampUs, String type, String id, Object... members) {
        HashMap<String, Object> map = new HashMap<>();
        // members alternate name and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last name, and a repeated name keeps its last value.
        for (int i = 0; i < members.length; i += 2) {
            map.put((String) members[i], members[i + 1]);
        }
        stats.put(id, new RTCStats(timestampUs, type, id, map));
    }

    private static void print(CallStats stats) {
        // CallStats.timestampUs is a double, hence %.0f.
        System.out.printf("call at %.0f us: sent %d bytes in %d packets, received %d bytes in %d packets,"
                        + " lost %d (ratio %.3f, audio %.3f, video %.3f)%n", stats.timestampUs, stats.bytesSent,
                stats.packetsSent, stats.bytesReceived, stats.packetsReceived, stats.packetsLost,
                stats.packetsLostRatio, stats.audioPacketsLostRatio, stats.videoPacketsLostRatio);
        // The maps are keyed by the track objects main passed in, so the ids are read back from
        // those objects.
        stats.audioSenderStats.forEach((track, s) -> System.out.printf("  local audio %s: %d bytes, %s%n",
                track.getTrackId(), s.bytesSent, s.codec));
        stats.videoSenderStats.forEach((track, s) -> System.out.printf("  local video %s: %d bytes in %d layers, %s%n",
                track.getVideoTrackId(), s.bytesSent, s.layers.size(), s.codec));
        stats.endpointStats.forEach((endpoint, e) -> {
            e.audioReceiverStats.forEach((track, s) -> System.out.printf("  remote audio %s: %d bytes, lost %d, %s%n",
                    track.getTrackId(), s.bytesReceived, s.packetsLost, s.codec));
            e.videoReceiverStats.forEach((track, s) -> System.out.printf("  remote video %s: %d bytes, lost %d, %s%n",
                    track.getVideoTrackId(), s.bytesReceived, s.packetsLost, s.codec));
        });
        System.out.printf("  round trip %.3f s, outgoing bitrate %.0f, %s network, candidates %s -> %s%n",
                stats.currentRoundTripTime, stats.availableOutgoingBitrate, stats.networkType,
                stats.localCandidateType, stats.remoteCandidateType);
    }
}
