/*
 * Shows the image file attached to one message and offers buttons to open it in another app, share
 * it, or save a copy. onCreate reads the message id from the intent and loads the message. It
 * closes at once when the message is not OK or has no file. Otherwise it decodes a downscaled
 * bitmap for display and wires each button to act on that same message id and file.
 */
package peltalix.gingerbread;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.b44t.messenger.DcContext;
import com.b44t.messenger.DcMsg;

import peltalix.gingerbread.connect.DcHelper;
import peltalix.gingerbread.util.BitmapUtil;
import peltalix.gingerbread.util.Util;

import java.io.File;

public class MediaPreviewActivity extends BaseActivity {

    public static final String EXTRA_MSG_ID = "extra_msg_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_preview);
        enableUpArrow();

        // A missing extra gives id 0, which goes through the same isOk and file check below as any
        // other id.
        final int msgId = getIntent().getIntExtra(EXTRA_MSG_ID, 0);
        DcContext dcContext = DcHelper.getContext(this);
        final DcMsg msg = dcContext.getMsg(msgId);

        // Return straight after finish so that no views are looked up and no listeners are
        // attached for a message that has nothing to preview.
        if (!msg.isOk() || Util.isEmpty(msg.getFile())) {
            finish();
            return;
        }

        setTitle(!Util.isEmpty(msg.getFilename()) ? msg.getFilename() : getString(R.string.image));

        ImageView imageView = (ImageView) findViewById(R.id.media_preview_image);
        Button openWithBtn = (Button) findViewById(R.id.media_open_with_btn);
        Button shareBtn = (Button) findViewById(R.id.media_share_btn);
        Button saveBtn = (Button) findViewById(R.id.media_save_btn);

        openWithBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DcHelper.openForViewOrShare(MediaPreviewActivity.this, msgId, Intent.ACTION_VIEW);
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DcHelper.openForViewOrShare(MediaPreviewActivity.this, msgId, Intent.ACTION_VIEW);
            }
        });

        // load and display image
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Decode bounds are the screen size capped at 1024 per side: a 720x1280 screen gives maxW
        // 720 and maxH 1024.
        int maxW = Math.min(dm.widthPixels, 1024);
        int maxH = Math.min(dm.heightPixels, 1024);
        Bitmap bitmap = BitmapUtil.decodeSampledBitmapFromFile(msg.getFile(), maxW, maxH);
        // When decoding fails the view stays empty, but the open, share and save buttons still
        // work on the original file.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DcHelper.openForViewOrShare(MediaPreviewActivity.this, msgId, Intent.ACTION_SEND);
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    File src = new File(msg.getFile());
                    // getName keeps only the last path element, so a filename of "a/b/pic.jpg"
                    // becomes "pic.jpg" and the copy lands directly in the imex directory; an
                    // empty name, "." or ".." falls back to the stored file's own name.
                    String filename = !Util.isEmpty(msg.getFilename()) ? new File(msg.getFilename()).getName() : "";
                    if (Util.isEmpty(filename) || filename.equals(".") || filename.equals("..")) {
                        filename = src.getName();
                    }
                    File dest = new File(DcHelper.getImexDir(), filename);
                    Util.copyFile(src, dest);
                    Toast.makeText(MediaPreviewActivity.this,
                        getString(R.string.file_saved_to, dest.getAbsolutePath()),
                        Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    // Any failure while building the path or copying shows only a generic error
                    // toast.
                    Toast.makeText(MediaPreviewActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
