/*
 * Runs one voice call at a time through the states idle, outgoing dialing or incoming ringing,
 * connecting, connected and ended, and drives the native WebRTC handle, the audio engine, ring and
 * vibration feedback, a proximity wake lock and the drawer notifications. The public call entry
 * points are synchronized on the instance and change state through setState, which also
 * re-evaluates the proximity lock and informs the listener. Slow work such as socket setup, STUN
 * discovery and RPCs runs on worker threads. These threads re-take the lock afterwards and commit
 * only if the captured callSeq and the expected state still match, so endCall can make them give
 * up by advancing callSeq. Timeouts, connection polling and the duration tick are Runnables on a
 * main-looper Handler that are armed when a state is entered and removed when it is left. endCall
 * moves to ENDED and posts the return to IDLE 1.5 s later.
 */
package peltalix.gingerbread.calls;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.b44t.messenger.DcChat;
import com.b44t.messenger.DcContact;
import com.b44t.messenger.DcContext;
import com.b44t.messenger.DcMsg;

import peltalix.gingerbread.CallActivity;
import peltalix.gingerbread.ConversationActivity;
import peltalix.gingerbread.R;
import peltalix.gingerbread.connect.DcHelper;
import peltalix.gingerbread.util.Util;
import peltalix.gingerbread.webrtc.NativeWebRtc;
import peltalix.gingerbread.webrtc.SdpHelper;
import peltalix.gingerbread.webrtc.WebRtcAudioEngine;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Random;

/**
 * Singleton that manages the call state, WebRTC session, and audio engine.
 * One call at a time. Manages timeouts for ringing and connecting.
 */
public class CallManager {
    private static final String TAG = "CallManager";
    /**
     * Created lazily by getInstance under the class lock and never replaced, so one instance
     * serves the whole process.
     */
    private static CallManager sInstance;

    /**
     * Armed in startOutgoingCall and removed once the peer accepts or the call ends; 60000 ms is
     * one minute of dialing.
     */
    private static final long OUTGOING_DIALING_TIMEOUT_MS = 60000;
    /**
     * Armed in handleIncomingCall and removed by answerCall or endCall; on expiry the ringing call
     * becomes a missed-call notification.
     */
    private static final long INCOMING_RINGING_TIMEOUT_MS = 60000;
    /**
     * Counted from the moment the connect poller is armed, which happens after the remote SDP is
     * applied, not from the answer tap.
     */
    private static final long CONNECTING_TIMEOUT_MS = 25000;
    private static final long NETWORK_LOST_GRACE_MS = 10000;  // 10 seconds grace when network drops during call

    /**
     * Every timeout, the connect poller and the duration tick run on the main thread through this
     * handler; removeCallbacks only works because the same Runnable instances are reused.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Proximity sensor (earpiece-speaker switching during calls)
    private static final int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32;  // PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK
    /**
     * Passed to the reflective release(int) so the screen stays off until the proximity sensor
     * reads clear.
     */
    private static final int WAIT_FOR_PROXIMITY_NEGATIVE = 1;      // PowerManager.WAIT_FOR_PROXIMITY_NEGATIVE

    /**
     * Started with the native handle in onCallConnected and stopped in endCall; its speakerphone
     * state feeds proximity and disconnect-tone routing.
     */
    private final WebRtcAudioEngine audioEngine;
    private final Context context;
    /**
     * Null when there is no PowerManager or the device does not report support for the proximity
     * flag; updateProximitySensorMode returns early in that case.
     */
    private final PowerManager.WakeLock proximityWakeLock;
    /**
     * Reflective handle to WakeLock.release(int); when it is null, the plain release() is used and
     * no flag can be passed.
     */
    private final Method wakeLockReleaseFlagsMethod;
    private final AudioManager audioManager;
    private Vibrator vibrator;
    private Ringtone ringtone;
    private ToneGenerator toneGenerator;
    /**
     * Written by the headset-plug receiver and read in updateProximitySensorMode, which can run on
     * other threads through setState.
     */
    private volatile boolean isHeadsetPlugged = false;

    /**
     * Single observer; setListener replaces any earlier one, and every setState call reaches it.
     */
    private CallListener listener;

    // Call state. The IO threads (placeCallThread, answerCallThread, etc.) run
    // RPCs without holding the lock; they bail out if `callSeq` has advanced
    // (cheap stale-thread guard) instead of holding the lock for the whole RPC.
    private int state = STATE_IDLE;
    /**
     * Zero selects the default context from DcHelper.getContext instead of a specific account, and
     * endCall then skips the remote hang-up RPC.
     */
    private int accountId = 0;
    private int chatId = 0;
    /**
     * Stays 0 for an outgoing call until placeOutgoingCall returns; while it is 0,
     * handleOutgoingCallAccepted and handleCallEnded drop events, and endCall sends no hang-up.
     */
    private volatile int callId = 0;
    private int peerContactId = 0;
    private String peerName = "";
    /**
     * Zero means no native session is owned. It is set by the worker threads only while their
     * sequence is current and cleared by endCall, which takes over closing the handle.
     */
    private volatile long webrtcHandle = 0;
    /**
     * Advanced by startOutgoingCall, answerCall and endCall. handleOutgoingCallAccepted reuses the
     * current value, so its thread belongs to the same call as placeCallThread.
     */
    private int callSeq = 0;  // sequence number to detect stale threads

    // Remote SDP offer stored for incoming calls
    private String remoteSdp = "";

