/*
 * Shows messages one at a time with Next and Prev, then opens MainActivity. Messages come first
 * from the "messages" intent extra, then from the non-blank lines of import/Aktionen.txt in the
 * app files directory. With nothing to show, it goes straight to MainActivity. onCreate, both
 * click handlers and update all read and change `index`.
 */
package de.dallatix.gps.mde.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.tools.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class InfoActivity extends KioskActivity {

    List<String> info;
    Button buttonNext, buttonPrev;
    TextView textStage, textInfo;

    /**
     * Zero-based position of the message shown. update displays it one-based, so index 0 of 3
     * messages shows "1/3".
     */
    int index;

    public InfoActivity() {
        info = new ArrayList<>();
        index = 0;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);

        buttonNext = findViewById(R.id.buttonNext);
        buttonPrev = findViewById(R.id.buttonPrev);
        textStage = findViewById(R.id.textStage);
        textInfo = findViewById(R.id.textInfo);

        buttonPrev.setEnabled(false);

        if (getIntent().hasExtra("messages")) {
            ArrayList<String> messages = getIntent().getStringArrayListExtra("messages");
            info.addAll(messages);
        }

        // Info Datei abrufen
        File file = new File(new File(getFilesDir(), "import/"), "Aktionen.txt");
        // Leaves early only when there is neither a file nor extras. With extras but no file,
        // opening the file throws, the catch below handles it, and the extras are still shown.
        if (!file.exists() && info.size() == 0) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        // Infos einlesen
        try {
            BufferedReader in;
            // For web sync the file is read as ISO-8859-1. Otherwise FileReader uses the platform
            // default charset.
            if ( Tools.getSetting("sync_method", "usb").equals("web") ) {
                in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-1"));
            } else {
                in = new BufferedReader(new FileReader(file));
            }
            String line;
            while ((line = in.readLine()) != null) {
                // Trailing '#' characters are stripped, so "Text##" becomes "Text". Lines that are
                // empty or only whitespace after that are skipped.
                while (line.endsWith("#")) {
                    line = line.substring(0, line.length() - 1);
                }
                if (!TextUtils.isEmpty(line.trim())) {
                    info.add(line);
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Keine Aktionen vorhanden?
        if (info.size() == 0) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        // With a single message, Next is labelled as exit straight away.
        if (index == info.size() - 1) {
            buttonNext.setText(R.string.button_exit);
        } else {
            buttonNext.setText(R.string.button_next);
        }

        update();
    }

    public void onNextClick( View view ) {
        index++;
        buttonPrev.setEnabled(true);

        // Going past the last message opens MainActivity and closes this screen.
        if (index >= info.size()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            if (index == info.size() - 1) {
                buttonNext.setText(R.string.button_exit);
            } else {
                buttonNext.setText(R.string.button_next);
            }
            update();
        }
    }

    public void onPrevClick( View view ) {
        // No lower bound check is needed here: Prev is disabled once index reaches 0, which keeps
        // index from going negative.
        index--;

        buttonNext.setText(R.string.button_next);
        if (index == 0) {
            buttonPrev.setEnabled(false);
        }

        update();
    }

    private void update() {
        textStage.setText((index + 1) + "/" + info.size() );
        textInfo.setText(info.get(index));
    }
}
