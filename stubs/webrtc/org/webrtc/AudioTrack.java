// Stand-in for org.webrtc (test/start class path only): audio track with no audio device behind it.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  public AudioTrack(long nativeTrack) {
    super(nativeTrack);
  }
}
