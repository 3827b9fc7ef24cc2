// Stand-in for org.webrtc (test/start class path only): synchronous in-memory offer/answer state machine, no network.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

  public enum SignalingState {
    STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
  }

  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    default void onConnectionChange(PeerConnectionState newState) {}

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
  }

  public static class IceServer {
    public final String uri;

    private IceServer(String uri) {
      this.uri = uri;
    }

    public static Builder builder(String uri) {
      return new Builder(uri);
    }

    public static class Builder {
      private final String uri;

      Builder(String uri) {
        this.uri = uri;
      }

      public IceServer createIceServer() {
        return new IceServer(uri);
      }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  private final Observer observer;
  private SignalingState state = SignalingState.STABLE;
  private SessionDescription localDescription;
  private SessionDescription remoteDescription;
  private boolean connected;
  private int counter;
  public final List<IceCandidate> remoteCandidates = new ArrayList<>();
  public boolean disposed;

  PeerConnection(Observer observer) {
    this.observer = observer;
  }

  public SessionDescription getLocalDescription() {
    return localDescription;
  }

  public SessionDescription getRemoteDescription() {
    return remoteDescription;
  }

  public SignalingState signalingState() {
    return state;
  }

  public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    return new RtpSender(0L);
  }

  /**
   * Answers at once on the calling thread with placeholder SDP and ignores the constraints, where
   * org.webrtc answers asynchronously with real SDP.
   */
  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    counter++;
    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, "v=0 stand-in offer " + counter));
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (state != SignalingState.HAVE_REMOTE_OFFER) {
      sdpObserver.onCreateFailure("no remote offer");
      return;
    }
    counter++;
    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, "v=0 stand-in answer " + counter));
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    SignalingState next = transition(sdp, true);
    if (next == null) {
      sdpObserver.onSetFailure("wrong state: cannot set local " + sdp.type + " in " + state);
      return;
    }
    state = next;
    localDescription = sdp;
    sdpObserver.onSetSuccess();
    // Sends one fixed candidate synchronously and never calls onIceGatheringChange, where
    // org.webrtc gathers real candidates later.
    observer.onIceCandidate(new IceCandidate("0", 0, "candidate:stand-in " + sdp.type.name().toLowerCase() + " " + counter));
    maybeConnected();
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    SignalingState next = transition(sdp, false);
    if (next == null) {
      sdpObserver.onSetFailure("wrong state: cannot set remote " + sdp.type + " in " + state);
      return;
    }
    state = next;
    remoteDescription = sdp;
    sdpObserver.onSetSuccess();
    maybeConnected();
  }

  /**
   * Accepts any candidate even with no remote description set, where org.webrtc returns false.
   */
  public boolean addIceCandidate(IceCandidate candidate) {
    remoteCandidates.add(candidate);
    return true;
  }

  public void dispose() {
    state = SignalingState.CLOSED;
    disposed = true;
  }

  /**
   * Provisional answers always fail here, though org.webrtc supports them, and onSignalingChange
   * is never called.
   */
  private SignalingState transition(SessionDescription sdp, boolean local) {
    if (sdp == null) return null;
    if (sdp.type == SessionDescription.Type.OFFER && state == SignalingState.STABLE) {
      return local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
    }
    if (sdp.type == SessionDescription.Type.ANSWER
        && state == (local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER)) {
      return SignalingState.STABLE;
    }
    return null;
  }

  private void maybeConnected() {
    if (!connected && state == SignalingState.STABLE && localDescription != null && remoteDescription != null) {
      connected = true;
      // Reports CONNECTED with no ICE checks and no onIceConnectionChange, unlike org.webrtc.
      observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }
  }
}
