/*
 * Appends one line, a local timestamp and the message, to log.txt in the app's files folder. The
 * file is opened in append mode on each call, so earlier lines are kept.
 */
package com.app.services;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Appends dated lines to a log file in the app's files folder. */
public class MakeLog {

  public static void Log(Context context, String message) {
    String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "log.txt"), true)) {
      writer.write(time + " " + message + "\n");
    } catch (IOException e) {
      // A failed write only goes to logcat and is otherwise swallowed, so callers never see it.
      Log.i("appDebug", "log error : " + e.getMessage());
    }
  }
}
