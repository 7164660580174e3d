/*
 * Runs a full-screen camera viewfinder that decodes QR codes from live preview frames and returns
 * the first text it finds to the caller. The camera is opened only once both the activity is
 * resumed and the preview surface exists, because either event can happen first. Frames are
 * fetched one at a time: a frame is handed to a background decode thread, and only after that
 * attempt fails is the next frame requested from the main thread, so at most one decode runs at
 * once. A ViewfinderView overlay draws the scan box and doubles as the tap-to-focus target. The
 * shared flags previewing and decodeDelivered let late callbacks and queued runnables drop out
 * once the camera stops or a result is delivered.
 */
package peltalix.gingerbread;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import peltalix.gingerbread.util.BitmapUtil;
import peltalix.gingerbread.util.Util;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * QR-Code scanner based on android.hardware.Camera and the bundled ZXing QRCodeReader.
 *
 * # Implementation notes
 * - Preview frames are requested one at a time via setOneShotPreviewCallback and decoded
 *   on a background HandlerThread (decodeHandler).
 * - If the camera only supports auto or macro focus, autofocus is re-triggered periodically
 *   via a Handler; tapping the viewfinder triggers it immediately.
 * - Only the first successfully decoded QR-Code is delivered, guarded by the decodeDelivered
 *   flag. When a code is read, the device vibrates and the activity is finished with
 *   RESULT_OK and a SCAN_RESULT string extra.
 */
