/*
 * Per remote audio track figures; packetsLostRatio is lost over received plus lost, so 1 of 10
 * gives 0.1.
 */
package model;

public class AudioReceiverStats {
    public double timestampUs;
    public int jitterBufferMs;
    public double audioLevel;
    public long bytesReceived;
    public long packetsReceived;
    public long packetsLost;
    public double packetsLostRatio;
    public String codec;
}
