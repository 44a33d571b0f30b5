/*
 * Shared storage path plus an opt-in logger: classes implementing Utils inherit log, which appends
 * timestamped lines to SimplesLog.txt in SimplesDir.
 */
package insys.Simples;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

interface Utils {
    /**
     * Interface fields are implicitly static final, so this path and Logging are computed once, at
     * interface initialization.
     */
    String SimplesDir = Environment.getExternalStorageDirectory() + "/Documents/Simples/";

    // Logging is enabled only when the "$$log" marker file exists in SimplesDir
    static boolean Logging = new File(SimplesDir, "$$log").exists();

    default void log(String s) {
        if (!Logging) return;
        try {
            // Time-only prefix, e.g. 14:30:05.123 gives "143005123 ".
            String time = new SimpleDateFormat("HHmmssSSS ").format(Calendar.getInstance().getTime());
            // Append mode keeps earlier entries across calls.
            FileOutputStream f = new FileOutputStream(SimplesDir + "SimplesLog.txt", true);
            OutputStreamWriter osw = new OutputStreamWriter(f);
            osw.write(time + s + "\r\n");
            osw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
