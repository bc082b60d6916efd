/*
 * Asks the server whether the local market table is out of date by sending the database's last row
 * id and reading back a plain-text answer.
 */
package dev.fenbebex.csgoskins.classes;

import android.content.Context;
import android.util.Log;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;

public class Utils {
    Context context;

    public Utils(Context con) {
        context = con;
    }

    public boolean checkForUpdates() {
        SQLFunctions sql = new SQLFunctions(context);
        sql.open();
        Future<String> s = Ion
                .with(context,
                        "http://skins-updates.example/csgoskins/update.php?id=" + sql.getLastRowId())
                .asString();
        Log.e("UPDATE LINK", "http://skins-updates.example/csgoskins/update.php?id=" + sql.getLastRowId());
        sql.close();
        // get blocks the calling thread; the result is true only when the body is exactly
        // "UPDATE", and any other body or a failure gives false.
        try {
            String data = s.get();
            Log.e("checkForUpdates", data);
            if (data.equals("UPDATE")) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
