// Stand-in for org.webrtc (test/start class path only): empty RTP sender type.
package org.webrtc;

public class RtpSender {
  public RtpSender(long nativePtr) {}
}
