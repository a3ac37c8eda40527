/*
 * Turns a WebRTC stats report into one CallStats snapshot on a single background thread, matching
 * report entries to the caller's local audio and video tracks and to each endpoint's remote
 * tracks. collectStats queues the work on the executor. The synchronized buildCallStats sorts the
 * report's entries into sender, receiver and media-source lists, fills per-track objects, sums
 * totals, reads the selected candidate pair through a transport, and then hands the result to the
 * callback. Three maps keep per-track and per-endpoint results between reports, so totals cover
 * every entry stored so far. close stops the executor and nulls those maps, and any build that
 * runs afterwards returns early.
 */
package app.stats;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

import model.AudioReceiverStats;
import model.AudioSenderStats;
import model.CallStats;
import model.EndpointStats;
import model.RemoteAudioTrack;
import model.RemoteVideoTrack;
import model.VideoLayerStats;
import model.VideoReceiverStats;
import model.VideoSenderStats;

import util.AppLog;

class StatsProcessor {

    /**
     * One worker thread runs the queued builds one after another in submission order. close stops
     * it, and collectStats checks it before queuing.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The three maps are keyed by track or endpoint object and outlive a single report, so each
     * call's totals also include values stored by earlier calls. close sets them to null, and
     * buildCallStats treats that as the stopped state.
     */
    private HashMap<LocalAudioTrack, AudioSenderStats> audioSenderStats = new HashMap<>();
    private HashMap<LocalVideoTrack, VideoSenderStats> videoSenderStats = new HashMap<>();
    private HashMap<Endpoint, EndpointStats> endpointStats = new HashMap<>();


