// Stand-in for org.webrtc (test/start class path only): empty RTP receiver type.
package org.webrtc;

public class RtpReceiver {
  public RtpReceiver(long nativePtr) {}
}
