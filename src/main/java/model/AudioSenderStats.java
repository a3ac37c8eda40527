/*
 * Per local audio track figures; codec is the mime subtype, such as "opus".
 */
package model;

public class AudioSenderStats {
    public double timestampUs;
    public double audioLevel;
    public long bytesSent;
    public long packetsSent;
    public String codec;
}
