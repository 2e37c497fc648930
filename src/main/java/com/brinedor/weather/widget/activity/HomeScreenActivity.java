/*
 * Opens the system content picker once and, on its result, copies the chosen picture into the
 * app's private files. It then records the copy's path in Prefs and broadcasts the skin action to
 * the widget. The activity finishes whatever the result.
 */
package com.brinedor.weather.widget.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.Prefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The change-background page: asks the system for a picture and makes a copy of it the widget's
 * background.
 */
public class HomeScreenActivity extends Activity {

    private static final String TAG = "HomeScreenActivity";
    private static final int REQUEST_PICK_PICTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when the activity is recreated with saved state, so the picker does not open a
        // second time.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_PICTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel, another request code or a result without a URI falls through to finish() and
        // leaves the stored background untouched.
        if (requestCode == REQUEST_PICK_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The fixed file name means each new pick overwrites the previous copy.
            File background = new File(getFilesDir(), "widget_background");
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(background)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                // Reached only after the whole stream is copied. An IOException skips both storing
                // the path and the broadcast.
                Prefs.putString(this, "KEY_LASTEST_WIDGET_BACKGROUND", background.getPath());
                WidgetProvider.sendBroadcastAction(this, "com.weather.widget.liveweatherreportwidgetapp.CLICK_SKIN");
            } catch (IOException e) {
                Log.e(TAG, "onActivityResult: " + e);
            }
        }
        finish();
    }
}