    /**
     * Synchronized with close, so a build and the clearing of the maps never interleave. It needs
     * all three maps to be non-null and finishes by calling the callback exactly once, unless it
     * returns at the stopped check or an exception is thrown.
     */
    private synchronized void buildCallStats(
            RTCStatsReport report,
            List<LocalAudioTrack> localAudioTracks,
            List<LocalVideoTrack> localVideoTracks,
            List<Endpoint> endpoints,
            StatsCallback callback) {

        // A task that was queued before close but runs after it lands here and returns without
        // calling the callback.
        if (audioSenderStats == null || videoSenderStats == null || endpointStats == null) {
            AppLog.warn("PCStatisticsProcessing: buildCallStats: processing was stopped");
            return;
        }

        CallStats callStats = new CallStats();

        // Each list mixes two kinds of entry. Sender and receiver lists hold both "track" entries
        // and rtp entries. Track entries are later found by their trackIdentifier member, and rtp
        // entries by a trackId member that points at a track entry's id.
        ArrayList<RTCStats> audioSenders = new ArrayList<>();
        ArrayList<RTCStats> videoSenders = new ArrayList<>();
        ArrayList<RTCStats> audioReceivers  = new ArrayList<>();
        ArrayList<RTCStats> videoReceivers = new ArrayList<>();
        ArrayList<RTCStats> mediaSources = new ArrayList<>();

        //собираем сначала всё что получно для дальнейшей сортировки
        for (Map.Entry<String, RTCStats> entry : report.getStatsMap().entrySet()) {

            // The whole report is scanned once before any matching. Map iteration order decides
            // which entry comes first when several match later.
            RTCStats rtcStats = entry.getValue();

            //track
            if (rtcStats.getType().equals("track")) {
                Map<String, Object> members = rtcStats.getMembers();

                String kind = (String)members.get("kind");
                // A direct cast: a member that is present but not a String or Boolean throws
                // ClassCastException here.
                Boolean remoteSource = (Boolean) members.get("remoteSource");

                // An entry missing either member is skipped whole. Its type is "track", so none of
                // the checks below would have taken it.
                if ((kind == null) || (remoteSource == null))
                    continue;

                // Exactly one of the four pairs can hold. A track whose kind is neither "audio"
                // nor "video" lands in no list.
                if (kind.equals("audio") && remoteSource.booleanValue() == false) {
                    audioSenders.add(rtcStats);
                }
                if (kind.equals("audio") && remoteSource.booleanValue() == true) {
                    audioReceivers.add(rtcStats);
                }
                if (kind.equals("video") && remoteSource.booleanValue() == false) {
                    videoSenders.add(rtcStats);
                }
                if (kind.equals("video")  && remoteSource.booleanValue() == true) {
                    videoReceivers.add(rtcStats);
                }
            }

            //inbound-rtp
            if (rtcStats.getType().equals("inbound-rtp")) {
                // Inbound rtp entries join the receiver lists. A mediaType other than audio or
                // video falls through the switch and is ignored.
                String mediaType = (String) rtcStats.getMembers().get("mediaType");
                if (mediaType == null)
                    continue;

                switch (mediaType) {
                    case "audio":
                        audioReceivers.add(rtcStats);
                        break;
                    case "video":
                        videoReceivers.add(rtcStats);
                }
            }

            //outbound-rtp
            if (rtcStats.getType().equals("outbound-rtp")) {
                // Outbound rtp entries join the sender lists the same way. A null mediaType skips
                // the entry, and an unknown value is ignored.
                String mediaType = (String) rtcStats.getMembers().get("mediaType");
                if (mediaType == null)
                    continue;

                switch (mediaType) {
                    case "audio":
                        audioSenders.add(rtcStats);
                        break;
                    case "video":
                        videoSenders.add(rtcStats);
                }
            }

            //media-source
            if (rtcStats.getType().equals("media-source")) {
                // Media-source entries are kept without regard to kind, because audio and video
                // senders both look them up by exact id.
                mediaSources.add(rtcStats);
            }
        }

        //сбор статы по отправляемым аудиопотокам
        callStats.audioSenderStats = new HashMap<>();
        // Declared outside the loop, so each active audio sender that has an outbound rtp entry
        // overwrites it and the last one wins. Only audio senders set it. With none, the network
        // fields of callStats at the end are left unset.
        RTCStats transport = null;
        for (LocalAudioTrack sender : localAudioTracks) {
            // An inactive track gets no entry this time. An entry stored by an earlier call stays
            // in audioSenderStats and still adds to the totals below.
            if (!sender.isActive())
                continue;

            // An entry is stored even when the report has no matching track entry, and its fields
            // then keep their defaults.
            AudioSenderStats as = new AudioSenderStats();

            RTCStats found = findByMember(audioSenders, "trackIdentifier", sender.getTrackId());
            if (found != null) {
                as.timestampUs = found.getTimestampUs();

                //media-source
                if (found.getMembers().containsKey("mediaSourceId")) {
                    // mediaSourceId links the track entry to a media-source entry. audioLevel is
                    // read there and becomes 0 when it is missing or null.
                    String id = (String) found.getMembers().get("mediaSourceId");
                    if (id != null) {
                        RTCStats am = findById(mediaSources, id);
                        if (am != null) {
                            Double audioLevel = (Double) am.getMembers().get("audioLevel");
                            as.audioLevel = (audioLevel != null) ? audioLevel.doubleValue() : 0;
                        }
                    }
                }

                //outbound-rtp;
                RTCStats rtp = findByMember(audioSenders, "trackId", found.getId());
                // The outbound rtp entry is the one whose trackId equals the id of the track entry
                // found above. Without it, byte, packet and codec fields stay at their defaults.
                if (rtp != null) {

                    String transportId = (String) rtp.getMembers().get("transportId");
                    transport = report.getStatsMap().get(transportId);

                    if (rtp.getMembers().containsKey("bytesSent")) {
                        // bytesSent arrives as a BigInteger and packetsSent as a Long. longValue
                        // keeps only the low 64 bits of the BigInteger.
                        BigInteger data = (BigInteger) rtp.getMembers().get("bytesSent");
                        as.bytesSent = (data != null) ? data.longValue() : 0;
                    }

                    if (rtp.getMembers().containsKey("packetsSent")) {
                        Long data = (Long) rtp.getMembers().get("packetsSent");
                        as.packetsSent = (data != null) ? data.longValue() : 0;
                    }

                    String codecId = (String) rtp.getMembers().get("codecId");
                    // getCodecName accepts a null codec and returns null for it.
                    RTCStats codec = report.getStatsMap().get(codecId);
                    as.codec = getCodecName(codec);
                }
            }

            // The same object goes into the map that outlives the call and into this call's
            // snapshot.
            audioSenderStats.put(sender, as);
            callStats.audioSenderStats.put(sender, as);
        }

        // Totals are summed over the persistent map, not only over this call's active tracks.
        if (audioSenderStats != null) {
            for (Map.Entry<LocalAudioTrack, AudioSenderStats> entry : audioSenderStats.entrySet()) {
                callStats.audioBytesSent += entry.getValue().bytesSent;
                callStats.audioPacketsSent += entry.getValue().packetsSent;
            }
        }

        //сбор статы по отправляемым видеопотокам
        callStats.videoSenderStats = new HashMap<>();
        for (LocalVideoTrack sender : localVideoTracks) {
            // Unlike audio, a video sender gets an entry only when a matching track entry exists.
            // Null and disabled tracks are skipped.
            if (sender == null)
                continue;

            if (!sender.isEnabled())
                continue;

            RTCStats found = findByMember(videoSenders, "trackIdentifier", sender.getVideoTrackId());
            if (found != null) {
                VideoSenderStats vs = new VideoSenderStats();

                vs.timestampUs = found.getTimestampUs();

                vs.layers = new ArrayList<>();

                //outbound-rtp;
                List<RTCStats> foundMembers = filterByMember(videoSenders, "trackId", found.getId());
                for(RTCStats rtp : foundMembers) {
                    // Each layer also adds a fixed amount to targetBitrate based on its pixel
                    // count. For example, 640x360 gives 230400 pixels, which is above 76800
                    // (320x240) and within 307200 (640x480), so it adds 500000. A layer with no
                    // frame size gives 0 pixels and adds 150000.
                    VideoLayerStats layer = new VideoLayerStats();

                    if (rtp.getMembers().containsKey("rid")) {
                        layer.rid = (String) rtp.getMembers().get("rid");
                    }

                    if (rtp.getMembers().containsKey("bytesSent")) {
                        BigInteger data = (BigInteger) rtp.getMembers().get("bytesSent");
                        layer.bytesSent = (data != null) ? data.longValue() : 0;
                        // Sender bytes and packets are the sums over all layers.
                        vs.bytesSent += layer.bytesSent;
                    }

                    if (rtp.getMembers().containsKey("packetsSent")) {
                        Long data = (Long) rtp.getMembers().get("packetsSent");
                        layer.packetsSent = (data != null) ? data.longValue() : 0;
                        vs.packetsSent += layer.packetsSent;
                    }

                    if (rtp.getMembers().containsKey("codecId")) {
                        String codecId = (String) rtp.getMembers().get("codecId");
                        RTCStats codec = report.getStatsMap().get(codecId);
                        // vs.codec is overwritten by each layer that has a codecId, so the last
                        // such layer's codec is kept.
                        vs.codec = getCodecName(codec);
                    }

                    if (rtp.getMembers().containsKey("frameWidth")) {
                        Long data = (Long) rtp.getMembers().get("frameWidth");
                        layer.frameWidth = (data != null) ? data.intValue() : 0;
                    }

                    if (rtp.getMembers().containsKey("frameHeight")) {
                        Long data = (Long) rtp.getMembers().get("frameHeight");
                        layer.frameHeight = (data != null) ? data.intValue() : 0;
                    }

                    if (rtp.getMembers().containsKey("framesPerSecond")) {
                        Double data = (Double) rtp.getMembers().get("framesPerSecond");
                        // framesPerSecond is cut to an int, so 29.97 becomes 29.
                        layer.framesPerSecond = (data != null) ? data.intValue() : 0;
                    }

                    //расчет для динамики битрейта
                    if (layer.frameWidth * layer.frameHeight <= 320 * 240)
                        vs.targetBitrate += 150000;
                    else if (layer.frameWidth * layer.frameHeight <= 640 * 480)
                        vs.targetBitrate += 500000;
                        else
                            vs.targetBitrate += 2100000;

                    vs.layers.add(layer);
                }

                //video-source
                if (found.getMembers().containsKey("mediaSourceId")) {
                    String id = (String) found.getMembers().get("mediaSourceId");
                    // Width, height and frame rate here come from the media source, separate from
                    // the per-layer encoded sizes above.
                    if (id != null && !mediaSources.isEmpty()) {
                        RTCStats vm = findById(mediaSources, id);
                        if (vm != null) {
                            if (vm.getMembers().containsKey("width")) {
                                Long width = (Long) vm.getMembers().get("width");
                                vs.width = (width != null) ? width.intValue() : 0;
                            }
                            if (vm.getMembers().containsKey("height")) {
                                Long height = (Long) vm.getMembers().get("height");
                                vs.height = (height != null) ? height.intValue() : 0;
                            }
                            if (vm.getMembers().containsKey("framesPerSecond")) {
                                Double fps = (Double) vm.getMembers().get("framesPerSecond");
                                vs.framesPerSecond = (fps != null) ? fps.intValue() : 0;
                            }
                        }
                    }
                }

                // Stored in the persistent map and in this call's snapshot, as with audio.
                videoSenderStats.put(sender, vs);
                callStats.videoSenderStats.put(sender, vs);
            }
        }

        // Summed over every video sender stored so far, including ones disabled in this call.
        for (Map.Entry<LocalVideoTrack, VideoSenderStats> entry : videoSenderStats.entrySet()) {
            callStats.videoBytesSent += entry.getValue().bytesSent;
            callStats.videoPacketsSent += entry.getValue().packetsSent;
        }

        // Call-wide sent totals are audio plus video.
        callStats.bytesSent = callStats.audioBytesSent + callStats.videoBytesSent;
        callStats.packetsSent = callStats.audioPacketsSent + callStats.videoPacketsSent;

        callStats.endpointStats = new HashMap<>();

        //сбор статы по принимаемым потокам
        for (Endpoint ue : endpoints) {

            // ts is this call's snapshot and holds only the tracks the endpoint has now. tss is
            // the persistent record, reused from endpointStats or created on first sight, and it
            // gathers tracks across calls.
            EndpointStats ts = new EndpointStats();

            ts.audioReceiverStats = new HashMap<>();
            ts.videoReceiverStats = new HashMap<>();

            EndpointStats tss = endpointStats.get(ue);

            if (tss == null) {
                tss = new EndpointStats();

                tss.audioReceiverStats = new HashMap<>();
                tss.videoReceiverStats = new HashMap<>();
            }

            // Every remote audio track gets an entry, with defaults when the report has no
            // matching track entry.
            for (RemoteAudioTrack receiver : ue.getAudioTracks()) {

                AudioReceiverStats ar = new AudioReceiverStats();

                RTCStats found = findByMember(audioReceivers, "trackIdentifier", receiver.getTrackId());
                if (found != null) {
                    ar.timestampUs = found.getTimestampUs();

                    // jitterBufferMs is cast to Integer, while byte counters below are BigInteger
                    // and packet counts Long.
                    if (found.getMembers().containsKey("jitterBufferMs")) {
                        Integer v = (Integer) found.getMembers().get("jitterBufferMs");
                        ar.jitterBufferMs = (v != null) ? v.intValue() : 0;
                    }

                    if (found.getMembers().containsKey("audioLevel")) {
                        Double v = (Double) found.getMembers().get("audioLevel");
                        ar.audioLevel = (v != null) ? v.doubleValue() : 0;
                    }

                    //inbound-rtp;
                    RTCStats rtp = findByMember(audioReceivers, "trackId", found.getId());
                    // The inbound rtp entry is found through its trackId, which points at the
                    // track entry's id.
                    if (rtp != null) {

                        if (rtp.getMembers().containsKey("bytesReceived")) {
                            BigInteger data = (BigInteger) rtp.getMembers().get("bytesReceived");
                            ar.bytesReceived = (data != null) ? data.longValue() : 0;
                        }

                        if (rtp.getMembers().containsKey("packetsReceived")) {
                            Long data = (Long) rtp.getMembers().get("packetsReceived");
                            ar.packetsReceived = (data != null) ? data.longValue() : 0;
                        }

                        if (rtp.getMembers().containsKey("packetsLost")) {
                            Integer data = (Integer) rtp.getMembers().get("packetsLost");
                            ar.packetsLost = (data != null) ? data.intValue() : 0;
                        }
                        // Loss ratio is lost over received plus lost. For example, 95 received and
                        // 5 lost give 5 / 100 = 0.05. When both are zero the ratio keeps its
                        // default instead of becoming NaN.
                        if (ar.packetsReceived + ar.packetsLost != 0) {
                            ar.packetsLostRatio = (double)ar.packetsLost / (double)(ar.packetsReceived + ar.packetsLost);
                        }

                        String codecId = (String) rtp.getMembers().get("codecId");
                        RTCStats codec = report.getStatsMap().get(codecId);
                        ar.codec = getCodecName(codec);
                    }
                }


                //удаляем старый объект по этому треку, если такой есть
                RemoteAudioTrack toRemove = null;
                // Finds an older key with the same track id that may be a different object, so a
                // replaced track object leaves no stale second entry. If several match, only the
                // last one found is removed.
                for (Map.Entry<RemoteAudioTrack, AudioReceiverStats> entry : tss.audioReceiverStats.entrySet()) {
                    if (entry.getKey().getTrackId().equals(receiver.getTrackId())) {
                        toRemove = entry.getKey();
                    }
                }
                if (toRemove != null) {
                    tss.audioReceiverStats.remove(toRemove);
                }

                // The same object goes into the persistent and the per-call endpoint maps.
                tss.audioReceiverStats.put(receiver, ar);
                ts.audioReceiverStats.put(receiver, ar);
            }

            // Video receivers follow the audio pattern. Frame size and jitter come from the track
            // entry, while frame rate comes from the inbound rtp entry.
            for (RemoteVideoTrack receiver : ue.getVideoTracks()) {
                VideoReceiverStats vr = new VideoReceiverStats();

                RTCStats found = findByMember(videoReceivers, "trackIdentifier", receiver.getVideoTrackId());
                if (found != null) {
                    vr.timestampUs = found.getTimestampUs();

                    if (found.getMembers().containsKey("frameWidth")) {
                        Long data = (Long) found.getMembers().get("frameWidth");
                        vr.frameWidth = (data != null) ? data.intValue() : 0;
                    }
                    if (found.getMembers().containsKey("frameHeight")) {
                        Long data = (Long) found.getMembers().get("frameHeight");
                        vr.frameHeight = (data != null) ? data.intValue() : 0;
                    }

                    if (found.getMembers().containsKey("jitterBufferMs")) {
                        Integer v = (Integer) found.getMembers().get("jitterBufferMs");
                        vr.jitterBufferMs = (v != null) ? v.intValue() : 0;
                    }

                    //inbound-rtp;
                    RTCStats rtp = findByMember(videoReceivers, "trackId", found.getId());
                    if (rtp != null) {

                        if (rtp.getMembers().containsKey("bytesReceived")) {
                            BigInteger data = (BigInteger) rtp.getMembers().get("bytesReceived");
                            vr.bytesReceived = (data != null) ? data.longValue() : 0;
                        }
                        if (rtp.getMembers().containsKey("packetsReceived")) {
                            Long data = (Long) rtp.getMembers().get("packetsReceived");
                            vr.packetsReceived = (data != null) ? data.longValue() : 0;
                        }
                        if (rtp.getMembers().containsKey("packetsLost")) {
                            Integer data = (Integer) rtp.getMembers().get("packetsLost");
                            vr.packetsLost = (data != null) ? data.intValue() : 0;
                        }
                        // Same loss ratio as audio. For example, 990 received and 10 lost give
                        // 0.01.
                        if (vr.packetsReceived + vr.packetsLost != 0) {
                            vr.packetsLostRatio = (double)vr.packetsLost / (double)(vr.packetsReceived + vr.packetsLost);
                        }

                        if (rtp.getMembers().containsKey("framesPerSecond")) {
                            Double data = (Double) rtp.getMembers().get("framesPerSecond");
                            vr.framesPerSecond = (data != null) ? data.intValue() : 0;
                        }

                        String codecId = (String) rtp.getMembers().get("codecId");
                        RTCStats codec = report.getStatsMap().get(codecId);
                        vr.codec = getCodecName(codec);
                    }
                }

                //удаляем старый объект по этому треку, если такой есть
                RemoteVideoTrack toRemove = null;
                for (Map.Entry<RemoteVideoTrack, VideoReceiverStats> entry : tss.videoReceiverStats.entrySet()) {

                    // Keys whose video track id is null are skipped in the comparison.
                    if (entry.getKey().getVideoTrackId()  != null)
                        if (entry.getKey().getVideoTrackId().equals(receiver.getVideoTrackId())) {
                            toRemove = entry.getKey();
                        }

                }
                if (toRemove != null) {
                    tss.videoReceiverStats.remove(toRemove);
                }

                tss.videoReceiverStats.put(receiver, vr);
                ts.videoReceiverStats.put(receiver, vr);
            }

            // Endpoint totals are summed from tss, so tracks seen in earlier calls still add their
            // last values. The sums are then copied into both objects.
            for (Map.Entry<RemoteAudioTrack, AudioReceiverStats> entry : tss.audioReceiverStats.entrySet()) {
                ts.audioPacketsReceived += entry.getValue().packetsReceived;
                ts.audioBytesReceived += entry.getValue().bytesReceived;
                ts.audioPacketsLost += entry.getValue().packetsLost;
            }
            tss.audioPacketsReceived = ts.audioPacketsReceived;
            tss.audioBytesReceived = ts.audioBytesReceived;
            tss.audioPacketsLost = ts.audioPacketsLost;
            for (Map.Entry<RemoteVideoTrack, VideoReceiverStats> entry : tss.videoReceiverStats.entrySet()) {
                ts.videoPacketsReceived += entry.getValue().packetsReceived;
                ts.videoBytesReceived += entry.getValue().bytesReceived;
                ts.videoPacketsLost += entry.getValue().packetsLost;
            }
            tss.videoPacketsReceived = ts.videoPacketsReceived;
            tss.videoBytesReceived = ts.videoBytesReceived;
            tss.videoPacketsLost = ts.videoPacketsLost;
            // Only the per-call object takes the report timestamp. The persistent one gets
            // counters but no timestamp here.
            ts.timestampUs = report.getTimestampUs();
            ts.packetsReceived = ts.audioPacketsReceived + ts.videoPacketsReceived;
            ts.bytesReceived = ts.audioBytesReceived + ts.videoBytesReceived;
            tss.packetsReceived = ts.packetsReceived;
            tss.bytesReceived = ts.bytesReceived;

            // Endpoints missing from the current list keep their stored entries and still count in
            // the call totals below.
            endpointStats.put(ue, tss);
            callStats.endpointStats.put(ue, ts);
        }

        callStats.timestampUs = report.getTimestampUs();

        // Receive and loss totals cover every endpoint stored so far.
        for (Map.Entry<Endpoint, EndpointStats> entry : endpointStats.entrySet()) {
            callStats.audioBytesReceived += entry.getValue().audioBytesReceived;		//суммарно получено байт
            callStats.audioPacketsReceived += entry.getValue().audioPacketsReceived;		//суммарно получено пакетов
            callStats.videoBytesReceived += entry.getValue().videoBytesReceived;		//суммарно получено байт
            callStats.videoPacketsReceived += entry.getValue().videoPacketsReceived;		//суммарно получено пакетов

            callStats.audioPacketsLost += entry.getValue().audioPacketsLost;		//суммарно потеряно пакетов
            callStats.videoPacketsLost += entry.getValue().videoPacketsLost;		//суммарно потеряно пакетов

            callStats.packetsLost += entry.getValue().audioPacketsLost + entry.getValue().videoPacketsLost;  //суммарно потеряно аудио и видео пакетов
        }

        callStats.bytesReceived	+= callStats.audioBytesReceived + callStats.videoBytesReceived;			//итого аудио и видео получено байт
        callStats.packetsReceived += callStats.audioPacketsReceived + callStats.videoPacketsReceived;			//итого аудио и видео получено пакетов

        // For example, 10 audio packets lost against 190 received gives 10 / 200 = 0.05. A zero
        // denominator leaves the default.
        if (callStats.audioPacketsLost + callStats.audioPacketsReceived != 0) {
            callStats.audioPacketsLostRatio	= (double)callStats.audioPacketsLost / (double)(callStats.audioPacketsLost + callStats.audioPacketsReceived);	//итого аудио потеряно пакетов в относительном формате
        }
        if (callStats.videoPacketsLost + callStats.videoPacketsReceived != 0) {
            callStats.videoPacketsLostRatio	= (double)callStats.videoPacketsLost / (double)(callStats.videoPacketsLost + callStats.videoPacketsReceived);	//итого видео потеряно пакетов в относительном формате
        }

        if (callStats.packetsLost + callStats.packetsReceived != 0) {
            callStats.packetsLostRatio = (double)callStats.packetsLost / (double)(callStats.packetsLost + callStats.packetsReceived);		//итого потеряно аудио и видео пакетов в относительном формате
        }

        // The chain runs from the transport to selectedCandidatePairId, then the candidate pair,
        // then its local and remote candidates. Any missing link leaves the matching fields unset.
        if (transport != null) {
            String selectedCandidatePairId = (String) transport.getMembers().get("selectedCandidatePairId");
            RTCStats cp = report.getStatsMap().get(selectedCandidatePairId);

            if (cp != null) {
                // Bitrate and round-trip time come from the selected candidate pair and become 0
                // when present but null.
                if (cp.getMembers().containsKey("availableOutgoingBitrate")) {
                    Double data = (Double) cp.getMembers().get("availableOutgoingBitrate");
                    callStats.availableOutgoingBitrate = (data != null) ? data.doubleValue() : 0;
                }
                if (cp.getMembers().containsKey("currentRoundTripTime")) {
                    Double data = (Double) cp.getMembers().get("currentRoundTripTime");
                    callStats.currentRoundTripTime = (data != null) ? data.doubleValue() : 0;
                }

                String localCandidateId = (String) cp.getMembers().get("localCandidateId");
                String remoteCandidateId = (String) cp.getMembers().get("remoteCandidateId");

                RTCStats lc = report.getStatsMap().get(localCandidateId);
                RTCStats rc = report.getStatsMap().get(remoteCandidateId);

                if (lc != null) {
                    // Network type and local candidate type come from the local candidate. Only
                    // the candidate type is read from the remote one.
                    callStats.networkType = (String) lc.getMembers().get("networkType");
                    callStats.localCandidateType = (String) lc.getMembers().get("candidateType");
                }

                if (rc != null) {
                    callStats.remoteCandidateType = (String) rc.getMembers().get("candidateType");
                }
            }
        }

        // Runs on the executor thread while the lock is held, so close waits until the callback
        // returns.
        callback.onStats(callStats);
    }

