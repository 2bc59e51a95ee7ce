/*
 * Runs as a scheduled job that polls a voucher endpoint and may post one notification per run.
 * onStartJob creates the notification channel, hands getNotification to a background thread, then
 * reschedules through Util. getNotification sends the IDs already shown, parses the JSON reply
 * and, if enough time has passed since the last shown notification, calls showVoucherNotification
 * and records the ID and timestamp in default SharedPreferences. A static flag makes a fetch skip
 * while another fetch in the process has not cleared it.
 */
package com.app.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.app.R;
import com.app.activity.NotificationActivity;
import com.app.constant.AppConstant;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class BackgroundService extends JobService {

  public Context context = this;
  /**
   * Set true on entry to getNotification and cleared on each branch and catch below, so it stays
   * shared across job instances in one process.
   */
  public static Boolean isAjaxNotificationFetch_inProgress = false;
  private SharedPreferences prefs;

  @Override
  public boolean onStartJob(JobParameters jobParameters) {
    MakeLog.Log(getApplicationContext(), "BackgroundService(onStartJob)");
    Log.i("appDebug", "BackgroundService(onStartJob)");

    createNotificationChannel();
    // Network I/O runs off the main thread. jobFinished with false tells JobScheduler not to retry
    // this run.
    AsyncTask.execute(new Runnable() {
      @Override
      public void run() {
        getNotification();
        jobFinished(jobParameters, false);
      }
    });

    // Rescheduling happens right away, before the background fetch has finished.
    Util.isScheduled = false;
    Util.scheduleJob(getApplicationContext());
    // True tells the system the job keeps running until jobFinished is called.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters jobParameters) {

    // False asks for no retry when the system stops the job early.
    return false;
  }

  private void getNotification() {
    String jsonFeed = "";
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
    if (!isAjaxNotificationFetch_inProgress) {
      isAjaxNotificationFetch_inProgress = true;
      try {
        MakeLog.Log(context, "BackgroundService(getNotification)");
        // With BASED_URL as "offers.example" nothing is removed, so requestor is "offers.example".
        String requestor = AppConstant.BASED_URL.replace("https://", "");
        String shownIDSParam = prefs.getString("shownIDS", "");
        String params = "shownIDS=" + shownIDSParam + "&requestor=" + requestor;
        String feedURL = AppConstant.WEB_SERVICES + "/?" + params;
        Log.i("appDebug", "shownIDSParam : " + shownIDSParam);
        Log.i("appDebug", feedURL);
        URL url = new URL(feedURL);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        // Only a 200 response is read. Any other code leaves everything unchanged until the next
        // scheduled run.
        if (urlConnection.getResponseCode() == 200) {
          Log.i("appDebug", "success");
          BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
          String line;
          while ((line = reader.readLine()) != null) {
            jsonFeed += line;
          }
          reader.close();
          // An empty body means the server has no new notification.
          if (jsonFeed.length() > 0) {
            //new notification available

            JSONObject object = new JSONObject(jsonFeed);

            // check timestamp validity
            int timeout_seconds = object.getInt("timeout_minutes") * 60;
            int notif_timestamp = object.getInt("timestamp");
            int prev_timestamp = prefs.getInt("lastTimestamp", 0);
            MakeLog.Log(context,"new:"+notif_timestamp+" - prev:"+prev_timestamp+" - timeout: "+timeout_seconds);
            Log.i("appDebug","timestamp compare -- new:"+notif_timestamp+" - prev: "+prev_timestamp+" - timeout: "+timeout_seconds);
            prefs.edit().putInt("timeout_seconds",timeout_seconds).commit();

            // Both timestamps are compared in seconds. With timeout_minutes 30 (1800 s) and a
            // previous timestamp of 1000, a new timestamp of 2900 (difference 1900) is shown and
            // 2700 (difference 1700) is skipped. Before anything has been stored, the previous
            // value is 0.
            if((notif_timestamp - prev_timestamp) > timeout_seconds){
              MakeLog.Log(context,"timestamp valid");
              //timeout has passed since the previous notification, allow to display it

              int notificationID = object.getInt("notificationID");
              int campaignID = object.getInt("notificationID");
              String notificationTitle = object.getString("brandName");
              String notificationMessage = object.getString("notificationMessage");
              String link = AppConstant.BASED_URL + "/vouchers/?id="+campaignID;
              Log.i("appDebug","linkaction:"+link);
              showVoucherNotification("Get your " + notificationTitle + " Voucher", notificationMessage, link);

              //store shown notificationID for future request,exclude already shown ID
              String prevIDSParam = shownIDSParam;
              // Builds a comma list. "3,7" plus ID 9 becomes "3,7,9", and an empty list becomes
              // "9". Duplicates are not checked.
              if (prevIDSParam != null && prevIDSParam.length() > 0) {
                prevIDSParam += "," + notificationID;
              }
              else {
                prevIDSParam = Integer.toString(notificationID);
              }
              // commit writes synchronously, so the next run reads the updated list and timestamp.
              prefs.edit().putString("shownIDS", prevIDSParam).commit();

              //save timestamp to check timeout
              prefs.edit().putInt("lastTimestamp", notif_timestamp).commit();

              Log.i("appDebug", "done showing notification");
            }
            else{
              //ignore notification
              Log.i("appDebug", "skip notification");
            }

            isAjaxNotificationFetch_inProgress = false;
          }
          else {
            isAjaxNotificationFetch_inProgress = false;
            //no new notification, retry on next schedule
            Log.i("appDebug", "no available notification");
          }
        }
        else {
          isAjaxNotificationFetch_inProgress = false;
          //error will retry on next schedule
          Log.i("appDebug", "else error");
        }
        urlConnection.disconnect();
      } catch (IOException ioe) {
        isAjaxNotificationFetch_inProgress = false;
        Log.i("appDebug", "IO error : " + ioe.getMessage());
      } catch (Exception e) {
        isAjaxNotificationFetch_inProgress = false;
        Log.i("appDebug", "Unknown error : " + e.getMessage());
      }
    }
  }

  private void showVoucherNotification(String notificationTitle, String message, String link) {
    PendingIntent contentIntent = null;
    try {
      Log.d("appDebug", "show voucher notification");
      Intent notificationIntent = new Intent(context, NotificationActivity.class);
      // The activity receives the full URL under the "pushNotifURL" extra.
      notificationIntent.putExtra("pushNotifURL", "https://" + link);


      notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // A fixed request code of 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
      // its extras with the newest link.
      contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

      // "CH12" must match the channel ID created in createNotificationChannel, or nothing is shown
      // on API 26 and above.
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "CH12");
      builder.setSmallIcon(R.mipmap.ic_launcher).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher)).setContentTitle(notificationTitle).setContentText(message).setAutoCancel(true).setDefaults(NotificationCompat.DEFAULT_ALL).setPriority(NotificationCompat.PRIORITY_HIGH).setContentIntent(contentIntent);
      // The fixed ID 12 makes each new voucher notification replace the previous one.
      NotificationManagerCompat.from(this).notify(12, builder.build());
    }
    catch (Exception e) {
      Log.d("appDebug", e.getMessage());
      // The rethrow reaches getNotification's catch, which clears the in-progress flag. The ID and
      // timestamp are then not stored.
      throw e;
    }
  }

  private void createNotificationChannel() {
    String name;
    String description;
    String channelID;
    NotificationChannel channel;
    // Channels exist only from API 26. Creating one with an existing ID again does not reset the
    // user's importance setting, so calling this on every job run is harmless.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      channelID = "CH12";
      name = "voucherNotification";
      description = "VoucherNotification";
      channel = new NotificationChannel(channelID, name, NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription(description);
      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(channel);
    }
  }

}
