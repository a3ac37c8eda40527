/*
 * Feeds StatsExample's reports, or the first one with extra entries put ahead of its own, to one
 * StatsProcessor and takes each CallStats from a queue, where null after two seconds means no
 * callback. Some tests collect twice on the same processor to check totals carried between reports
 * and remote tracks being replaced. remoteAudio is the mutable list the endpoint holds, so
 * changing its element changes what the next collect sees.
 */
package app.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

import model.AudioReceiverStats;
import model.AudioSenderStats;
import model.CallStats;
import model.EndpointStats;
import model.RemoteAudioTrack;
import model.RemoteVideoTrack;
import model.VideoReceiverStats;
import model.VideoSenderStats;

class StatsProcessorTest {

    private final StatsProcessor processor = new StatsProcessor();
    private final BlockingQueue<CallStats> built = new LinkedBlockingQueue<>();
    private final LocalAudioTrack audio = new LocalAudioTrack("local-audio", true);
    private final LocalVideoTrack video = new LocalVideoTrack("local-video", true);
    /**
     * An ArrayList rather than List.of, so a test can replace its element; Endpoint keeps this
     * very list.
     */
    private final List<RemoteAudioTrack> remoteAudio = new ArrayList<>(List.of(new RemoteAudioTrack("remote-audio")));
    private final Endpoint endpoint = new Endpoint(remoteAudio, List.of(new RemoteVideoTrack("remote-video")));

    /** Hands the example's report for step to collectStats and waits for its CallStats. */
    private CallStats collect(int step, List<LocalAudioTrack> audioTracks, List<Endpoint> endpoints) throws Exception {
        return collect(StatsExample.report(step), audioTracks, endpoints);
    }

    private CallStats collect(RTCStatsReport report, List<LocalAudioTrack> audioTracks, List<Endpoint> endpoints) throws Exception {
        // Only the audio tracks and the endpoints vary; the video track list is always the single
        // video track.
        processor.collectStats(report, audioTracks, List.of(video), endpoints, built::add);
        return built.poll(2, TimeUnit.SECONDS);
    }

    /** The example's first report with the given entries ahead of its own. */
    private static RTCStatsReport firstReportAfter(RTCStats... entries) {
        // A LinkedHashMap keeps the extra entries ahead of the example's in its iteration order;
        // putAll comes last, so an extra entry reusing one of the example's ids would be
        // overwritten.
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        for (RTCStats entry : entries) {
            stats.put(entry.getId(), entry);
        }
        stats.putAll(StatsExample.report(1).getStatsMap());
        return new RTCStatsReport(1_000_000L, stats);
    }

    @Test
    void reportBecomesCallStats() throws Exception {
        CallStats stats = collect(1, List.of(audio), List.of(endpoint));

        AudioSenderStats sent = stats.audioSenderStats.get(audio);
        assertEquals(1000, sent.bytesSent);
        assertEquals(10, sent.packetsSent);
        // The report's codec is the mime type "audio/opus"; only the part after the slash is
        // expected.
        assertEquals("opus", sent.codec);
        assertEquals(0.5, sent.audioLevel);
        VideoSenderStats videoSent = stats.videoSenderStats.get(video);
        assertEquals(2, videoSent.layers.size());
        // Two layers, 20000 + 5000 bytes and 20 + 10 packets.
        assertEquals(25000, videoSent.bytesSent);
        assertEquals(30, videoSent.packetsSent);
        assertEquals("VP8", videoSent.codec);
        // 1000 audio plus 25000 video.
        assertEquals(26000, stats.bytesSent);

        EndpointStats received = stats.endpointStats.get(endpoint);
        AudioReceiverStats audioReceived = received.audioReceiverStats.get(remoteAudio.get(0));
        assertEquals(900, audioReceived.bytesReceived);
        // 1 lost over 9 received plus 1 lost.
        assertEquals(0.1, audioReceived.packetsLostRatio, 1e-9);
        VideoReceiverStats videoReceived = received.videoReceiverStats.values().iterator().next();
        assertEquals(24, videoReceived.packetsReceived);
        // 6 lost over 24 received plus 6 lost.
        assertEquals(0.2, videoReceived.packetsLostRatio, 1e-9);
        // 900 + 30000 bytes, and 9 + 24 packets on the next line.
        assertEquals(30900, stats.bytesReceived);
        assertEquals(33, stats.packetsReceived);
        // 1 + 6 = 7 lost over 33 received plus 7 lost, 7/40.
        assertEquals(7.0 / 40, stats.packetsLostRatio, 1e-9);

        assertEquals(0.05, stats.currentRoundTripTime);
        assertEquals(1500000.0, stats.availableOutgoingBitrate);
        assertEquals("wifi", stats.networkType);
        assertEquals("host", stats.localCandidateType);
        assertEquals("srflx", stats.remoteCandidateType);
    }