    /**
     * Linear scan that returns the first entry with exactly this id, or null.
     */
    private RTCStats findById(List<RTCStats> statsList, String id) {

        for (RTCStats stats : statsList) {
            if (stats.getId().equals(id)) {
                return stats;
            }
        }
        return null;
    }

    /**
     * Returns the first entry in list order whose member equals value, or null. Entries without
     * the member are skipped, and a non-String member throws ClassCastException.
     */
    private RTCStats findByMember(List<RTCStats> statsList, String memberId, String value) {

        for (RTCStats stats : statsList) {

            String matchingValue = (String) stats.getMembers().get(memberId);

            if (matchingValue == null)
                continue;

            if (matchingValue.equals(value)) {
                return stats;
            }
        }
        return null;
    }

    /**
     * Like findByMember but returns every match in list order, or an empty list when nothing
     * matches.
     */
    private List<RTCStats> filterByMember(List<RTCStats> statsList, String memberId, String value) {

        List<RTCStats> found = new ArrayList<>();

        for (RTCStats stats : statsList) {

            String matchingValue = (String) stats.getMembers().get(memberId);

            if (matchingValue == null)
                continue;

            if (matchingValue.equals(value)) {
                found.add(stats);
            }
        }
        return found;
    }

    /**
     * Returns the text after the first slash of mimeType, so "audio/opus" gives "opus". With no
     * slash, indexOf gives -1 and the whole string is returned. It returns null when the codec or
     * its mimeType is missing.
     */
    private String getCodecName(RTCStats codec) {

        String codecName = null;

        if (codec != null) {

            if (codec.getMembers().containsKey("mimeType")) {

                String mimeType = (String) codec.getMembers().get("mimeType");

                if (mimeType != null)
                    codecName = mimeType.substring(mimeType.indexOf("/") + 1);
            }
        }

        return codecName;
    }

