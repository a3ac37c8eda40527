/*
 * Per remote video track figures; with StatsExample's first report, 6 lost over 24 received plus 6
 * gives a packetsLostRatio of 0.2.
 */
package model;

public class VideoReceiverStats {
    public double timestampUs;
    public int frameWidth;
    public int frameHeight;
    public int jitterBufferMs;
    public long bytesReceived;
    public long packetsReceived;
    public long packetsLost;
    public double packetsLostRatio;
    public int framesPerSecond;
    public String codec;
}