public class QrScannerActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "QrScannerActivity";


    /**
     * Set in onCreate and reused in onResume to reopen the camera when its surface outlived a
     * pause.
     */
    private SurfaceView surfaceView;
    private Camera camera;
    /**
     * Cleared first in stopCamera, so autofocus callbacks and queued decode runnables stop once
     * the camera is gone.
     */
    private boolean previewing = false;
    /**
     * Tracks the surface lifecycle so onResume knows whether it must open the camera itself or
     * wait for surfaceCreated.
     */
    private boolean surfaceCreated = false;
    private boolean decodeDelivered = false;  // first result wins

    /**
     * Stay at 0 until a camera has been configured; onPreviewFrame skips frames while either is 0.
     */
    private int previewWidth = 0;
    private int previewHeight = 0;

    /**
     * Created in onResume and quit in onPause, so a fresh thread and handler exist for each
     * resumed period.
     */
    private HandlerThread decodeThread;
    private Handler decodeHandler;

    /**
     * One reader is reused for every frame and reset after each decode attempt.
     */
    private QRCodeReader qrReader;
    private Map<DecodeHintType, Object> decodeHints;

    /**
     * Built during field initialisation on the UI thread, so it posts to the main looper;
     * autofocus scheduling and result delivery run there.
     */
    private final Handler mainHandler = new Handler();

    private final Runnable autoFocusRunnable = new Runnable() {
        @Override
        public void run() {
            // autoFocus throws a RuntimeException if the preview is not running, so failures are
            // swallowed and the focus loop simply stops.
            if(previewing && camera!=null) {
                try {
                    camera.autoFocus(autoFocusCallback);
                }
                catch (Exception ignore) {
                }
            }
        }
    };

    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera cam) {
            // Each finished focus schedules the next one 2 s later, giving a steady refocus cycle
            // that ends when previewing goes false.
            if (previewing) {
                mainHandler.postDelayed(autoFocusRunnable, 2000);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // TRY_HARDER trades speed for accuracy, and the UTF-8 hint tells ZXing how to read
        // byte-mode payloads.
        qrReader = new QRCodeReader();
        decodeHints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        decodeHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        decodeHints.put(DecodeHintType.CHARACTER_SET, "UTF-8");

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        surfaceView = new SurfaceView(this);
        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);
        // Push buffers are needed for camera preview on older Android versions; newer ones ignore
        // the setting.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        root.addView(surfaceView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        ViewfinderView viewfinder = new ViewfinderView(this);
        viewfinder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manually re-trigger autofocus on user tap.
                if(previewing && camera!=null) {
                    // Drops any scheduled refocus so a tap does not stack a second autofocus on
                    // top of the timed one; the callback reschedules afterwards.
                    mainHandler.removeCallbacks(autoFocusRunnable);
                    try {
                        camera.autoFocus(autoFocusCallback);
                    }
                    catch (Exception ignore) {
                    }
                }
            }
        });
        root.addView(viewfinder, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Header overlay with title.
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(0x88000000);
        int pad = BitmapUtil.dpToPx(this, 12);
        header.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText(R.string.qrscan_title);
        title.setTextColor(Color.WHITE);
        title.setTextSize(17);
        header.addView(title, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));

        root.addView(header, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        setContentView(root);
    }


    /**
     * decodeDelivered is reset so a reused activity instance can scan again. The camera is opened
     * here only if the surface already exists; otherwise surfaceCreated opens it later.
     */
    @Override
    protected void onResume() {
        super.onResume();
        decodeDelivered = false;
        decodeThread = new HandlerThread("QrDecodeThread");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());

        if(surfaceCreated) {
            openCameraAndStartPreview(surfaceView.getHolder());
        }
    }


    /**
     * The camera is stopped before the decode thread quits. Quitting the looper discards queued
     * decode runnables, and the null handler makes onPreviewFrame return early.
     */
    @Override
    protected void onPause() {
        stopCamera();
        if(decodeThread!=null) {
            try {
                decodeThread.quit();
            }
            catch(Exception ignore) {}
            decodeThread = null;
            decodeHandler = null;
        }
        super.onPause();
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceCreated = true;
        openCameraAndStartPreview(holder);
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Preview size/orientation was already applied inside openCameraAndStartPreview.
    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceCreated = false;
        stopCamera();
    }


    /**
     * Returns at once if a camera is already open, so a call from both onResume and surfaceCreated
     * opens it only once. Any failure releases the camera, shows an error toast and finishes the
     * activity.
     */
    private void openCameraAndStartPreview(SurfaceHolder holder) {
        if(camera!=null || holder==null) {
            return;
        }

        boolean needsAutoFocus = false;
        try {
            camera = Camera.open();
            // Camera.open() returns null on devices without a back-facing camera, so the first
            // camera by index is tried next.
            if(camera==null && Camera.getNumberOfCameras()>0) {
                camera = Camera.open(0);
            }
            if(camera==null) {
                Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // Rotates only the on-screen preview for portrait display; the frame bytes given to
            // onPreviewFrame keep the sensor orientation and the chosen preview size.
            camera.setDisplayOrientation(90);

            Camera.Parameters params = camera.getParameters();

            // Choose a preview size that's sufficient for QR decoding but not too expensive
            // to process in onPreviewFrame().
            Camera.Size chosen = chooseBestPreviewSize(params.getSupportedPreviewSizes());
            if(chosen!=null) {
                params.setPreviewSize(chosen.width, chosen.height);
            }

            // prefer continuous focus; with auto or macro focus, autofocus is triggered manually.
            List<String> focusModes = params.getSupportedFocusModes();
            if(focusModes!=null) {
                if(focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                else if(focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
                else if(focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    // Auto and macro modes focus only once per autoFocus call, so the timed
                    // refocus loop is started below.
                    needsAutoFocus = true;
                }
                else if(focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                    needsAutoFocus = true;
                }
            }

            // setParameters may throw; ignore and use defaults.
            try {
                camera.setParameters(params);
            }
            catch (Exception ignore) {
            }

            // The size is read back rather than taken from chosen, because setParameters may have
            // failed. previewWidth and previewHeight must match the real frame layout or decoding
            // reads the wrong bytes.
            Camera.Size actualSize = camera.getParameters().getPreviewSize();
            if(actualSize!=null) {
                previewWidth = actualSize.width;
                previewHeight = actualSize.height;
            }

            camera.setPreviewDisplay(holder);
            camera.startPreview();
            previewing = true;

            // kick off the decode loop and, if needed, the first autofocus.
            requestNextPreviewFrame();
            if(needsAutoFocus) {
                // The first focus waits 600 ms after startPreview, then autoFocusCallback keeps
                // the cycle going.
                mainHandler.postDelayed(autoFocusRunnable, 600);
            }
        }
        catch(Exception e) {
            Log.e(TAG, "Failed to open camera", e);
            stopCamera();
            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
            finish();
        }
    }


    /**
     * Returns null only for a null or empty list, and the caller then keeps the camera's default
     * size. Example: from 1920x1080 (2073600, above the cap), 1280x720 (diff 614400), 800x480
     * (diff 76800) and 640x480 (diff 0), 640x480 wins. If every size is below 38400 or above
     * 921600, the first entry is returned.
     */
    private Camera.Size chooseBestPreviewSize(List<Camera.Size> available) {
        if(available==null || available.isEmpty()) {
            return null;
        }
        // Pick a size within the allowed area range whose area is closest to 640x480;
        // fall back to the first supported size.
        final int idealArea = 640*480;
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for(Camera.Size s : available) {
            int area = s.width * s.height;
            if(area < 38400 || area > 1280*720) {
                continue;
            }
            int diff = Math.abs(area - idealArea);
            // A strict comparison keeps the earlier entry when two sizes are equally far from the
            // ideal area.
            if(diff < bestDiff) {
                bestDiff = diff;
                best = s;
            }
        }
        if(best==null) {
            best = available.get(0);
        }
        return best;
    }


    private void requestNextPreviewFrame() {
        // This is the single entry point of the decode loop. Once a result is delivered or the
        // preview stops, no further frames are requested and the loop ends.
        if(previewing && camera!=null && !decodeDelivered) {
            try {
                camera.setOneShotPreviewCallback(this);
            }
            catch (Exception ignore) {
            }
        }
    }


    /**
     * previewing is cleared before the camera calls so any callback already in flight bails out.
     * Each teardown step has its own try so one failure cannot skip release(), and camera is
     * nulled so a later open can proceed.
     */
    private void stopCamera() {
        mainHandler.removeCallbacks(autoFocusRunnable);
        previewing = false;
        if(camera!=null) {
            try {
                camera.setOneShotPreviewCallback(null);
            }
            catch (Exception ignore) {
            }
            try {
                camera.cancelAutoFocus();
            }
            catch (Exception ignore) {
            }
            try {
                camera.stopPreview();
            }
            catch (Exception ignore) {
            }
            try {
                camera.release();
            }
            catch (Exception ignore) {
            }
            camera = null;
        }
    }


    /**
     * Runs on the main thread, because the camera was opened there. The frame array and its
     * dimensions are captured as finals for the decode thread. On failure the next request is
     * posted back to the main thread, which keeps every camera call on one thread.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        if(!previewing || decodeDelivered || data==null || decodeHandler==null) {
            return;
        }
        // Copy of current dims for safe passing into the runnable.
        final int w = previewWidth;
        final int h = previewHeight;
        // The luminance plane occupies the first w*h bytes of the frame. For example, 640x480
        // needs at least 307200 bytes; a shorter buffer is skipped and another frame is requested.
        if(w <= 0 || h <= 0 || data.length < w*h) {
            requestNextPreviewFrame();
            return;
        }

        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the decode thread because the camera may have stopped or a
                // result may have arrived while this runnable waited in the queue.
                if(!previewing || decodeDelivered) {
                    return;
                }
                final String text = decodeQrFromYuv(data, w, h);
                // A result is handed to the main thread. No further frame is requested, so the
                // loop stops while onQrDecoded finishes the activity.
                if(!Util.isEmpty(text)) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onQrDecoded(text);
                        }
                    });
                    return;
                }
                // nothing found in this frame, ask camera for the next one.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        requestNextPreviewFrame();
                    }
                });
            }
        });
    }


    /**
     * Synchronous ZXing QR decode call against the luminance plane of a preview frame.
     * We try the HybridBinarizer first and fall back to the GlobalHistogramBinarizer.
     */
    private String decodeQrFromYuv(byte[] luminanceData, int width, int height) {
        // Returns the first non-empty text found, or null when both binarizers fail. Decode
        // failures arrive as exceptions such as NotFoundException, and the outer Throwable catch
        // turns everything else into null as well.
        try {
            // The crop covers the whole frame with no horizontal flip, so decoding uses all of the
            // preview, not just the on-screen box.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                    luminanceData, width, height, 0, 0, width, height, false);

            // first try: hybrid binarizer.
            try {
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                Result result = qrReader.decode(bitmap, decodeHints);
                if(result!=null && !Util.isEmpty(result.getText())) {
                    return result.getText();
                }
            }
            catch (Exception skip) {
                // no code found with this binarizer → let the fallback try.
            }
            finally {
                // Runs in finally so the reused reader is reset whether the attempt succeeded or
                // threw.
                qrReader.reset();
            }

            // second try: global histogram binarizer.
            try {
                // The same luminance source is binarized a second time with a whole-image
                // histogram, which can succeed where the local-block hybrid thresholding failed.
                BinaryBitmap bitmap = new BinaryBitmap(new GlobalHistogramBinarizer(source));
                Result result = qrReader.decode(bitmap, decodeHints);
                if(result!=null && !Util.isEmpty(result.getText())) {
                    return result.getText();
                }
            }
            catch (Exception skip) {
                // not found in this frame.
            }
            finally {
                qrReader.reset();
            }
        }
        catch(Throwable t) {
            // never let the preview loop die on this throw.
        }
        return null;
    }


    /**
     * Runs on the main thread. The flag check drops a second result that was already posted before
     * the first one set decodeDelivered.
     */
    private void onQrDecoded(String text) {
        if(decodeDelivered) {
            return;
        }
        decodeDelivered = true;

        try {
            Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
            if(vibrator!=null) {
                vibrator.vibrate(50);
            }
        }
        catch(Exception ignore) {
            // devices without the service/permission just skip the vibration cue.
        }

        // Stopped before finish so the camera is released even before onPause runs.
        stopCamera();

        Intent result = new Intent();
        result.putExtra("SCAN_RESULT", text);
        setResult(Activity.RESULT_OK, result);
        finish();
    }


    /**
     * Draws a dimmed mask around a centered square viewfinder with a thin border
     * and corner brackets.
     */
    private static class ViewfinderView extends View {
        private final Paint maskPaint = new Paint();
        private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * Stroke widths are converted from dp once here, so the border and corner lines keep the
         * same physical thickness across screen densities.
         */
        ViewfinderView(Context context) {
            super(context);
            maskPaint.setColor(0x88000000);
            borderPaint.setColor(0x88FFFFFF);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(BitmapUtil.dpToPx(context, 1));
            cornerPaint.setColor(0xFF4CAF50);
            cornerPaint.setStyle(Paint.Style.STROKE);
            cornerPaint.setStrokeWidth(BitmapUtil.dpToPx(context, 4));
        }

        /**
         * The overlay is recomputed from the view size on each draw and is centred on the view,
         * not on the camera frame.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int width = getWidth();
            int height = getHeight();
            if(width<=0 || height<=0) {
                return;
            }

            // The viewfinder rect is centered and 70 % of the smaller dimension.
            int side = Math.min(width, height) * 7 / 10;
            int left = (width-side)/2;
            int top = (height-side)/2;
            int right = left+side;
            int bottom = top+side;

            // dim the area outside the QR region.
            canvas.drawRect(0, 0, width, top, maskPaint);
            canvas.drawRect(0, top, left, bottom, maskPaint);
            canvas.drawRect(right, top, width, bottom, maskPaint);
            canvas.drawRect(0, bottom, width, height, maskPaint);

            // semi-transparent white square frame.
            canvas.drawRect(left, top, right, bottom, borderPaint);

            // four corner brackets.
            int len = BitmapUtil.dpToPx(getContext(), 22);
            canvas.drawLine(left, top, left+len, top, cornerPaint);
            canvas.drawLine(left, top, left, top+len, cornerPaint);
            canvas.drawLine(right-len, top, right, top, cornerPaint);
            canvas.drawLine(right, top, right, top+len, cornerPaint);
            canvas.drawLine(left, bottom-len, left, bottom, cornerPaint);
            canvas.drawLine(left, bottom, left+len, bottom, cornerPaint);
            canvas.drawLine(right-len, bottom, right, bottom, cornerPaint);
            canvas.drawLine(right, bottom-len, right, bottom, cornerPaint);
        }
    }
}
