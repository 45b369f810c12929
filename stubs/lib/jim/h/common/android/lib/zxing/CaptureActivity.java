// Stand-in for the in-app scanner library jim.h.common.android.lib.zxing (not served by any registry).
// The camera is a device: this plain screen takes the code as typed text and returns it like a scan.
package jim.h.common.android.lib.zxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.io.IOException;

import jim.h.common.android.lib.zxing.config.ZXingLibConfig;

public class CaptureActivity extends Activity {
    public static final String SCAN_RESULT = "SCAN_RESULT";
    public static final String SAVE_IMAGE_PATH = "SAVE_IMAGE_PATH";

    private EditText code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        code = new EditText(this);
        code.setHint("Code");
        layout.addView(code);
        Button ok = new Button(this);
        ok.setText("OK");
        // OK returns whatever was typed, even an empty string, with RESULT_OK, and the frontlight
        // option in the config is never read; a camera scanner of this kind returns only a code it
        // actually decoded.
        ok.setOnClickListener(v -> finishWithCode());
        layout.addView(ok);
        Button cancel = new Button(this);
        cancel.setText("Abbrechen");
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        layout.addView(cancel);
        setContentView(layout);
    }

    private void finishWithCode() {
        Intent data = new Intent();
        data.putExtra(SCAN_RESULT, code.getText().toString());
        ZXingLibConfig config = (ZXingLibConfig) getIntent().getSerializableExtra("zxingLibConfig");
        if (config != null && config.saveImagePath != null) {
            // the frame of a real camera; here a plain grey picture
            Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.RGB_565);
            frame.eraseColor(Color.LTGRAY);
            try (FileOutputStream out = new FileOutputStream(config.saveImagePath)) {
                frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
                data.putExtra(SAVE_IMAGE_PATH, config.saveImagePath.getPath());
            } catch (IOException e) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
