/*
 * Downloads the skin market list into the local database as a started service, with a progress
 * notification, then opens the main screen. onCreate launches the background task. onStartCommand
 * registers the stop receiver and posts the first notification, which the task later updates
 * through the shared builder and manager. The task inserts every item from one endpoint, then
 * deletes each name returned by a second. Finishing normally, being cancelled or receiving a
 * broadcast whose RQS extra equals RQS_STOP_SERVICE all close the notification, start MainActivity
 * and stop the service.
 */
package dev.fenbebex.csgoskins.classes;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;

import dev.fenbebex.csgoskins.MainActivity;
import dev.fenbebex.csgoskins.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdaterService extends Service {
    NotifyServiceReceiver notifyServiceReceiver;
    private NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    /**
     * Intent action the receiver is registered for, so a stop request must be broadcast with this
     * action.
     */
    final static String ACTION = "NotifyServiceAction";
    final static String STOP_SERVICE = "";
    /**
     * Value of the "RQS" extra that makes the receiver shut the service down; any other value, or
     * a missing extra read as 0, is ignored.
     */
    final static int RQS_STOP_SERVICE = 1;
    /**
     * One fixed ID, so every notify call replaces the same notification and cancel removes it.
     */
    private static final int MY_NOTIFICATION_ID = 1;
    SharedPreferences settings;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        settings = getApplicationContext().getSharedPreferences("SharedPreferences", MODE_PRIVATE);
        notifyServiceReceiver = new NotifyServiceReceiver();
        new firstLoad().execute();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Registered here rather than in onCreate; onDestroy unregisters it once.
        registerReceiver(notifyServiceReceiver, new IntentFilter(
                UpdaterService.ACTION));

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
                new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                        .setContentText("Retreiving database..")
                        .setContentTitle("Updating..")
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setAutoCancel(true).setTicker("Updating..")
                        .setContentIntent(pi);

        notificationManager.notify(MY_NOTIFICATION_ID, notificationBuilder.build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(notifyServiceReceiver);
        super.onDestroy();
    }

    /**
     * Cancels the progress notification, starts MainActivity in a new task (required when starting
     * from a non-activity context), then stops the service, which leads to onDestroy unregistering
     * the receiver.
     */
    private void closeNotification() {
        notificationManager.cancel(MY_NOTIFICATION_ID);

        Intent dialogIntent = new Intent(getBaseContext(), MainActivity.class);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplication().startActivity(dialogIntent);
        stopSelf();
    }

    public class NotifyServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int rqs = intent.getIntExtra("RQS", 0);
            if (rqs == RQS_STOP_SERVICE) {
                closeNotification();
            }
        }

    }

    private class firstLoad extends AsyncTask<Void, String, Void> {
        SQLFunctions sql = new SQLFunctions(getApplicationContext());
        /**
         * Total item count, replaced by the downloaded array length; currentAmount is the 1-based
         * position of the item being inserted.
         */
        int amount = 1;
        int currentAmount = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // With three items, the first name shows the title "Updating.. [1/3]".
            notificationBuilder
                    .setContentTitle("Updating.. [" + currentAmount + "/" + amount + "]")
                    .setContentText(values[0]).setAutoCancel(true);
            notificationManager.notify(MY_NOTIFICATION_ID, notificationBuilder.build());
        }

        @Override
        protected Void doInBackground(Void... params) {
            Future<String> s = Ion
                    .with(getApplicationContext(),
                            "http://skins-updates.example/csgoskins/db.php")
                    .asString();
            try {
                // Blocks this background thread until the response arrives; a network or JSON
                // failure jumps to the catch.
                String data = s.get();
                sql.open();
                JSONArray response = new JSONObject(data).getJSONArray("result");
                amount = response.length();
                for (int i = 0; i < response.length(); i++) {
                    JSONObject obj = response.getJSONObject(i);
                    String name = obj.getString("name");
                    publishProgress(name);
                    sql.insertMarketItem(obj.getString("name"), obj.getString("color"), obj.getString("image"), obj.getString("price"), obj.getString("date"), obj.getString("link"));
                    currentAmount++;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Makes the task finish through onCancelled instead of onPostExecute; it does not
                // stop this method, so the delete request below still runs.
                cancel(false);
            }
            Future<String> delete = Ion
                    .with(getApplicationContext(),
                            "http://skins-updates.example/csgoskins/delete.php")
                    .asString();
            // Failures in the delete step are only logged, so the task can still finish normally.
            try {
                String data = delete.get();
                sql.open();
                JSONArray json = new JSONObject(data).getJSONArray("result");
                for (int i = 0; i < json.length(); i++) {
                    String name = json.getJSONObject(i).getString("name");
                    Log.e("Delete", name);
                    sql.deleteMarketItem(name);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;

        }

        /**
         * Runs after a failed download; the close is guarded because the database may never have
         * been opened.
         */
        protected void onCancelled() {
            Log.e("FIRSTLOAD", "CANCELLED!!!!");
            super.onCancelled();
            closeNotification();
            try {
                sql.close();
            } catch (Exception e) {

            }
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            sql.close();
            // The "initial" flag is written only on this successful path, so a failed run leaves
            // it unset.
            settings.edit().putString("initial", "1").commit();
            closeNotification();
        }

    }
}
