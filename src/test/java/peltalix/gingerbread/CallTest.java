/*
 * Runs audio calls between the Alice and Bob accounts inside the app while the test itself plays
 * the remote media endpoint through NativeWebRtc, and checks that SDP offers and answers parse
 * back. Signalling goes through Rpc calls and core events captured by observe; Peer builds the
 * remote side's ICE credentials and SDP and connects its native handle to the parameters the app
 * sent. CallManager is a process-wide singleton, so freshCallManager clears it before and after
 * every test so that no call state leaks between tests. AudioTrack writes are counted by the Track
 * shadow, so audio the app plays can be detected. Waiting uses until, which advances the main
 * looper's clock while real time passes, because the calls depend both on looper timers and on
 * native threads.
 */
package peltalix.gingerbread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.b44t.messenger.DcContext;
import com.b44t.messenger.DcEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAudioTrack;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import peltalix.gingerbread.calls.CallManager;
import peltalix.gingerbread.connect.DcEventCenter;
import peltalix.gingerbread.connect.DcHelper;
import peltalix.gingerbread.webrtc.NativeWebRtc;
import peltalix.gingerbread.webrtc.SdpHelper;

/** Job 26: calls between two accounts of the app, the test playing the other device on the WebRTC stand-in; SdpHelper. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallTest.Track.class)
public class CallTest {
  /**
   * Replaces the native AudioTrack write, only adding the number of samples written to played and
   * reporting them all as written.
   */
  @Implements(AudioTrack.class)
  public static class Track extends ShadowAudioTrack {
    /**
     * Static and shared across tests, so a test resets it to 0 before watching it grow.
     */
    static final AtomicInteger played = new AtomicInteger();
    @Implementation protected int native_write_short(short[] d, int off, int n, int fmt, boolean blocking) { played.addAndGet(n); return n; }
  }

  static class Peer {
    /**
     * Each Peer gets fresh random ICE credentials, an 8-character ufrag and a 24-character pwd.
     */
    final String ufrag = SdpHelper.generateRandomId(8), pwd = SdpHelper.generateRandomId(24), ip;
    /**
     * A random local port from 20000 to 29999.
     */
    final int port = 20000 + new Random().nextInt(10000);
    final long h;
    /**
     * h is the native handle from webrtcInit; every NativeWebRtc call below takes it, and each
     * test closes it with webrtcClose at the end.
     */
    Peer(String ip) { this.ip = ip; h = NativeWebRtc.webrtcInit(ufrag, pwd, ip, port); }
    /**
     * With a null offer it builds an offer; given the app's parsed offer it builds an answer with
     * setup "passive". In both cases the same ip and port are given twice.
     */
    String sdp(SdpHelper.ParsedSdp offer) {
      String fp = NativeWebRtc.webrtcGetFingerprint(h);
      return offer == null ? SdpHelper.createOffer(ufrag, pwd, ip, port, ip, port, fp)
          : SdpHelper.createAnswer(offer, ufrag, pwd, ip, port, ip, port, fp, "passive");
    }
    void connect(SdpHelper.ParsedSdp r, boolean controlling) {
      // The seventh argument is true unless the remote SDP's setup is "passive", and the Opus
      // payload type is taken from the remote SDP. The remote parameters and then every remote
      // candidate are set before webrtcStart.
      NativeWebRtc.webrtcSetRemote(h, r.ufrag, r.pwd, r.ip, r.port, r.fingerprint, !"passive".equals(r.setup), controlling, r.getOpusPayloadType());
      for (SdpHelper.Candidate c : r.candidates) NativeWebRtc.webrtcAddRemoteCandidate(h, c.ip, c.port, c.type);
      NativeWebRtc.webrtcStart(h);
    }
    /**
     * Reads into a 1280-sample buffer; the tests treat a positive count as audio received and 0 as
     * none.
     */
    int receive() { return NativeWebRtc.webrtcReceiveAudio(h, new short[1280]); }
  }

  /**
   * Clears CallManager's private static sInstance, so the next getInstance builds a new manager.
   * Clearing it after the test too leaves nothing for the next test class.
   */
  @Before @After
  public void freshCallManager() throws Exception {
    Field f = CallManager.class.getDeclaredField("sInstance");
    f.setAccessible(true);
    f.set(null, null);
  }

  static CallManager calls() { return CallManager.getInstance(TestSupport.app()); }

  /**
   * Keeps only the latest event of this id. With runOnMain false, the event is stored on the
   * delivering thread, so no main-looper step is needed before it is seen.
   */
  static AtomicReference<DcEvent> observe(int eventId) {
    final AtomicReference<DcEvent> got = new AtomicReference<DcEvent>();
    DcHelper.getEventCenter(TestSupport.app()).addObserver(eventId, new DcEventCenter.DcEventDelegate() {
      public void handleEvent(DcEvent e) { got.set(e); }
      public boolean runOnMain() { return false; }
    });
    return got;
  }

  /**
   * Advances the main looper's virtual clock by ms, running each task that falls due; no real time
   * passes.
   */
  static void later(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

  static void until(String what, Callable<Boolean> c) throws Exception {
    // Tries for up to 10 s of wall time; each round advances the looper by 50 ms and sleeps 20 ms.
    // For example, a condition that becomes true after three rounds has moved looper time 150 ms.
    // The final assert calls the condition once more, so a timeout fails with `what`.
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !c.call(); ) { later(50); Thread.sleep(20); }
    assertTrue(what, c.call());
  }

  static Callable<Boolean> state(final int s) {
    return new Callable<Boolean>() { public Boolean call() { return calls().getState() == s; } };
  }

  static boolean touch(View v, int action, float x) {
    // Builds an event at the view's vertical centre with the given x; the down time, event time
    // and meta state are all 0.
    return v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, v.getHeight() / 2f, 0));
  }

  static void slide(CallActivity a, int tab, float toX) {
    // Presses on the centre of child `tab`. While pressed, the status reads slide-to-answer for
    // tab 2 and slide-to-decline for any other tab; the finger then moves to toX and lifts there.
    ViewGroup slider = (ViewGroup) a.findViewById(R.id.call_incoming_slider);
    View t = slider.getChildAt(tab);
    assertTrue(touch(slider, MotionEvent.ACTION_DOWN, (t.getLeft() + t.getRight()) / 2f));
    assertEquals(a.getString(tab == 2 ? R.string.slide_to_answer : R.string.slide_to_decline), text(a, R.id.call_status));
    touch(slider, MotionEvent.ACTION_MOVE, toX);
    touch(slider, MotionEvent.ACTION_UP, toX);
  }

  /** The peer's app answers a remote hang-up with Rpc.endCall; then the other side's I/O has time to take it. */
  static void endAsTheAppDoes(DcContext peer, int msgId) throws Exception {
    DcHelper.getRpc(TestSupport.app()).endCall(peer.getAccountId(), msgId);
    Thread.sleep(1000);
  }

  static String text(CallActivity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

  /**
   * Alice places the call with the Peer's offer, so the app, acting for Bob, must start a call
   * screen. That intent is taken from the application and started by hand, and the ringing UI must
   * show Alice's name and the slider.
   */
  static CallActivity ringBob(DcContext alice, int chat, Peer peer) throws Exception {
    DcHelper.getRpc(TestSupport.app()).placeOutgoingCall(alice.getAccountId(), chat, peer.sdp(null), false);
    until("incoming call screen", new Callable<Boolean>() {
      public Boolean call() { return shadowOf(TestSupport.app()).peekNextStartedActivity() != null; } });
    Intent i = shadowOf(TestSupport.app()).getNextStartedActivity();
    CallActivity a = TestSupport.start(CallActivity.class, i);
    assertEquals(CallManager.STATE_INCOMING_RINGING, calls().getState());
    assertEquals(a.getString(R.string.call_incoming), text(a, R.id.call_upper_title));
    assertEquals("Alice", text(a, R.id.call_name));
    assertEquals(View.VISIBLE, a.findViewById(R.id.call_incoming_slider).getVisibility());
    return a;
  }

  @Test
  public void outgoingCallFromChatConnectsCarriesAudioBothWaysAndEnds() throws Exception {
    DcContext alice = TestSupport.alice();
    final DcContext bob = TestSupport.bob();
    int chat = TestSupport.chatWith(alice, bob);
    ConversationActivity conv = TestSupport.openChat(alice, chat);
    TestSupport.accounts().selectAccount(bob.getAccountId());
    // Both observers are registered after Bob is selected; they catch his incoming-call event and
    // the end of the call.
    final AtomicReference<DcEvent> offer = observe(DcContext.DC_EVENT_INCOMING_CALL), ended = observe(DcContext.DC_EVENT_CALL_ENDED);
    RoboMenu menu = new RoboMenu(conv);
    // The first options item must be the audio-call entry; selecting it makes the chat start
    // CallActivity.
    conv.onPrepareOptionsMenu(menu);
    assertEquals(conv.getString(R.string.start_audio_call), menu.getItem(0).getTitle().toString());
    conv.onOptionsItemSelected(menu.getItem(0));
    final CallActivity a = TestSupport.start(CallActivity.class, TestSupport.nextStarted(conv));
    assertEquals(a.getString(R.string.call_ringing), text(a, R.id.call_upper_title));
    until("offer at bob", new Callable<Boolean>() { public Boolean call() { return offer.get() != null; } });
    int call = TestSupport.lastMsg(alice, chat);

    // The event's data2 string holds the app's SDP offer, and data1 holds Bob's call message id,
    // which is used to accept the call, to end it and to read its text.
    SdpHelper.ParsedSdp o = SdpHelper.parse(offer.get().getData2Str());
    final Peer peer = new Peer(o.ip);
    // The peer connects as non-controlling before Bob accepts, so its endpoint is ready when the
    // app receives the answer.
    peer.connect(o, false);
    DcHelper.getRpc(TestSupport.app()).acceptIncomingCall(bob.getAccountId(), offer.get().getData1Int(), peer.sdp(o));
    until("connected", state(CallManager.STATE_CONNECTED));
    // Waits for the peer's native state as well as for the app's CONNECTED state before checking
    // the timer and the audio.
    until("peer connected", new Callable<Boolean>() { public Boolean call() { return NativeWebRtc.webrtcGetState(peer.h) == 2; } });
    assertEquals(View.GONE, a.findViewById(R.id.call_upper_title).getVisibility());
    // read just after a tick: the host's clock drifts some ms a second, so the window is 2.5 s
    until("first second", new Callable<Boolean>() { public Boolean call() { return !text(a, R.id.call_elapsed_time).equals("00:00"); } });
    // substring(3) drops "00:", leaving the seconds. After 2.5 s of looper time the display must
    // show exactly two seconds more, for example 00:01 then 00:03; this holds only below a minute.
    int s0 = Integer.parseInt(text(a, R.id.call_elapsed_time).substring(3));
    later(2500);
    assertEquals(String.format("00:%02d", s0 + 2), text(a, R.id.call_elapsed_time));

    // The app's microphone audio must reach the peer before the other direction is tested.
    until("microphone reaches the peer", new Callable<Boolean>() { public Boolean call() { return peer.receive() > 0; } });
    Track.played.set(0);
    // Each round the peer sends 320 samples of silence until the AudioTrack shadow has counted at
    // least one written sample.
    until("peer is played", new Callable<Boolean>() { public Boolean call() {
      NativeWebRtc.webrtcSendAudio(peer.h, new short[320], 320);
      return Track.played.get() > 0; } });

    a.findViewById(R.id.call_btn_mute).performClick();
    assertTrue(calls().getAudioEngine().isMuted() && ((android.widget.ToggleButton) a.findViewById(R.id.call_btn_mute)).isChecked());
    Thread.sleep(100);
    // Drains whatever was queued before mute took effect; after that, three further reads must all
    // return nothing.
    while (peer.receive() > 0) { }
    assertEquals(0, peer.receive() + peer.receive() + peer.receive());
    a.findViewById(R.id.call_btn_mute).performClick();
    until("unmuted", new Callable<Boolean>() { public Boolean call() { return peer.receive() > 0; } });

    a.findViewById(R.id.call_btn_speaker).performClick();
    assertTrue(((AudioManager) a.getSystemService(AudioManager.class)).isSpeakerphoneOn());

    // Ending finishes the screen at once and sets ENDED. Once Bob has been told and ends the call
    // through Rpc, 2 s of looper time bring the manager back to IDLE, and both sides' call
    // messages read "call ended".
    a.findViewById(R.id.call_btn_end).performClick();
    assertTrue(a.isFinishing());
    assertEquals(CallManager.STATE_ENDED, calls().getState());
    until("bob told", new Callable<Boolean>() { public Boolean call() { return ended.get() != null; } });
    endAsTheAppDoes(bob, offer.get().getData1Int());
    later(2000);
    assertEquals(CallManager.STATE_IDLE, calls().getState());
    assertEquals(a.getString(R.string.call_ended), bob.getMsg(offer.get().getData1Int()).getText());
    assertEquals(a.getString(R.string.call_ended), alice.getMsg(call).getText());
    NativeWebRtc.webrtcClose(peer.h);
  }

  @Test
  public void incomingCallAnsweredBySlidingEndsAfterNetworkGrace() throws Exception {
    DcContext alice = TestSupport.alice();
    DcContext bob = TestSupport.bob();
    final AtomicReference<DcEvent> answer = observe(DcContext.DC_EVENT_OUTGOING_CALL_ACCEPTED), ended = observe(DcContext.DC_EVENT_CALL_ENDED);
    final Peer peer = new Peer("127.0.0.1");
    CallActivity a = ringBob(alice, TestSupport.chatWith(alice, bob), peer);
    View slider = a.findViewById(R.id.call_incoming_slider);
    // Dragging tab 2 to the slider's full width answers the call and hides the slider.
    slide(a, 2, slider.getWidth());
    assertEquals(View.GONE, slider.getVisibility());
    until("answer at alice", new Callable<Boolean>() { public Boolean call() { return answer.get() != null; } });
    // Here the peer connects as controlling, unlike in the outgoing call where Bob's side answers.
    peer.connect(SdpHelper.parse(answer.get().getData2Str()), true);
    until("connected", state(CallManager.STATE_CONNECTED));
    assertEquals(View.VISIBLE, a.findViewById(R.id.call_elapsed_time).getVisibility());

    ConnectivityManager cm = (ConnectivityManager) a.getSystemService(ConnectivityManager.class);
    // With no active network and a CONNECTIVITY_ACTION broadcast, the call must still be connected
    // after 9 s of looper time and ended after 10 s.
    shadowOf(cm).setActiveNetworkInfo(null);
    TestSupport.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    TestSupport.idle();
    later(9000);
    assertEquals(CallManager.STATE_CONNECTED, calls().getState());
    later(1000);
    assertEquals(CallManager.STATE_ENDED, calls().getState());
    assertEquals(a.getString(R.string.call_ended), text(a, R.id.call_upper_title));
    until("alice told", new Callable<Boolean>() { public Boolean call() { return ended.get() != null; } });
    NativeWebRtc.webrtcClose(peer.h);
  }

  @Test
  public void incomingCallDeclinedOrMissed() throws Exception {
    DcContext alice = TestSupport.alice();
    DcContext bob = TestSupport.bob();
    int chat = TestSupport.chatWith(alice, bob);
    final AtomicReference<DcEvent> ended = observe(DcContext.DC_EVENT_CALL_ENDED);
    Peer peer = new Peer("127.0.0.1");
    CallActivity a = ringBob(alice, chat, peer);
    // Dragging tab 5 to x 0 declines the call, and the screen finishes at once.
    slide(a, 5, 0);
    assertTrue(a.isFinishing());
    until("alice told of the decline", new Callable<Boolean>() { public Boolean call() { return ended.get() != null; } });
    endAsTheAppDoes(alice, ended.get().getData1Int());
    later(2000);
    // After the end is exchanged, both Alice's and Bob's call messages read "declined call".
    assertEquals(a.getString(R.string.declined_call), alice.getMsg(ended.get().getData1Int()).getText());
    assertEquals(a.getString(R.string.declined_call), bob.getMsg(TestSupport.lastMsg(bob, TestSupport.chatWith(bob, alice))).getText());
    NativeWebRtc.webrtcClose(peer.h);

    // The same observer is reused for the second call, so it is cleared first.
    ended.set(null);
    peer = new Peer("127.0.0.1");
    ringBob(alice, chat, peer);
    NotificationManager nm = (NotificationManager) a.getSystemService(NotificationManager.class);
    // Nobody answers, so 60 s of looper time end the ringing. Notification 9998 must then carry
    // "missed call: Alice" as its ticker.
    later(60000);
    assertEquals(CallManager.STATE_ENDED, calls().getState());
    assertEquals(a.getString(R.string.missed_call) + ": Alice", String.valueOf(shadowOf(nm).getNotification(9998).tickerText));
    until("alice told of the missed call", new Callable<Boolean>() { public Boolean call() { return ended.get() != null; } });
    NativeWebRtc.webrtcClose(peer.h);
  }

  @Test
  public void sdpOfferAndAnswerParseBack() {
    SdpHelper.ParsedSdp o = SdpHelper.parse(SdpHelper.createOffer("uf1", "pw1", "127.0.0.1", 10002, "127.0.0.2", 40000, "AB:CD"));
    assertEquals("uf1 pw1 127.0.0.2 40000 AB:CD actpass 111", o.ufrag + " " + o.pwd + " " + o.ip + " " + o.port + " " + o.fingerprint + " " + o.setup + " " + o.getOpusPayloadType());
    assertEquals(2, o.candidates.size());
    assertEquals("127.0.0.1 10002 host", o.candidates.get(0).ip + " " + o.candidates.get(0).port + " " + o.candidates.get(0).type);
    assertEquals("127.0.0.2 40000 srflx", o.candidates.get(1).ip + " " + o.candidates.get(1).port + " " + o.candidates.get(1).type);
    // An answer built from that offer with the same address twice parses to that address, setup
    // passive and one candidate, and it reuses the offer's mid.
    SdpHelper.ParsedSdp r = SdpHelper.parse(SdpHelper.createAnswer(o, "uf2", "pw2", "127.0.0.1", 10003, "127.0.0.1", 10003, "EF:01", "passive"));
    assertEquals("uf2 pw2 127.0.0.1 10003 EF:01 passive 111 1", r.ufrag + " " + r.pwd + " " + r.ip + " " + r.port + " " + r.fingerprint + " " + r.setup + " " + r.getOpusPayloadType() + " " + r.candidates.size());
    assertEquals(o.mid, r.mid);
  }
}
