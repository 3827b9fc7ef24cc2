// Stand-in for org.webrtc (test/start class path only): empty data channel type.
package org.webrtc;

public class DataChannel {
  public DataChannel(long nativePtr) {}
}
