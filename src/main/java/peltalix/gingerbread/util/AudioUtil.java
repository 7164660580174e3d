/*
 * Picks a working AudioRecord configuration, writes the 44-byte PCM WAV header, and builds a
 * prepared MediaPlayer for a file. A single static slot holds the cleanup callback of the recorder
 * currently in use. Registering a different callback runs the old one first, and
 * findBestAudioRecord empties and runs the slot before probing. As a result, at most one
 * registered recorder is kept open at a time. writeWavHeader and createPlayerForFile share no
 * state with the recorder code.
 */
package peltalix.gingerbread.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Shared audio recording helpers: best-config selection, WAV headers, and
 * file-based playback setup.
 */
public class AudioUtil {

    private static final String TAG = "AudioUtil";
    /**
     * Cleanup callback of the recorder that currently holds audio input, or null; it is read and
     * written only inside the synchronized methods below.
     */
    private static volatile Runnable activeRecorderCleanup;

    /**
     * When a different callback replaces the current one, the old callback runs first, so the old
     * recorder is released before the new one is recorded as active. Re-registering the same
     * instance does not run it. Exceptions from the old callback are swallowed so the new callback
     * is still stored.
     */
    public static synchronized void setActiveRecorderCleanup(Runnable cleanup) {
        if (activeRecorderCleanup != null && activeRecorderCleanup != cleanup) {
            try {
                activeRecorderCleanup.run();
            } catch (Exception e) {
            }
        }
        activeRecorderCleanup = cleanup;
    }

    /**
     * Compares by identity, so an owner whose callback was already replaced cannot clear the newer
     * registration.
     */
    public static synchronized void clearActiveRecorderCleanup(Runnable cleanup) {
        if (activeRecorderCleanup == cleanup) {
            activeRecorderCleanup = null;
        }
    }

