/*
 * Starts UpdaterService at launch, either at once or only after an update check. When the stored
 * "initial" preference is "1", checkUpdates calls Utils.checkForUpdates off the main thread and
 * starts the service from onPostExecute only on a true result. Any other value, or none, starts
 * the service straight away.
 */
package dev.fenbebex.csgoskins;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import dev.fenbebex.csgoskins.classes.UpdaterService;
import dev.fenbebex.csgoskins.classes.Utils;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ("1".equals(getSharedPreferences("SharedPreferences", MODE_PRIVATE).getString("initial", ""))) {
            new checkUpdates().execute();
        } else {
            startService(new Intent(this, UpdaterService.class));
        }
    }

    private class checkUpdates extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return new Utils(getApplicationContext()).checkForUpdates();
        }

        @Override
        protected void onPostExecute(Boolean update) {
            if (update) {
                // MainActivity.this is needed because plain this here is the AsyncTask, which is
                // not a Context.
                startService(new Intent(MainActivity.this, UpdaterService.class));
            }
        }
    }
}