    @Test
    void entriesWithoutKindOrMediaTypeAreSkipped() throws Exception {
        // Entries with empty member maps and ids unused by the example must change nothing, so the
        // sums equal reportBecomesCallStats' 26000 and 30900.
        CallStats stats = collect(firstReportAfter(new RTCStats(1_000_000L, "track", "T0", new HashMap<>()),
                new RTCStats(1_000_000L, "inbound-rtp", "I0", new HashMap<>()),
                new RTCStats(1_000_000L, "outbound-rtp", "O0", new HashMap<>())), List.of(audio), List.of(endpoint));

        assertEquals(26000, stats.bytesSent);
        assertEquals(30900, stats.bytesReceived);
    }

    @Test
    void eachLayerAddsTheTargetBitrateOfItsSize() throws Exception {
        // A third layer on track TV with only a size, no rid, bytes or packets.
        HashMap<String, Object> small = new HashMap<>(Map.of("mediaType", "video", "trackId", "TV",
                "frameWidth", 320L, "frameHeight", 180L));
        CallStats stats = collect(firstReportAfter(new RTCStats(1_000_000L, "outbound-rtp", "OV3", small)),
                List.of(audio), List.of(endpoint));

        // Expects one per-size figure for each of the three layers: the two from the first report
        // and the 320x180 one added here.
        assertEquals(2100000 + 500000 + 150000, stats.videoSenderStats.get(video).targetBitrate);
    }

    @Test
    void totalsKeepTracksNoLongerListed() throws Exception {
        collect(1, List.of(audio), List.of(endpoint));
        // Report 2 arrives with no tracks listed, so the maps are empty, but the totals keep
        // report 1's 1000 and 30900 rather than report 2's doubled counts.
        CallStats stats = collect(2, List.of(), List.of());

        assertTrue(stats.audioSenderStats.isEmpty());
        assertEquals(1000, stats.audioBytesSent);
        assertEquals(30900, stats.bytesReceived);
    }

    @Test
    void inactiveAudioTrackIsSkipped() throws Exception {
        // The report still holds this track's rtp entry, yet nothing is counted for it.
        CallStats stats = collect(1, List.of(new LocalAudioTrack("local-audio", false)), List.of(endpoint));

        assertTrue(stats.audioSenderStats.isEmpty());
        assertEquals(0, stats.audioBytesSent);
    }

    @Test
    void newRemoteTrackWithTheSameIdReplacesTheOld() throws Exception {
        collect(1, List.of(audio), List.of(endpoint));
        // A new object with the same id; Endpoint holds this list, so the next collect sees only
        // the new track.
        remoteAudio.set(0, new RemoteAudioTrack("remote-audio"));
        CallStats stats = collect(2, List.of(audio), List.of(endpoint));

        // Report 2's 1800 alone; keeping the old track's last 900 as well would give 2700.
        assertEquals(1800, stats.audioBytesReceived);
    }

    @Test
    void noCallbackAfterClose() throws Exception {
        processor.close();

        // Closed before any collect, so the poll times out and returns null.
        assertNull(collect(1, List.of(audio), List.of(endpoint)));
    }
}
