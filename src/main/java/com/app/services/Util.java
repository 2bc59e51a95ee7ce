/*
 * Schedules one BackgroundService run through JobScheduler, delayed by the stored timeout_seconds,
 * or by 900 seconds when none is stored. A static flag stops further scheduling until something
 * clears it.
 */
package com.app.services;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.preference.PreferenceManager;

public class Util {

  private static final int JOB_ID = 12;
  public static boolean isScheduled = false;

  /** Schedules one run of BackgroundService, after the server's last timeout or 15 minutes. */
  public static void scheduleJob(Context context) {
    if (isScheduled) {
      return;
    }
    // For example, 600 stored seconds give a minimum latency of 600,000 ms. The L suffix makes the
    // multiplication long.
    int seconds = PreferenceManager.getDefaultSharedPreferences(context).getInt("timeout_seconds", 15 * 60);
    JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, BackgroundService.class))
        .setMinimumLatency(seconds * 1000L).build();
    ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
    // Only after the schedule call succeeds, so a thrown call leaves the next attempt free to
    // retry.
    isScheduled = true;
  }
}
