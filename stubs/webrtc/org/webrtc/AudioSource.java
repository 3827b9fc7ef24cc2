// Stand-in for org.webrtc (test/start class path only): empty audio source (no microphone).
package org.webrtc;

public class AudioSource {
  public AudioSource(long nativeSource) {}
}
