// Stand-in for org.webrtc (test/start class path only): plain holder of mandatory key/value constraints.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
  public final List<KeyValuePair> mandatory = new ArrayList<>();

  public MediaConstraints() {}

  public static class KeyValuePair {
    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
    }

    @Override
    public String toString() {
      return key + ": " + value;
    }
  }
}
