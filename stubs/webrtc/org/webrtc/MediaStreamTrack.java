// Stand-in for org.webrtc (test/start class path only): track base class that only remembers its enabled flag.
package org.webrtc;

public class MediaStreamTrack {
  private boolean enabled = true;

  public MediaStreamTrack(long nativeTrack) {}

  public boolean enabled() {
    return enabled;
  }

  public boolean setEnabled(boolean enable) {
    enabled = enable;
    return true;
  }
}