    /**
     * Called from the task that collectStats queues, and passes its arguments straight on.
     */
    private void runBuildCallStats(
            RTCStatsReport report,
            List<LocalAudioTrack> localAudioTracks,
            List<LocalVideoTrack> localVideoTracks,
            List<Endpoint> endpoints,
            StatsCallback callback) {
        buildCallStats(report, localAudioTracks, localVideoTracks, endpoints, callback);
    }

    /**
     * Synchronized, so it waits for a running build to finish before clearing anything.
     */
    synchronized void close() {

        AppLog.debug("PCStatisticsProcessing: close");

        // Queued tasks that have not started are discarded. Any that still run find the maps null
        // and return early.
        executor.shutdownNow();

        audioSenderStats.clear();
        audioSenderStats = null;

        videoSenderStats.clear();
        videoSenderStats = null;

        endpointStats.clear();
        endpointStats = null;
    }

    /**
     * Returns at once, and the build runs later on the executor thread. The lists are captured by
     * reference and read only when the task runs, so changes the caller makes in between are seen.
     */
    void collectStats(RTCStatsReport report,
                      List<LocalAudioTrack> localAudioTracks,
                      List<LocalVideoTrack> localVideoTracks,
                      List<Endpoint> endpoints,
                      StatsCallback callback) {
        // After close the request is only logged, and the callback is never called.
        if (!executor.isShutdown())
            executor.execute(() -> runBuildCallStats(report, localAudioTracks, localVideoTracks, endpoints, callback));
        else {
            AppLog.warn("PCStatisticsProcessing: already closed");
        }
    }

    /**
     * Receives one CallStats per processed report, on the executor thread.
     */
    interface StatsCallback {
        void onStats(CallStats stats);
    }
}
