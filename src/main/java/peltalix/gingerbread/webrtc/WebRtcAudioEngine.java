package peltalix.gingerbread.webrtc;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import peltalix.gingerbread.util.AudioUtil;

/**
 * Call audio: microphone (AudioRecord) to the WebRTC handle and the handle to the earpiece or
 * speaker (AudioTrack), 16 kHz mono PCM16 in 20 ms frames. One engine, one call at a time.
 */
public class WebRtcAudioEngine {
    private static final String TAG = "WebRtcAudioEngine";
    private static final int SAMPLE_RATE = 16000;
    private static final int FRAME_SAMPLES = SAMPLE_RATE / 50;
    private static final int FRAME_MS = 20;

    private final AudioManager audioManager;
    private volatile boolean muted = false;
    private volatile boolean speakerOn = false;
    // Each start() gets a new token; threads run while theirs is current.
    private volatile Object runToken;

    public WebRtcAudioEngine(Context context) {
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public synchronized void start(final long handle) {
        stop();
        muted = false;
        if (audioManager != null) {
            try {
                // MODE_IN_COMMUNICATION exists from API 11; Gingerbread uses the in-call mode.
                audioManager.setMode(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                        ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_IN_CALL);
                audioManager.setSpeakerphoneOn(speakerOn);
            } catch (Exception e) {
                Log.w(TAG, "Could not set the audio mode", e);
            }
        }
        final Object token = new Object();
        runToken = token;
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendLoop(handle, token);
            }
        }, "callAudioSend").start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                receiveLoop(handle, token);
            }
        }, "callAudioReceive").start();
    }

    /** Ends the audio threads; each releases its recorder or track itself. */
    public synchronized void stop() {
        runToken = null;
    }

    private void sendLoop(long handle, Object token) {
        AudioUtil.RecordConfig cfg = AudioUtil.findBestAudioRecord(new int[]{ SAMPLE_RATE },
                new int[]{ MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.DEFAULT });
        if (cfg == null) {
            Log.w(TAG, "No microphone, the call only receives");
            return;
        }
        AudioRecord record = cfg.record;
        try {
            record.startRecording();
            short[] buf = new short[FRAME_SAMPLES];
            long due = System.currentTimeMillis();
            while (runToken == token) {
                int n = record.read(buf, 0, FRAME_SAMPLES);
                // Muted: the microphone keeps running but nothing is sent.
                if (n > 0 && !muted) {
                    NativeWebRtc.webrtcSendAudio(handle, buf, n);
                }
                // A real recorder blocks until a frame is captured and never gets ahead of the
                // clock; a read that returns at once (no data, a stand-in recorder) is paced.
                due += FRAME_MS;
                long ahead = due - System.currentTimeMillis();
                if (ahead > 0) {
                    Thread.sleep(ahead);
                } else if (ahead < -200) {
                    due = System.currentTimeMillis();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Call microphone stopped", e);
        } finally {
            try { record.stop(); } catch (Exception ignored) {}
            try { record.release(); } catch (Exception ignored) {}
        }
    }

    private void receiveLoop(long handle, Object token) {
        AudioTrack track = null;
        try {
            int minBuf = AudioTrack.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBuf, FRAME_SAMPLES * 2 * 4), AudioTrack.MODE_STREAM);
            track.play();
            short[] buf = new short[FRAME_SAMPLES * 4];
            while (runToken == token) {
                int n = NativeWebRtc.webrtcReceiveAudio(handle, buf);
                if (n < 0) break;  // handle closed
                if (n > 0) track.write(buf, 0, n);
            }
        } catch (Exception e) {
            Log.w(TAG, "Call playback stopped", e);
        } finally {
            if (track != null) {
                try { track.stop(); } catch (Exception ignored) {}
                try { track.release(); } catch (Exception ignored) {}
            }
        }
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isSpeakerphoneOn() {
        return speakerOn;
    }

    /** May be switched before the call connects; start() applies it again with the call mode. */
    public void setSpeakerphoneOn(boolean on) {
        speakerOn = on;
        if (audioManager != null) {
            try { audioManager.setSpeakerphoneOn(on); } catch (Exception ignored) {}
        }
    }

    /** Back to normal audio after a call: normal mode, speaker off. */
    public void resetAudioMode() {
        speakerOn = false;
        if (audioManager != null) {
            try {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            } catch (Exception ignored) {}
        }
    }
}
