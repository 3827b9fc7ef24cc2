// Stand-in for org.webrtc (test/start class path only): stream holding a plain list of audio tracks.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
  public final List<AudioTrack> audioTracks = new ArrayList<>();

  public MediaStream(long nativeStream) {}
}
