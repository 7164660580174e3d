package peltalix.gingerbread;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.b44t.messenger.DcContact;

import peltalix.gingerbread.calls.CallManager;
import peltalix.gingerbread.ui.SlidingTab;
import peltalix.gingerbread.util.BitmapUtil;
import peltalix.gingerbread.webrtc.WebRtcAudioEngine;

/**
 * Full-screen call UI for audio calls.
 *
 * <p>Provides incoming call answer/decline via a sliding tab, active call controls
 * (mute, speaker), and call status display (elapsed time, ringing, ended).
 * Communicates with {@link CallManager} for state management.</p>
 *
 * <p>Call states: 0 idle, 1 ringing (outgoing), 2 incoming, 3 initializing,
 * 4 connected, 5 ended.</p>
 */
public class CallActivity extends Activity implements CallManager.CallListener, SlidingTab.OnTriggerListener {

    /**
     * Opaque light grey used whenever no slide hint is shown.
     */
    private static final int SUBTITLE_DEFAULT_COLOR = 0xFFBEBEBE;

    private CallManager callManager;
    private WebRtcAudioEngine audioEngine;

    // Views
    private View mainFrame;
    private TextView upperTitleView;
    private TextView elapsedTimeView;
    private ImageView avatarView;
    private TextView nameView;
    private TextView statusView;
    private SlidingTab incomingSlider;
    private View activeControls;
    private ToggleButton btnMute;
    private ToggleButton btnSpeaker;
    private Button btnEnd;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // State tracking
    private boolean hadActiveState = false;
    private boolean hadConnectedState = false;
    private String lastFormattedDuration = null;
    private int slidingHintResId = 0;
    private int slidingHintColorResId = 0;
    private int currentBgResId = 0;

    // Cached avatar bitmap
    private Bitmap cachedAvatar = null;
    private int lastContactId = -1;
    private boolean isLoadingAvatar = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Disables the open and close animations; repeated in onResume, onPause and finish for the
        // same reason.
        overridePendingTransition(0, 0);

        // Lets the call screen wake the device and appear over the lock screen.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Volume keys adjust the voice-call stream rather than ringer or media while this screen
        // is shown.
        setVolumeControlStream(android.media.AudioManager.STREAM_VOICE_CALL);
        setContentView(R.layout.activity_call);

        callManager = CallManager.getInstance(this);
        audioEngine = callManager.getAudioEngine();

        mainFrame = findViewById(R.id.call_main_frame);
        avatarView = (ImageView) findViewById(R.id.call_avatar);
        upperTitleView = (TextView) findViewById(R.id.call_upper_title);
        elapsedTimeView = (TextView) findViewById(R.id.call_elapsed_time);
        nameView = (TextView) findViewById(R.id.call_name);
        statusView = (TextView) findViewById(R.id.call_status);
        incomingSlider = (SlidingTab) findViewById(R.id.call_incoming_slider);
        activeControls = findViewById(R.id.call_active_controls);
        btnMute = (ToggleButton) findViewById(R.id.call_btn_mute);
        btnSpeaker = (ToggleButton) findViewById(R.id.call_btn_speaker);
        btnEnd = (Button) findViewById(R.id.call_btn_end);

        // Configure sliding tabs
        incomingSlider.setLeftTabResources(
                R.drawable.ic_jog_dial_answer, R.drawable.jog_tab_target_green,
                R.drawable.jog_tab_bar_left_answer, R.drawable.jog_tab_left_answer);
        incomingSlider.setRightTabResources(
                R.drawable.ic_jog_dial_decline, R.drawable.jog_tab_target_red,
                R.drawable.jog_tab_bar_right_decline, R.drawable.jog_tab_right_decline);
        incomingSlider.setLeftHintText(R.string.answer_call);
        incomingSlider.setRightHintText(R.string.end_call);
        incomingSlider.setOnTriggerListener(this);