    // Call duration timer
    private int durationSeconds = 0;
    /**
     * Kept so stopDurationTimer can remove the pending tick; it is null whenever no timer is
     * running.
     */
    private Runnable durationTimer;

    // Disconnect tone, created and released by the tone thread
    private ToneGenerator disconnectTone;

    // In-flight timeout runnables. These are scheduled from state transitions and must
    // be removed when the corresponding state is left (otherwise a quick endCall →
    // new-call sequence would fire the stale timeout on the new call).
    private final Runnable outgoingDialingTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread, so the Toast below can be shown directly; the state check
            // makes a late run after the call moved on a no-op.
            synchronized (CallManager.this) {
                if (state == STATE_OUTGOING_DIALING) {
                    Log.w(TAG, "Outgoing call timed out waiting for answer");
                    Toast.makeText(context, R.string.call_ended, Toast.LENGTH_SHORT).show();
                    endCall();
                }
            }
        }
    };

    /**
     * Fires only if the call is still ringing, so an answered or ended call that left a stale post
     * behind is unaffected.
     */
    private final Runnable incomingRingingTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (CallManager.this) {
                if (state == STATE_INCOMING_RINGING) {
                    Log.w(TAG, "Incoming call timed out without answer");
                    // Capture the caller name for the missed-call notification.
                    String missedPeer = peerName;
                    endCall();
                    // endCall leaves chatId and accountId untouched, so the notification built
                    // afterwards can still point at the caller's chat.
                    showMissedCallNotification(missedPeer);
                }
            }
        }
    };

    private final Runnable connectingTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (CallManager.this) {
                if (state == STATE_CONNECTING) {
                    Log.w(TAG, "WebRTC connection establishment timed out after " +
                            (CONNECTING_TIMEOUT_MS / 1000) + "s");
                    // Stops the 500 ms poller as well, because it would otherwise keep reposting
                    // itself while the state is still connecting.
                    mainHandler.removeCallbacks(connectPollRunnable);
                    Toast.makeText(context, R.string.call_failed, Toast.LENGTH_SHORT).show();
                    endCall();
                }
            }
        }
    };

    /**
     * Polls the native state every 500 ms while connecting. On native state 2 it cancels the
     * timeout and enters connected; on 3 or 4 it ends the call; otherwise it reposts itself. With
     * the 25 s timeout, that allows about 50 polls; for example, a session that reports 2 on the
     * third run connects about 1 s after arming.
     */
    private final Runnable connectPollRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (CallManager.this) {
                // When the state has changed or the handle is 0, the poller simply stops
                // reposting; the connecting timeout still covers a missing handle.
                if (state == STATE_CONNECTING && webrtcHandle != 0) {
                    int nativeState = NativeWebRtc.webrtcGetState(webrtcHandle);
                    // native states: 2 = connected, 3 = failed, 4 = closed
                    if (nativeState == 2) {
                        mainHandler.removeCallbacks(connectingTimeoutRunnable);
                        onCallConnected();
                    } else if (nativeState == 3
                            || nativeState == 4) {
                        Log.w(TAG, "WebRTC connection failed (native state=" + nativeState + ")");
                        mainHandler.removeCallbacks(connectingTimeoutRunnable);
                        Toast.makeText(context, R.string.call_failed, Toast.LENGTH_SHORT).show();
                        endCall();
                    } else {
                        mainHandler.postDelayed(this, 500);
                    }
                }
            }
        }
    };

    /**
     * Incoming ringing is not in the list, so a network drop does not end an unanswered incoming
     * call through this path.
     */
    private final Runnable networkLostTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (CallManager.this) {
                if (state == STATE_CONNECTED
                        || state == STATE_CONNECTING
                        || state == STATE_OUTGOING_DIALING) {
                    Log.w(TAG, "Network disconnected for " + (NETWORK_LOST_GRACE_MS / 1000)
                            + "s during call, ending call");
                    Toast.makeText(context, R.string.call_failed, Toast.LENGTH_SHORT).show();
                    endCall();
                }
            }
        }
    };

    /**
     * Each loss restarts the 10 s grace window, so repeated drops push the deadline back; in idle,
     * ringing or ended states nothing is scheduled.
     */
    public synchronized void onNetworkLost() {
        if (state == STATE_CONNECTED
                || state == STATE_CONNECTING
                || state == STATE_OUTGOING_DIALING) {
            // Removing before posting keeps at most one pending teardown.
            mainHandler.removeCallbacks(networkLostTimeoutRunnable);
            mainHandler.postDelayed(networkLostTimeoutRunnable, NETWORK_LOST_GRACE_MS);
        }
    }

    /**
     * Has no state check, so it may be called in any state; it only cancels a pending network-loss
     * teardown.
     */
    public synchronized void onNetworkConnected() {
        mainHandler.removeCallbacks(networkLostTimeoutRunnable);
    }

    /**
     * States are reported as the STATE_ constants declared below; durations are whole seconds
     * since connecting.
     */
    public interface CallListener {
        void onCallStateChanged(int state);
        void onCallDurationUpdated(int seconds);
    }

    private CallManager(Context context) {
        // The application context is stored so the process-wide singleton keeps no Activity alive.
        this.context = context.getApplicationContext();
        this.audioEngine = new WebRtcAudioEngine(context);
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        PowerManager.WakeLock localLock = null;
        Method localReleaseFlagsMethod = null;
        try {
            PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                boolean supportedWakeLockFlag = true;
                try {
                    // getSupportedWakeLockFlags is looked up by reflection. If it is absent or
                    // fails, the flag is assumed supported, and a failing newWakeLock is then
                    // caught by the outer catch, which leaves the lock null.
                    Method getSupportedWakeLockFlags = PowerManager.class.getMethod("getSupportedWakeLockFlags");
                    Object flags = getSupportedWakeLockFlags.invoke(pm);
                    if (flags instanceof Integer) {
                        // Bit test: the flag counts as supported only when its bit is set in the
                        // reported mask.
                        supportedWakeLockFlag = (((Integer) flags) & PROXIMITY_SCREEN_OFF_WAKE_LOCK) != 0;
                    }
                } catch (Exception ignored) {}
                if (supportedWakeLockFlag) {
                    localLock = pm.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, "peltalix:call_proximity");
                }
            }
        } catch (Exception ignored) {}
        proximityWakeLock = localLock;
        if (proximityWakeLock != null) {
            try {
                // Without reference counting, one release undoes any number of acquires, which
                // matches the held/not-held logic in updateProximitySensorMode.
                proximityWakeLock.setReferenceCounted(false);
                // A missing release(int) leaves the reflective method null, so later releases fall
                // back to the plain release().
                localReleaseFlagsMethod = PowerManager.WakeLock.class.getMethod("release", int.class);
            } catch (Exception ignored) {}
        }
        wakeLockReleaseFlagsMethod = localReleaseFlagsMethod;
        // The receiver exists only to re-evaluate the proximity lock, so it is registered only
        // when a lock was created.
        if (proximityWakeLock != null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            filter.addAction("android.media.SCO_AUDIO_STATE_CHANGED");
            this.context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    if (i != null && Intent.ACTION_HEADSET_PLUG.equals(i.getAction())) {
                        // A non-zero "state" extra means a wired headset is plugged in; SCO
                        // broadcasts only trigger re-evaluation, which reads isBluetoothScoOn
                        // directly.
                        isHeadsetPlugged = i.getIntExtra("state", 0) != 0;
                    }
                    updateProximitySensorMode();
                }
            }, filter);
        }
    }

    /**
     * The context of the first caller builds the instance; later callers get the same object,
     * whatever context they pass.
     */
    public static synchronized CallManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CallManager(context);
        }
        return sInstance;
    }

    /**
     * Replays the current state and duration at once, so a newly attached screen can render
     * without waiting for the next change.
     */
    public void setListener(CallListener listener) {
        this.listener = listener;
        if (listener != null) {
            listener.onCallStateChanged(state);
            listener.onCallDurationUpdated(durationSeconds);
        }
    }

    /**
     * These getters are not synchronized and may observe values that a locked method is in the
     * middle of updating.
     */
    public int getState() {
        return state;
    }

    public String getPeerName() {
        return peerName;
    }

    public int getPeerContactId() {
        return peerContactId;
    }

    public boolean isBluetoothAudioOn() {
        return audioManager != null && audioManager.isBluetoothScoOn();
    }

    public WebRtcAudioEngine getAudioEngine() {
        return audioEngine;
    }

    /**
     * Start an outgoing call.
     * Opens WebRTC, gets the DC call RPC ID, and launches CallActivity.
     * If the caller already showed CallActivity (activityAlreadyLaunched=true),
     * we skip the double-launch.
     */
    public synchronized void startOutgoingCall(final int accountId, final int chatId,
            String peerName_, final int contactId, final boolean activityAlreadyLaunched) {
        // ENDED also counts as busy, so a new call is refused during the 1.5 s before endCall
        // returns to idle.
        if (state != STATE_IDLE) {
            Log.w(TAG, "Already in call");
            return;
        }
        if (!Util.isNetworkConnected(context)) {
            Toast.makeText(context, R.string.call_requires_connection, Toast.LENGTH_LONG).show();
            return;
        }
        // Snapshot the sequence for this call so IO completions from an earlier
        // aborted call don't mutate us while the current call is already running.
        final int currentSeq = ++callSeq;
        this.accountId = accountId;
        this.chatId = chatId;
        // Clears leftovers from the previous call; a non-zero callId or handle here would let
        // events or endCall touch the old session.
        this.callId = 0;
        this.webrtcHandle = 0;
        this.peerName = peerName_ != null ? peerName_ : "";
        this.peerContactId = contactId;
        this.durationSeconds = 0;

        // Entering dialing first lets setState engage the proximity lock and lets the listener
        // show the dialing UI before any slow work.
        setState(STATE_OUTGOING_DIALING);

        // Arm the outgoing-dialing timeout. If no peer accepts within this window
        // we tear down the call (see outgoingDialingTimeoutRunnable).
        mainHandler.removeCallbacks(outgoingDialingTimeoutRunnable);
        mainHandler.postDelayed(outgoingDialingTimeoutRunnable, OUTGOING_DIALING_TIMEOUT_MS);

        // If the caller already launched CallActivity, don't launch again
        if (!activityAlreadyLaunched) {
            // Launch fullscreen call UI immediately
            Intent intent = new Intent(context, CallActivity.class);
            // SINGLE_TOP delivers the intent to an existing top CallActivity instead of stacking a
            // second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("peer_name", this.peerName);
            intent.putExtra("contact_id", this.peerContactId);
            context.startActivity(intent);
        }

        // Fill in missing peer details from the DB off the main thread so the
        // ringing UI can appear immediately, then refresh the listener.
        if (this.peerName.isEmpty() || this.peerContactId == 0) {
            new Thread(new Runnable() { @Override public void run() {
                try {
                    DcContext dcContext = accountId != 0
                            ? DcHelper.getAccounts(context).getAccount(accountId) : null;
                    if (dcContext == null) dcContext = DcHelper.getContext(context);
                    // The chat name becomes the peer name, and the first chat contact becomes the
                    // peer contact, each only if it was not supplied.
                    DcChat dcChat = dcContext.getChat(chatId);
                    if (dcChat != null) {
                        if (peerName.isEmpty()) peerName = dcChat.getName();
                        int[] contactIds = dcContext.getChatContacts(chatId);
                        if (contactIds != null && contactIds.length > 0 && peerContactId == 0)
                            peerContactId = contactIds[0];
                    }
                } catch (Exception ignored) {}
                mainHandler.post(new Runnable() { @Override public void run() {
                    // Re-sends the current state on the main thread so the UI picks up the
                    // filled-in name and contact.
                    if (listener != null) listener.onCallStateChanged(state);
                }});
            }}, "initCallDetailsThread").start();
        }

        // Init WebRTC + send offer on a background thread. The RPC runs without
        // the lock; afterwards the lock is re-acquired to commit the result and
        // to detect whether a newer call-seq has taken over.
        new Thread(new Runnable() { @Override public void run() {
            LocalWebRtcSession session = null;
            boolean handleTransferred = false;
            try {
                synchronized (CallManager.this) {
                    // Bails out if endCall or another call ran before this thread was scheduled,
                    // so no ringback starts for a dead call.
                    if (callSeq != currentSeq || state != STATE_OUTGOING_DIALING) return;
                    startRingbackTone();
                    showCallNotification(peerName, context.getString(R.string.calling_person, peerName));
                }
                // Socket setup and STUN discovery run without the lock because they can take
                // seconds; failure throws into the catch below.
                session = setupLocalWebRtc();
                String offerSdp;
                synchronized (CallManager.this) {
                    if (callSeq != currentSeq || state != STATE_OUTGOING_DIALING) {
                        // A newer endCall()/startCall() took over while we were
                        // opening UDP. Close the local handle and bail out.
                        if (session != null && session.handle != 0) NativeWebRtc.webrtcClose(session.handle);
                        return;
                    }
                    // Ownership passes to the manager here; from now on endCall closes the handle,
                    // and handleTransferred stops the catch block from closing it a second time.
                    webrtcHandle = session.handle;
                    handleTransferred = true;
                    String fp = NativeWebRtc.webrtcGetFingerprint(session.handle);
                    offerSdp = SdpHelper.createOffer(session.ufrag, session.pwd, session.localIp,
                            session.localPort, session.publicIp, session.publicPort, fp);
                }

                // The RPC blocks without the lock; the returned id is what accept and hang-up
                // events for this call carry.
                final int rpcCallId = DcHelper.getRpc(context).placeOutgoingCall(accountId, chatId, offerSdp, false);
                synchronized (CallManager.this) {
                    if (callSeq != currentSeq || state != STATE_OUTGOING_DIALING) {
                        // The call ended or a new one took over while the RPC
                        // was in flight. Best-effort hang-up so the peer stops ringing.
                        new Thread(new Runnable() { @Override public void run() {
                            try {
                                DcHelper.getRpc(context).endCall(accountId, rpcCallId);
                            } catch (Exception ignored) {}
                        }}).start();
                        return;
                    }
                    // Before this assignment callId is 0, so an accept or hang-up event arriving
                    // earlier fails the callId match and is dropped.
                    callId = rpcCallId;
                }
            } catch (final Exception e) {
                Log.e(TAG, "Failed to place call", e);
                // Only a handle that never reached webrtcHandle is closed here; a transferred one
                // is closed by endCall.
                if (session != null && session.handle != 0 && !handleTransferred) {
                    try { NativeWebRtc.webrtcClose(session.handle); } catch (Exception ignored) {}
                }
                mainHandler.post(new Runnable() { @Override public void run() {
                    Toast.makeText(context, R.string.call_failed, Toast.LENGTH_SHORT).show();
                    synchronized (CallManager.this) {
                        // The sequence check keeps a failure from this thread from ending a newer
                        // call started since.
                        if (callSeq == currentSeq) endCall();
                    }
                }});
            }
        }}, "placeCallThread").start();
    }

    /**
     * Handle incoming call from the DC event loop.
     */
    public synchronized void handleIncomingCall(final int accountId, final int callId, final String sdpOffer) {
        // Any state other than idle, including the ended window, rejects the new call; the caller
        // is not told it was busy.
        if (state != STATE_IDLE) {
            Log.w(TAG, "Busy, ignoring incoming call msgId=" + callId);
            return;
        }
        if (sdpOffer == null || sdpOffer.length() == 0) {
            Log.w(TAG, "Incoming call without SDP, ignoring msgId=" + callId);
            return;
        }
        // callSeq is not advanced here; answerCall advances it when the user accepts, and endCall
        // does so on timeout or hang-up.
        this.accountId = accountId;
        this.callId = callId;
        this.remoteSdp = sdpOffer;
        this.durationSeconds = 0;

        // Get caller info from DB
        DcContext dcContext = accountId != 0 ? DcHelper.getAccounts(context).getAccount(accountId) : null;
        if (dcContext == null) dcContext = DcHelper.getContext(context);
        DcMsg msg = dcContext.getMsg(callId);
        if (msg != null) {
            this.chatId = msg.getChatId();
            this.peerContactId = msg.getFromId();
            DcContact contact = dcContext.getContact(this.peerContactId);
            // The display name falls back to "Unknown" when the contact record cannot be loaded.
            this.peerName = contact != null ? contact.getDisplayName() : "Unknown";
        }

        setState(STATE_INCOMING_RINGING);

        // If nobody answers within this window we raise a missed-call notification
        // and tear down the ringing state (see incomingRingingTimeoutRunnable).
        mainHandler.removeCallbacks(incomingRingingTimeoutRunnable);
        // Removing first keeps a single pending ringing timeout even if an older one was left
        // behind.
        mainHandler.postDelayed(incomingRingingTimeoutRunnable, INCOMING_RINGING_TIMEOUT_MS);

        startIncomingRinging();

        // Show ongoing call in notification drawer (persists even if activity is dismissed)
        showCallNotification(peerName, context.getString(R.string.call_incoming));

        // Launch CallActivity to show incoming call UI
        Intent intent = new Intent(context, CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("peer_name", peerName);
        intent.putExtra("contact_id", peerContactId);
        context.startActivity(intent);
    }

    /**
     * Answer an incoming call.
     */
    public synchronized void answerCall() {
        // A second tap finds the state already connecting and does nothing.
        if (state != STATE_INCOMING_RINGING) return;
        mainHandler.removeCallbacks(incomingRingingTimeoutRunnable);
        stopRinging();
        // Ringing and its timeout are stopped before the state change, so the missed-call path
        // cannot fire once the user has accepted.
        setState(STATE_CONNECTING);

        // Capture sequence snapshot so completed RPCs can detect staleness and
        // release the freshly opened UDP socket.
        final int currentSeq = ++callSeq;

        // UDP bind + STUN discovery + webrtcSetRemote/Start off the main thread.
        new Thread(new Runnable() { @Override public void run() {
            LocalWebRtcSession session = null;
            boolean handleTransferred = false;
            try {
                session = setupLocalWebRtc();

                // Pick our DTLS setup role from the remote offer.
                SdpHelper.ParsedSdp parsed = SdpHelper.parse(remoteSdp);
                // DTLS role is the opposite of a passive offer and passive otherwise; for example
                // an offer with setup "actpass" or no setup yields "passive", and one with
                // "passive" yields "active".
                String role = "passive".equalsIgnoreCase(parsed.setup) ? "active" : "passive";
                String answerSdp;
                synchronized (CallManager.this) {
                    if (callSeq != currentSeq || state != STATE_CONNECTING) {
                        if (session != null && session.handle != 0) NativeWebRtc.webrtcClose(session.handle);
                        return;
                    }
                    webrtcHandle = session.handle;
                    handleTransferred = true;
                    String fp = NativeWebRtc.webrtcGetFingerprint(webrtcHandle);
                    answerSdp = SdpHelper.createAnswer(parsed, session.ufrag, session.pwd,
                            session.localIp, session.localPort, session.publicIp, session.publicPort, fp, role);
                    // Set remote SDP and start WebRTC
                    NativeWebRtc.webrtcSetRemote(webrtcHandle,
                            parsed.ufrag, parsed.pwd, parsed.ip, parsed.port,
                            parsed.fingerprint, "passive".equals(role), false, parsed.getOpusPayloadType());
                    // Add all remote candidates for faster connection
                    for (SdpHelper.Candidate c : parsed.candidates) {
                        // Candidates without an address or a positive port are skipped rather than
                        // passed to the native side.
                        if (c.port > 0 && c.ip != null && c.ip.length() > 0) {
                            NativeWebRtc.webrtcAddRemoteCandidate(webrtcHandle, c.ip, c.port, c.type);
                        }
                    }
                    // Native start happens under the lock so endCall cannot close the handle
                    // between webrtcSetRemote and start.
                    NativeWebRtc.webrtcStart(webrtcHandle);
                }

                // Accept the call on DC. Must run without the lock because the
                // RPC can stall for seconds.
                DcHelper.getRpc(context).acceptIncomingCall(accountId, callId, answerSdp);

                // Arm the connecting-timeout + periodic state poller once the
                // RPC has returned, and only if we're still the current call.
                synchronized (CallManager.this) {
                    // Checked again after the RPC because the call may have ended while the lock
                    // was free; the main-thread post then checks a third time.
                    if (callSeq != currentSeq || state != STATE_CONNECTING) return;
                }
                mainHandler.post(new Runnable() { @Override public void run() {
                    synchronized (CallManager.this) {
                        if (callSeq != currentSeq || state != STATE_CONNECTING) {
                            return;
                        }
                        // Removing both first prevents duplicate pollers or timeouts; the poll
                        // runs at once and then every 500 ms until the 25 s limit.
                        mainHandler.removeCallbacks(connectPollRunnable);
                        mainHandler.removeCallbacks(connectingTimeoutRunnable);
                        mainHandler.post(connectPollRunnable);
                        mainHandler.postDelayed(connectingTimeoutRunnable, CONNECTING_TIMEOUT_MS);
                    }
                }});
            } catch (final Exception e) {
                Log.e(TAG, "Failed to answer call", e);
                if (session != null && session.handle != 0 && !handleTransferred) {
                    try { NativeWebRtc.webrtcClose(session.handle); } catch (Exception ignored) {}
                }
                mainHandler.post(new Runnable() { @Override public void run() {
                    Toast.makeText(context, R.string.call_failed, Toast.LENGTH_SHORT).show();
                    synchronized (CallManager.this) {
                        if (callSeq == currentSeq) endCall();
                    }
                }});
            }
        }}, "answerCallThread").start();
    }

    /**
     * Handle outgoing call accepted (received remote SDP answer via DC event).
     */
    public synchronized void handleOutgoingCallAccepted(final int callId, final String sdpAnswer) {
        // Both guards must pass: the call must still be dialing, and the event's id must equal the
        // one returned by placeOutgoingCall.
        if (state != STATE_OUTGOING_DIALING) return;
        if (callId != this.callId) return;

        mainHandler.removeCallbacks(outgoingDialingTimeoutRunnable);
        stopRinging();
        setState(STATE_CONNECTING);

        // No increment, so the worker stays tied to the call that placeCallThread started, and an
        // endCall in the meantime still invalidates it.
        final int currentSeq = callSeq;
        // SDP parsing + webrtcSetRemote off the main thread.
        new Thread(new Runnable() { @Override public void run() {
            try {
                SdpHelper.ParsedSdp parsed = SdpHelper.parse(sdpAnswer);
                // This side is active unless the answer declares setup passive; for example
                // "active" or a missing value gives isActive true.
                boolean isActive = !"passive".equalsIgnoreCase(parsed.setup);
                synchronized (CallManager.this) {
                    // A 0 handle means there is no session to configure, so the worker stops;
                    // endCall or the dialing path handles teardown.
                    if (callSeq != currentSeq || state != STATE_CONNECTING || webrtcHandle == 0) return;
                    NativeWebRtc.webrtcSetRemote(webrtcHandle,
                            parsed.ufrag, parsed.pwd, parsed.ip, parsed.port,
                            parsed.fingerprint, isActive, true, parsed.getOpusPayloadType());
                    // Add all remote candidates for faster connection
                    for (SdpHelper.Candidate c : parsed.candidates) {
                        if (c.port > 0 && c.ip != null && c.ip.length() > 0) {
                            NativeWebRtc.webrtcAddRemoteCandidate(webrtcHandle, c.ip, c.port, c.type);
                        }
                    }
                    NativeWebRtc.webrtcStart(webrtcHandle);
                }
                mainHandler.post(new Runnable() { @Override public void run() {
                    synchronized (CallManager.this) {
                        if (callSeq != currentSeq || state != STATE_CONNECTING) return;
                        mainHandler.removeCallbacks(connectPollRunnable);
                        mainHandler.removeCallbacks(connectingTimeoutRunnable);
                        mainHandler.post(connectPollRunnable);
                        mainHandler.postDelayed(connectingTimeoutRunnable, CONNECTING_TIMEOUT_MS);
                    }
                }});
            } catch (final Exception e) {
                Log.e(TAG, "Failed to connect outgoing call", e);
                mainHandler.post(new Runnable() { @Override public void run() {
                    Toast.makeText(context, R.string.call_failed, Toast.LENGTH_SHORT).show();
                    synchronized (CallManager.this) {
                        if (callSeq == currentSeq) endCall();
                    }
                }});
            }
        }}, "connectOutgoingThread").start();
    }

    /**
     * Called only from the connect poller, under the lock on the main thread, after the native
     * state reports connected.
     */
    private void onCallConnected() {
        setState(STATE_CONNECTED);
        // Audio starts only now, on the connected handle, and the drawer notification switches to
        // the in-call text.
        audioEngine.start(webrtcHandle);
        startDurationTimer();
        showCallNotification(peerName, context.getString(R.string.audio_call));
    }

    /**
     * End the current call.
     */
    public synchronized void endCall() {
        // Repeated calls while ended or idle return here, so the several failure and timeout paths
        // may race to end the call without harm.
        if (state == STATE_IDLE || state == STATE_ENDED) {
            return;
        }

        // Increment call sequence so any in-flight threads from this call know to abort
        callSeq++;

        // Cancel all pending timeout/poll Runnables
        mainHandler.removeCallbacks(outgoingDialingTimeoutRunnable);
        mainHandler.removeCallbacks(incomingRingingTimeoutRunnable);
        mainHandler.removeCallbacks(connectingTimeoutRunnable);
        mainHandler.removeCallbacks(connectPollRunnable);
        mainHandler.removeCallbacks(networkLostTimeoutRunnable);

        // Entering ended makes updateProximitySensorMode release the proximity lock, because ended
        // is not among the states that need it.
        setState(STATE_ENDED);
        stopRinging();
        stopDurationTimer();
        audioEngine.stop();
        // Close the native handle off the main thread
        final long h = webrtcHandle;
        webrtcHandle = 0;
        if (h != 0) {
            new Thread(new Runnable() { @Override public void run() {
                NativeWebRtc.webrtcClose(h);
            }}, "webrtcCloseThread").start();
        }

        // Tell the other side that we hung up.
        final int cid = callId;
        final int aid = accountId;
        // A hang-up is sent only when the call has a known id and an explicit account; an outgoing
        // RPC still in flight is hung up by placeCallThread instead.
        if (cid != 0 && aid != 0) {
            new Thread(new Runnable() { @Override public void run() {
                try { DcHelper.getRpc(context).endCall(aid, cid); } catch (Exception ignored) {}
            }}).start();
        }

        // Play disconnect tone off the main thread so it doesn't block the
        // notification cancel and state transitions.
        playDisconnectTone();
        cancelCallNotification();

        // The return to idle is delayed 1500 ms and is not tied to callSeq; until it runs, new
        // calls in both directions are refused.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (CallManager.this) { setState(STATE_IDLE); }
            }
        }, 1500);
    }

    /**
     * Handle a remote hang-up. Only tear down if the event refers to our current
     * call, so a stale hang-up can't end a newer call.
     */
    public synchronized void handleCallEnded(final int callId) {
        // A 0 callId means no id has been assigned to the current call yet, so no remote event can
        // be matched to it.
        if (this.callId == 0 || this.callId != callId || state == STATE_IDLE) {
            return;
        }
        endCall();
    }

    /**
     * Setup WebRTC: create handle, discover public IP.
     * Must be called from a background thread.
     */
    private LocalWebRtcSession setupLocalWebRtc() {
        // ufrag and pwd are random ids of 8 and 24 characters, used both for the native session
        // and in the local SDP.
        LocalWebRtcSession session = new LocalWebRtcSession();
        session.ufrag = SdpHelper.generateRandomId(8);
        session.pwd = SdpHelper.generateRandomId(24);
        // Random local port between 10000 and 19999
        session.localPort = 10000 + new Random().nextInt(10000);
        session.localIp = getLocalIpAddress();
        // A 0 handle means init failed; the exception goes to the caller's catch, which shows the
        // failure and ends the call.
        session.handle = NativeWebRtc.webrtcInit(session.ufrag, session.pwd, session.localIp, session.localPort);
        if (session.handle == 0) {
            throw new IllegalStateException("webrtcInit failed on " + session.localIp + ":" + session.localPort);
        }
        
        // Fall back to the local address if STUN discovery fails
        session.publicIp = session.localIp;
        session.publicPort = session.localPort;
        
        // Try external STUN discovery
        try {
            // Asks a STUN server on port 3478 for the mapped address, expected back as "ip:port".
            String stunResult = NativeWebRtc.webrtcDiscoverStun(session.handle, "turn.delta.chat", 3478);
            if (stunResult != null && stunResult.contains(":")) {
                String[] parts = stunResult.split(":");
                session.publicIp = parts[0];
                session.publicPort = Integer.parseInt(parts[1]);
            }
        } catch (Exception e) {
            Log.w(TAG, "STUN discovery failed, fallback to local IP", e);
        }
        
        return session;
    }

    /**
     * Returns the first non-loopback IPv4 address, picked by its 4-byte length, in interface
     * enumeration order; with none found or on any error it returns 127.0.0.1.
     */
    private String getLocalIpAddress() {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && addr.getAddress().length == 4) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "127.0.0.1";
    }

    /**
     * The lock is held while dialing, connecting or connected with audio on the earpiece, meaning
     * no speakerphone and no wired or Bluetooth headset. Incoming ringing never holds it.
     */
    public void updateProximitySensorMode() {
        if (proximityWakeLock == null) {
            return;
        }
        synchronized (this) {
            // The lock order is always instance first, then wake lock; the receiver and setState
            // both come through this method.
            synchronized (proximityWakeLock) {
                int currentState = this.state;
                boolean usingSpeaker = audioEngine.isSpeakerphoneOn();
                boolean headsetUsed = isHeadsetPlugged || audioManager != null && (audioManager.isWiredHeadsetOn() || audioManager.isBluetoothScoOn());

                boolean needsProximity = (currentState == STATE_OUTGOING_DIALING
                        || currentState == STATE_CONNECTING
                        || currentState == STATE_CONNECTED)
                        && !usingSpeaker && !headsetUsed;

                try {
                    if (needsProximity) {
                        if (!proximityWakeLock.isHeld()) {
                            proximityWakeLock.acquire();
                        }
                    } else {
                        if (proximityWakeLock.isHeld()) {
                            int flags = 0;
                            // The wait-for-clear flag is set only when the release comes from a
                            // state change rather than from switching to speaker or headset; for
                            // example, a call ending with the phone at the ear leaves the screen
                            // off until the phone moves away.
                            if (!headsetUsed && !usingSpeaker) {
                                flags |= WAIT_FOR_PROXIMITY_NEGATIVE;
                            }
                            if (wakeLockReleaseFlagsMethod != null) {
                                wakeLockReleaseFlagsMethod.invoke(proximityWakeLock, flags);
                            } else {
                                proximityWakeLock.release();
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * There is no same-state check, so the proximity lock is re-evaluated and the listener
     * notified on every call.
     */
    private void setState(int newState) {
        this.state = newState;
        updateProximitySensorMode();
        if (listener != null) {
            listener.onCallStateChanged(newState);
        }
    }

    /**
     * Ticks once a second while connected, checking the native state before each increment; the
     * loop stops by itself once the state leaves connected.
     */
    private void startDurationTimer() {
        durationSeconds = 0;
        durationTimer = new Runnable() {
            @Override
            public void run() {
                synchronized (CallManager.this) {
                    if (state == STATE_CONNECTED) {
                        // Check if WebRTC connection failed (native state 3) or closed (4)
                        if (webrtcHandle != 0) {
                            int nativeState = NativeWebRtc.webrtcGetState(webrtcHandle);
                            if (nativeState == 3
                                    || nativeState == 4) {
                                Log.w(TAG, "WebRTC connection failed/lost during active call");
                                Toast.makeText(context, R.string.call_failed, Toast.LENGTH_SHORT).show();
                                endCall();
                                return;
                            }
                        }
                        // After 65 ticks the listener receives 65, that is 1:05 of talk time.
                        durationSeconds++;
                        if (listener != null) listener.onCallDurationUpdated(durationSeconds);
                        mainHandler.postDelayed(this, 1000);
                    }
                }
            }
        };
        mainHandler.postDelayed(durationTimer, 1000);
    }

    /**
     * Nulling the field marks the timer as stopped; a tick already running finishes but does not
     * repost unless the state is still connected.
     */
    private void stopDurationTimer() {
        if (durationTimer != null) {
            mainHandler.removeCallbacks(durationTimer);
            durationTimer = null;
        }
    }

    private void startIncomingRinging() {
        try {
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
            if (ringtone != null) {
                ringtone.play();
            }
        } catch (Exception ignored) {}

        if (vibrator != null) {
            // Waits 0 ms, vibrates 1000 ms, pauses 1000 ms; repeat index 0 loops the whole pattern
            // until stopRinging cancels it.
            long[] pattern = {0, 1000, 1000};
            vibrator.vibrate(pattern, 0);
        }
    }

    private void startRingbackTone() {
        try {
            // Played on the voice-call stream at full volume while dialing; stopRinging stops and
            // releases it.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
            toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
        } catch (Exception ignored) {}
    }

    /**
     * Stops the ringtone, the vibration and the ringback tone together, so answering, acceptance
     * and hang-up share one cleanup path.
     */
    private void stopRinging() {
        if (ringtone != null) {
            try { ringtone.stop(); } catch (Exception ignored) {}
            ringtone = null;
        }
        if (vibrator != null) {
            try { vibrator.cancel(); } catch (Exception ignored) {}
        }
        if (toneGenerator != null) {
            try {
                toneGenerator.stopTone();
                toneGenerator.release();
            } catch (Exception ignored) {}
            toneGenerator = null;
        }
    }

    private void playDisconnectTone() {
        new Thread(new Runnable() { @Override public void run() {
            try {
                // Route to the speaker stream if the speakerphone is on
                int streamType = audioEngine.isSpeakerphoneOn()
                        ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL;
                // The tone plays for 600 ms on its own thread so endCall does not wait on it.
                disconnectTone = new ToneGenerator(streamType, ToneGenerator.MAX_VOLUME);
                disconnectTone.startTone(ToneGenerator.TONE_PROP_PROMPT);
                try { Thread.sleep(600); } catch (InterruptedException ignored) {}
                disconnectTone.stopTone();
            } catch (Exception ignored) {
            } finally {
                if (disconnectTone != null) {
                    try { disconnectTone.release(); } catch (Exception ignored) {}
                    disconnectTone = null;
                }
                // Audio mode is reset in finally, so it happens even if the tone could not be
                // created.
                audioEngine.resetAudioMode();
            }
        }}, "disconnectToneThread").start();
    }

    /**
     * The values are passed as-is to CallListener.onCallStateChanged.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_OUTGOING_DIALING = 1;
    public static final int STATE_INCOMING_RINGING = 2;
    public static final int STATE_CONNECTING = 3;
    public static final int STATE_CONNECTED = 4;
    public static final int STATE_ENDED = 5;

    /**
     * Fixed ids let the ongoing notification be updated in place and cancelled by id; the
     * missed-call id differs, so cancelCallNotification leaves it in place.
     */
    private static final int CALL_NOTIFICATION_ID = 9999;
    private static final int MISSED_CALL_NOTIFICATION_ID = 9998;

    /**
     * Show ongoing call notification in drawer.
     * Visible even when CallActivity is dismissed. Tapping opens CallActivity.
     */
    private void showCallNotification(String title, String text) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        
        // An empty or null title falls back to the generic audio-call label, which is also what
        // CallActivity receives as the peer name.
        String displayTitle = (title != null && title.length() > 0) ? title : context.getString(R.string.audio_call);

        Notification n = new Notification(R.drawable.icon, text, System.currentTimeMillis());
        n.flags |= Notification.FLAG_ONGOING_EVENT;

        Intent intent = new Intent(context, CallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("peer_name", displayTitle);
        intent.putExtra("contact_id", peerContactId);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each update.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            Method setLatestEventInfo = Notification.class.getMethod("setLatestEventInfo",
                    Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
            setLatestEventInfo.invoke(n, context, displayTitle, text, pi);
        } catch (Exception ignored) {}

        nm.notify(CALL_NOTIFICATION_ID, n);
    }

    private void cancelCallNotification() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(CALL_NOTIFICATION_ID);
    }

    /**
     * Show a missed call notification. Tapping opens the chat conversation.
     * Shown when an incoming call timed out without being answered.
     */
    private void showMissedCallNotification(String callerName) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        String title = context.getString(R.string.missed_call);
        String text = callerName != null && callerName.length() > 0 ? callerName : context.getString(R.string.audio_call);

        Notification n = new Notification(R.drawable.icon, title + ": " + text, System.currentTimeMillis());
        // Auto-cancel removes the notification once it is tapped; a later missed call replaces it
        // because the id is fixed.
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        Intent intent = new Intent(context, ConversationActivity.class);
        intent.putExtra("chat_id", chatId);
        intent.putExtra("account_id", accountId);
        // CLEAR_TOP brings an existing conversation screen forward instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The chat id is the request code, so each chat gets its own PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(context, chatId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            Method setLatestEventInfo = Notification.class.getMethod("setLatestEventInfo",
                    Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
            setLatestEventInfo.invoke(n, context, title, text, pi);
        } catch (Exception ignored) {}

        nm.notify(MISSED_CALL_NOTIFICATION_ID, n);
    }

    /** Internal struct for WebRTC session setup results */
    private static class LocalWebRtcSession {
        long handle;
        String ufrag = "";
        String pwd = "";
        String localIp = "127.0.0.1";
        int localPort = 12345;
        String publicIp = "";
        int publicPort = 0;
    }

}
