// Stand-in for org.webrtc (test/start class path only): factory that hands out in-memory audio sources, tracks and peer connections.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
  PeerConnectionFactory() {}

  /**
   * Does nothing in this stub, unlike WebRTC, which loads and initializes its native library here.
   */
  public static void initialize(InitializationOptions options) {}

  public static Builder builder() {
    return new Builder();
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource(0L);
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack(0L);
  }

  /**
   * The configuration argument is ignored.
   */
  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    return new PeerConnection(observer);
  }

  public static class InitializationOptions {
    final Context applicationContext;

    private InitializationOptions(Context applicationContext) {
      this.applicationContext = applicationContext;
    }

    public static Builder builder(Context applicationContext) {
      return new Builder(applicationContext);
    }

    public static class Builder {
      private final Context applicationContext;

      Builder(Context applicationContext) {
        this.applicationContext = applicationContext;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions(applicationContext);
      }
    }
  }

  public static class Builder {
    private Builder() {}

    /**
     * Succeeds even if initialize was never called, unlike WebRTC, which throws.
     */
    public PeerConnectionFactory createPeerConnectionFactory() {
      return new PeerConnectionFactory();
    }
  }
}