        // Wire up buttons
        btnEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callManager.endCall();
                finish();
            }
        });

        btnMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newMute = !audioEngine.isMuted();
                audioEngine.setMuted(newMute);
                updateAudioButtons(callManager.getState());
            }
        });

        btnSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newSpeaker = !audioEngine.isSpeakerphoneOn();
                audioEngine.setSpeakerphoneOn(newSpeaker);
                updateAudioButtons(callManager.getState());
                // Proximity behaviour depends on the speakerphone setting, so it is recomputed
                // after each toggle.
                callManager.updateProximitySensorMode();
            }
        });

        // Smaller hit targets for toggle buttons
        SmallerHitTargetTouchListener smallHit = new SmallerHitTargetTouchListener();
        btnMute.setOnTouchListener(smallHit);
        btnSpeaker.setOnTouchListener(smallHit);

        // Initialize UI with current state
        applyCallState(callManager.getState());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so updatePeerInfo reads the new "peer_name" and "contact_id"
        // extras.
        setIntent(intent);
        applyCallState(callManager.getState());
    }

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(0, 0);
        // The listener is attached on resume but only cleared on destroy, so state updates keep
        // arriving while paused or in the background.
        callManager.setListener(this);
        callManager.updateProximitySensorMode();
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
        // Keyguard dismissal is withdrawn whenever the activity leaves the foreground and is
        // restored only by the next applyCallState.
        updateKeyguardPolicy(false);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        callManager.setListener(null);
    }

    @Override
    public void onBackPressed() {
        int state = callManager.getState();
        // Connected, initializing or ringing: keep the call running in the background
        if (state == CallManager.STATE_CONNECTED
                || state == CallManager.STATE_CONNECTING
                || state == CallManager.STATE_OUTGOING_DIALING) {
            moveTaskToBack(true);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Toggle FLAG_DISMISS_KEYGUARD based on whether the call is active.
     * During an active call, allow dismissing the keyguard; otherwise clear it.
     */
    private void updateKeyguardPolicy(boolean allowDismissal) {
        if (allowDismissal) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    // =========================================================================
    // UI Update
    // =========================================================================

    /**
     * Update peer contact info: name from CallManager or Intent, avatar from DcContact profile.
     * Caches avatars to prevent re-loading on state changes.
     */
    private void updatePeerInfo() {
        String peerName = callManager.getPeerName();
        // Name falls back from CallManager, to the intent extra, to a generic label.
        if (peerName == null || peerName.length() == 0) {
            peerName = getIntent().getStringExtra("peer_name");
        }
        if (peerName == null || peerName.length() == 0) {
            peerName = getString(R.string.audio_call);
        }
        nameView.setText(peerName);

        int contactId = callManager.getPeerContactId();
        // 0 from CallManager means unknown; the intent extra is tried next, defaulting to 0 as
        // well.
        if (contactId == 0) {
            contactId = getIntent().getIntExtra("contact_id", 0);
        }

        // Only load avatar if contactId changed or we don't have one cached
        if (contactId != 0 && contactId == lastContactId && cachedAvatar != null) {
            return;
        }
        // Contact 0 has already been resolved to the placeholder; nothing new to load.
        if (contactId == 0 && lastContactId == 0) {
            return;
        }
        // Only one loader thread runs at a time. A call that arrives during a load is dropped, and
        // the next state change retries it because lastContactId will not match.
        if (isLoadingAvatar) {
            return;
        }

        // Recorded before the load starts, so repeated state changes for this contact hit the
        // guards above.
        lastContactId = contactId;
        isLoadingAvatar = true;
        final int targetContactId = contactId;

        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap resultAvatar = null;
                try {
                    String profImage = null;
                    // Contact 0 means no known contact, so there is no profile lookup and the
                    // placeholder is shown.
                    if (targetContactId != 0) {
                         try {
                             DcContact contact = ApplicationContext.getInstance(CallActivity.this)
                                 .getDcContext().getContact(targetContactId);
                             if (contact != null) {
                                 profImage = contact.getProfileImage();
                             }
                         } catch (Exception e) { /* ignore lookup errors */ }
                     }

                    if (profImage != null && profImage.length() > 0) {
                        // The thumbnail is requested at 144 dp converted to pixels for this
                        // display.
                        resultAvatar = BitmapUtil.getCachedThumbnail(profImage, BitmapUtil.dpToPx(CallActivity.this, 144));
                    }
                } catch (Exception e) {
                    // avatar is not important, ignore errors
                }

                final Bitmap finalAvatar = resultAvatar;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        isLoadingAvatar = false;
                        // The result arrives asynchronously and may land after the activity has
                        // started finishing; the view is no longer worth updating then.
                        if (isFinishing()) return;

                        // A missing, failed or recycled bitmap all fall back to the placeholder.
                        // Clearing cachedAvatar lets a later call for this contact try again.
                        if (finalAvatar != null && !finalAvatar.isRecycled()) {
                            cachedAvatar = finalAvatar;
                            avatarView.setImageBitmap(finalAvatar);
                        } else {
                            cachedAvatar = null;
                            avatarView.setImageResource(R.drawable.picture_unknown);
                        }
                    }
                });
            }
        }, "loadCallAvatarThread").start();
    }

    /**
     * Update mute/speaker button enabled states and toggle states.
     */
    private void updateAudioButtons(int state) {
        boolean isConnected = (state == CallManager.STATE_CONNECTED);
        // The speaker can be switched before connecting (ringing, initializing), but mute cannot.
        boolean hasAudio = (state == CallManager.STATE_OUTGOING_DIALING
                || state == CallManager.STATE_CONNECTING
                || state == CallManager.STATE_CONNECTED);

        if (btnMute != null) {
            btnMute.setEnabled(isConnected);
            // Mute shows as checked only while connected, even if the engine is still muted from
            // before.
            btnMute.setChecked(isConnected && audioEngine.isMuted());
        }

        if (btnSpeaker != null) {
            btnSpeaker.setEnabled(hasAudio);
            btnSpeaker.setChecked(audioEngine.isSpeakerphoneOn());
        }
    }

    // =========================================================================
    // Background
    // =========================================================================

    private void updateCallBackground(int state, boolean isBluetoothAudioOn) {
        int resId;
        // Ended takes priority over Bluetooth. Bluetooth colouring applies to every non-idle,
        // non-ended state, and idle falls to the default.
        if (state == CallManager.STATE_ENDED) {
            resId = R.drawable.bg_in_call_gradient_ended;
        } else if (isBluetoothAudioOn && (state == CallManager.STATE_CONNECTED
                || state == CallManager.STATE_INCOMING_RINGING
                || state == CallManager.STATE_OUTGOING_DIALING
                || state == CallManager.STATE_CONNECTING)) {
            resId = R.drawable.bg_in_call_gradient_bluetooth;
        } else if (state == CallManager.STATE_CONNECTED) {
            resId = R.drawable.bg_in_call_gradient_connected;
        } else {
            resId = R.drawable.bg_in_call_gradient_unidentified;
        }

        // The background is set only when it changes, avoiding redundant drawable reloads on every
        // state update.
        if (resId != currentBgResId && mainFrame != null) {
            currentBgResId = resId;
            mainFrame.setBackgroundResource(resId);
        }
    }

    // =========================================================================
    // Subtitle / Status
    // =========================================================================

    private void updateSubtitleLine() {
        // The slide hint replaces the default subtitle only while a tab is grabbed on an incoming
        // call.
        if (slidingHintResId != 0 && callManager.getState() == CallManager.STATE_INCOMING_RINGING) {
            statusView.setText(slidingHintResId);
            statusView.setTextColor(getResources().getColor(slidingHintColorResId));
        } else {
            statusView.setText(R.string.audio_call);
            statusView.setTextColor(SUBTITLE_DEFAULT_COLOR);
        }
    }

    // =========================================================================
    // State handling
    // =========================================================================

    /**
     * Apply call state to the UI. Called from main thread.
     */
    private void applyCallState(int state) {
        updatePeerInfo();
        updateAudioButtons(state);

        boolean bluetoothOn = callManager.isBluetoothAudioOn();
        updateCallBackground(state, bluetoothOn);

        // Allow dismissing the keyguard while ringing, initializing or connected
        updateKeyguardPolicy(state == CallManager.STATE_OUTGOING_DIALING
                || state == CallManager.STATE_CONNECTING
                || state == CallManager.STATE_CONNECTED);

        // Grab hints belong to the incoming slider only; leaving the incoming state drops them.
        if (state != CallManager.STATE_INCOMING_RINGING) {
            slidingHintResId = 0;
            slidingHintColorResId = 0;
        }
        updateSubtitleLine();

        switch (state) {
            case CallManager.STATE_IDLE:
                // If we had an active call and returned to idle, finish the activity
                if (hadActiveState) {
                    finish();
                    break;
                }
                upperTitleView.setVisibility(View.VISIBLE);
                upperTitleView.setText(R.string.audio_call);
                upperTitleView.setTextColor(Color.WHITE);
                elapsedTimeView.setVisibility(View.GONE);
                incomingSlider.setVisibility(View.GONE);
                activeControls.setVisibility(View.VISIBLE);
                break;

            case CallManager.STATE_OUTGOING_DIALING:
                hadActiveState = true;
                hadConnectedState = false;
                lastFormattedDuration = null;
                upperTitleView.setVisibility(View.VISIBLE);
                upperTitleView.setText(R.string.call_ringing);
                upperTitleView.setTextColor(Color.WHITE);
                elapsedTimeView.setVisibility(View.GONE);
                incomingSlider.setVisibility(View.GONE);
                activeControls.setVisibility(View.VISIBLE);
                break;

            case CallManager.STATE_INCOMING_RINGING:
                hadActiveState = true;
                hadConnectedState = false;
                lastFormattedDuration = null;
                upperTitleView.setVisibility(View.VISIBLE);
                upperTitleView.setText(R.string.call_incoming);
                upperTitleView.setTextColor(Color.WHITE);
                elapsedTimeView.setVisibility(View.GONE);
                // The slider is reset only when it first appears, so reapplying the incoming state
                // doesn't interrupt a drag in progress.
                if (incomingSlider.getVisibility() != View.VISIBLE) {
                    incomingSlider.reset(false);
                    incomingSlider.setVisibility(View.VISIBLE);
                }
                activeControls.setVisibility(View.GONE);
                break;

            case CallManager.STATE_CONNECTING:
                hadActiveState = true;
                upperTitleView.setVisibility(View.VISIBLE);
                upperTitleView.setText(R.string.call_initializing);
                upperTitleView.setTextColor(Color.WHITE);
                elapsedTimeView.setVisibility(View.GONE);
                incomingSlider.setVisibility(View.GONE);
                activeControls.setVisibility(View.VISIBLE);
                break;

            case CallManager.STATE_CONNECTED:
                hadActiveState = true;
                hadConnectedState = true;
                // Shows a zero timer until the first duration tick arrives.
                if (lastFormattedDuration == null) {
                    lastFormattedDuration = "00:00";
                }
                upperTitleView.setVisibility(View.GONE);
                elapsedTimeView.setText(lastFormattedDuration);
                elapsedTimeView.setTextColor(getResources().getColor(
                        bluetoothOn ? R.color.incall_textConnectedBluetooth : R.color.incall_textConnected));
                elapsedTimeView.setVisibility(View.VISIBLE);
                incomingSlider.setVisibility(View.GONE);
                activeControls.setVisibility(View.VISIBLE);
                break;

            case CallManager.STATE_ENDED:
                upperTitleView.setVisibility(View.VISIBLE);
                upperTitleView.setText(R.string.call_ended);
                upperTitleView.setTextColor(getResources().getColor(R.color.incall_textEnded));

                // Show duration if call was connected
                if (hadConnectedState && lastFormattedDuration != null) {
                    elapsedTimeView.setText(lastFormattedDuration);
                    elapsedTimeView.setTextColor(getResources().getColor(R.color.incall_textEnded));
                    elapsedTimeView.setVisibility(View.VISIBLE);
                } else {
                    elapsedTimeView.setVisibility(View.GONE);
                }

                incomingSlider.setVisibility(View.GONE);
                activeControls.setVisibility(View.GONE);

                // Auto-finish after a delay
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1200);
                break;
        }
    }

    // =========================================================================
    // CallListener
    // =========================================================================

    @Override
    public void onCallStateChanged(final int state) {
        // CallManager may report from any thread. UI work must run on the main looper, so it runs
        // directly there or is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            applyCallState(state);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    applyCallState(state);
                }
            });
        }
    }

    @Override
    public void onCallDurationUpdated(final int durationSeconds) {
        final String formattedDuration;
        // Hours appear only from one hour on. For example, 3725 s gives "1:02:05", and 125 s gives
        // "02:05".
        if (durationSeconds >= 3600) {
            int h = durationSeconds / 3600;
            int m = (durationSeconds % 3600) / 60;
            int s = durationSeconds % 60;
            formattedDuration = String.format("%d:%02d:%02d", h, m, s);
        } else {
            int m = durationSeconds / 60;
            int s = durationSeconds % 60;
            formattedDuration = String.format("%02d:%02d", m, s);
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Ticks are applied only while connected. After the call ends, the last connected
                // duration stays frozen for the ended screen.
                if (callManager.getState() == CallManager.STATE_CONNECTED) {
                    lastFormattedDuration = formattedDuration;
                    elapsedTimeView.setText(formattedDuration);
                }
            }
        };

        // Same thread rule as onCallStateChanged; the string is formatted on the caller's thread
        // first.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    // =========================================================================
    // SlidingTab.OnTriggerListener
    // =========================================================================

    @Override
    public void onTrigger(View v, int whichHandle) {
        // The grab hint is cleared before acting, so the subtitle doesn't keep showing a slide
        // prompt.
        slidingHintResId = 0;
        slidingHintColorResId = 0;
        updateSubtitleLine();

        // Handle 1 answers and handle 2 declines; any other value is ignored and the slider stays
        // visible.
        if (whichHandle == SlidingTab.LEFT_HANDLE) {
            // left handle: answer
            incomingSlider.setVisibility(View.GONE);
            callManager.answerCall();
        } else if (whichHandle == SlidingTab.RIGHT_HANDLE) {
            // right handle: decline
            incomingSlider.setVisibility(View.GONE);
            callManager.endCall();
            finish();
        }
    }

    @Override
    public void onGrabbedStateChange(View v, int grabbedState) {
        // Grabbed state 1 is the answer tab and 2 is the decline tab; anything else means
        // released.
        if (grabbedState == SlidingTab.LEFT_HANDLE) {
            slidingHintResId = R.string.slide_to_answer;
            slidingHintColorResId = R.color.incall_textConnected;
        } else if (grabbedState == SlidingTab.RIGHT_HANDLE) {
            slidingHintResId = R.string.slide_to_decline;
            slidingHintColorResId = R.color.incall_textEnded;
        } else {
            slidingHintResId = 0;
            slidingHintColorResId = 0;
        }
        updateSubtitleLine();
    }

    // =========================================================================
    // Touch helpers
    // =========================================================================

    /** Only respond to touches that start near the center of the mute/speaker buttons. */
    private static class SmallerHitTargetTouchListener implements View.OnTouchListener {
        private static final int X_HIT_MIN = 15;
        private static final int X_HIT_MAX = 85;
        private static final int Y_HIT_MIN = 10;
        private static final int Y_HIT_MAX = 90;

        private boolean downEventHit;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                int viewWidth = v.getWidth();
                int viewHeight = v.getHeight();
                if (viewWidth > 0 && viewHeight > 0) {
                    // Converts the touch point to a percentage of the view size. For example, on a
                    // 200 px wide button a touch at x=20 gives 10, which is below X_HIT_MIN and so
                    // counts as a miss.
                    int hitX = (int) (event.getX() * 100 / viewWidth);
                    int hitY = (int) (event.getY() * 100 / viewHeight);
                    downEventHit = (hitX >= X_HIT_MIN && hitX <= X_HIT_MAX
                            && hitY >= Y_HIT_MIN && hitY <= Y_HIT_MAX);
                } else {
                    // The view has no size yet, so a percentage can't be computed; accept the
                    // touch rather than block it.
                    downEventHit = true;
                }
                // Returning true consumes the event, so the button's OnClickListener never sees a
                // touch that started near the edge.
                return !downEventHit;
            } else {
                // Moves and ups reuse the ACTION_DOWN verdict, so the whole gesture is either
                // passed through or swallowed.
                return !downEventHit;
            }
        }
    }
}
