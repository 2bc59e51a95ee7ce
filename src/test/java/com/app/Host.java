/*
 * Does for the app what Android would do under Robolectric. launch and tap both build
 * NotificationActivity with an intent and read the URL its WebView last loaded. runJob starts the
 * job, waits for background work, then compares the notification with id 12 before and after the
 * run.
 */
package com.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.app.activity.NotificationActivity;
import com.app.services.BackgroundService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Does what Android does for the app: opens its screen, runs its job, taps its notification. */
public class Host {

  /**
   * The service from the latest runJob, kept so tests can ask its shadow whether the job was
   * finished.
   */
  static BackgroundService service;

  /** Opens the app from the launcher; returns the URL its screen loads. */
  public static String launch() {
    return open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  /** Taps a notification; returns the URL that the opened screen loads. */
  public static String tap(Notification notification) {
    // Replays the intent saved in the notification's PendingIntent, so the screen gets the same
    // extras.
    return open(shadowOf(notification.contentIntent).getSavedIntent());
  }

  private static String open(Intent intent) {
    Activity activity = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
    // The WebView passed to setContentView is the only child of the content frame.
    ViewGroup content = activity.findViewById(android.R.id.content);
    return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
  }

  /** Runs the job as the JobScheduler does; returns the notification it posted, or null. */
  public static Notification runJob() throws InterruptedException {
    NotificationManager manager = context().getSystemService(NotificationManager.class);
    Notification before = shadowOf(manager).getNotification(12);
    service = Robolectric.setupService(BackgroundService.class);
    service.onStartJob(null);
    CountDownLatch fetched = new CountDownLatch(1);
    // AsyncTask.execute(Runnable) uses the serial default executor, so the latch opens only after
    // tasks queued there earlier have finished. The 20-second wait ends without failing.
    AsyncTask.execute(fetched::countDown);
    fetched.await(20, TimeUnit.SECONDS);
    Notification after = shadowOf(manager).getNotification(12);
    // An unchanged instance means nothing new was posted, so this returns null.
    return after == before ? null : after;
  }

  public static JobInfo pendingJob() {
    // get(0) throws when no job is pending.
    return context().getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
  }

  public static Context context() {
    return RuntimeEnvironment.getApplication();
  }
}