    public static synchronized void releaseActiveRecorder() {
        Runnable cleanup = activeRecorderCleanup;
        // Empties the slot before running the callback, so the callback runs once here even if it
        // calls clearActiveRecorderCleanup, which then finds null and does nothing.
        activeRecorderCleanup = null;
        if (cleanup != null) {
            try {
                cleanup.run();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Pairs the chosen AudioRecord with its sample rate; the caller owns the record and must
     * release it.
     */
    public static class RecordConfig {
        public AudioRecord record;
        public int sampleRate;
    }

    /**
     * Iterates over sampleRate × source combinations, with the sample-rate
     * loop outermost, and returns the first initialized AudioRecord.
     * A source that throws on construction is skipped. If an AudioRecord
     * is not initialized, it is released before trying the next combination.
     *
     * Default fallback arrays:
     *   sampleRates = {8000, 16000, 44100, 11025}
     *   sources      = {MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.DEFAULT}
     */
    public static RecordConfig findBestAudioRecord(int[] sampleRates, int[] sources) {
        // Frees any registered recorder first so it does not hold the input while new AudioRecord
        // instances are probed.
        releaseActiveRecorder();
        int[] rates = sampleRates != null ? sampleRates : new int[]{ 8000, 16000, 44100, 11025 };
        int[] srcs = sources != null ? sources : new int[]{ MediaRecorder.AudioSource.MIC,
                MediaRecorder.AudioSource.DEFAULT };

        for (int sr : rates) {
            int minBuf = AudioRecord.getMinBufferSize(sr,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code for a rate the device does not
            // support, so that rate is skipped for every source.
            if (minBuf <= 0) continue;

            // Twice the minimum, but at least 2048 bytes: a minimum of 640 gives 2048, and one of
            // 1792 gives 3584.
            int bufSize = Math.max(minBuf * 2, 2048);

            for (int src : srcs) {
                AudioRecord ar = null;
                try {
                    ar = new AudioRecord(src, sr,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                            bufSize);
                    if (ar.getState() == AudioRecord.STATE_INITIALIZED) {
                        RecordConfig cfg = new RecordConfig();
                        cfg.record = ar;
                        cfg.sampleRate = sr;
                        return cfg;
                    }
                    // An uninitialized record is released right away; clearing the reference keeps
                    // the catch block from releasing it a second time.
                    ar.release();
                    ar = null;
                } catch (Exception ignored) {
                    if (ar != null) {
                        try { ar.release(); } catch (Exception ignored2) {}
                    }
                }
            }
        }

        // Reached only when every rate and source pair failed; callers must handle the null
        // result.
        Log.e(TAG, "Failed to initialize AudioRecord with any tested configuration");
        return null;
    }

    /** Writes a 44-byte WAV RIFF header at offset 0 of the given file. */
    public static void writeWavHeader(RandomAccessFile raf,
                                      long dataBytes, int sampleRate, int channels,
                                      int bitsPerSample) throws IOException {
        // The RIFF chunk size counts everything after its own 8 bytes: the 36 remaining header
        // bytes plus the data.
        long totalDataLen = dataBytes + 36;
        // Bytes per second; for example, 16000 Hz mono 16-bit gives 16000 × 1 × 2 = 32000.
        long byteRate = (long) sampleRate * channels * (bitsPerSample / 8);
        byte[] header = new byte[44];
        header[0] = 'R'; header[1] = 'I'; header[2] = 'F'; header[3] = 'F';
        // Multi-byte fields are written little-endian, low byte first, and only the low 32 bits of
        // each length are stored.
        header[4] = (byte)(totalDataLen & 0xff);
        header[5] = (byte)((totalDataLen >> 8) & 0xff);
        header[6] = (byte)((totalDataLen >> 16) & 0xff);
        header[7] = (byte)((totalDataLen >> 24) & 0xff);
        header[8] = 'W'; header[9] = 'A'; header[10] = 'V'; header[11] = 'E';
        header[12] = 'f'; header[13] = 'm'; header[14] = 't'; header[15] = ' ';
        // fmt chunk of 16 bytes with format code 1, which is uncompressed PCM.
        header[16] = 16; header[17] = 0; header[18] = 0; header[19] = 0;
        header[20] = 1; header[21] = 0;
        header[22] = (byte) channels; header[23] = 0;
        header[24] = (byte)(sampleRate & 0xff);
        header[25] = (byte)((sampleRate >> 8) & 0xff);
        header[26] = (byte)((sampleRate >> 16) & 0xff);
        header[27] = (byte)((sampleRate >> 24) & 0xff);
        header[28] = (byte)(byteRate & 0xff);
        header[29] = (byte)((byteRate >> 8) & 0xff);
        header[30] = (byte)((byteRate >> 16) & 0xff);
        header[31] = (byte)((byteRate >> 24) & 0xff);
        // Block align, the bytes per sample frame: 2 for mono 16-bit.
        header[32] = (byte)(channels * (bitsPerSample / 8));
        header[33] = 0;
        header[34] = (byte) bitsPerSample;
        header[35] = 0;
        header[36] = 'd'; header[37] = 'a'; header[38] = 't'; header[39] = 'a';
        header[40] = (byte)(dataBytes & 0xff);
        header[41] = (byte)((dataBytes >> 8) & 0xff);
        header[42] = (byte)((dataBytes >> 16) & 0xff);
        header[43] = (byte)((dataBytes >> 24) & 0xff);
        // Always writes at offset 0, so it can be called again after the data is written to store
        // the final length; the file pointer is left at byte 44.
        raf.seek(0);
        raf.write(header, 0, 44);
    }

    /**
     * Creates a prepared MediaPlayer for the given file path.
     * The caller must call release() when done.
     */
    public static MediaPlayer createPlayerForFile(String path,
            MediaPlayer.OnCompletionListener completionListener) throws IOException {
        File f = new File(path);
        // A zero-length file is rejected here with a clear message instead of failing later in
        // prepare.
        if (!f.exists() || f.length() == 0) {
            throw new IOException("Audio file is missing or empty: " + path);
        }
        // The player reads from the stream's file descriptor; the stream is closed afterwards
        FileInputStream fis = null;
        MediaPlayer mp = null;
        try {
            fis = new FileInputStream(f);
            mp = new MediaPlayer();
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setDataSource(fis.getFD());
            if (completionListener != null) {
                mp.setOnCompletionListener(completionListener);
            }
            // prepare() is synchronous, so the player is ready to start when it is returned.
            mp.prepare();
        } catch (Throwable t) {
            // On any failure the half-built player is released and the original error is rethrown,
            // so the caller never receives a partly set-up player.
            if (mp != null) {
                try { mp.release(); } catch (Exception ignored) {}
            }
            throw t;
        } finally {
            if (fis != null) {
                try { fis.close(); } catch (Exception ignored) {}
            }
        }
        return mp;
    }
}
