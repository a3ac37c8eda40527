/*
 * One outbound layer of a local video track, identified by its rid.
 */
package model;

public class VideoLayerStats {
    public String rid;
    public long bytesSent;
    public long packetsSent;
    public int frameWidth;
    public int frameHeight;
    public int framesPerSecond;
}
