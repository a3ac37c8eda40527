/*
 * Totals over a local video track's layers: layers of 20000 and 5000 bytes give a bytesSent of
 * 25000, and targetBitrate adds one figure per layer.
 */
package model;

import java.util.List;

public class VideoSenderStats {
    public double timestampUs;
    public List<VideoLayerStats> layers;
    public long bytesSent;
    public long packetsSent;
    public String codec;
    public long targetBitrate;
    public int width;
    public int height;
    public int framesPerSecond;
}
