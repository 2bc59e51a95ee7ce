/*
 * Prints what a user would meet. It shows the launch URL, then twice reads the pending job and
 * runs it, printing any notification that was posted. Last, it taps the first notification shown
 * and prints the page that opens.
 */
package com.app;

import android.app.Notification;
import android.app.job.JobInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The host for README's start command (mvn test -Dtest=Start): shows what a user would see. */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() throws Exception {
    System.out.println("Opened from the launcher, the app loads " + Host.launch());
    Notification shown = null;
    // A second run shows the job that the first run rescheduled, and its delay.
    for (int run = 1; run <= 2; run++) {
      JobInfo job = Host.pendingJob();
      System.out.println("Pending job: " + job.getService().getShortClassName()
          + ", due in " + job.getMinLatencyMillis() / 1000 + " s; run " + run + " now.");
      Notification notification = Host.runJob();
      System.out.println(notification == null ? "No notification came." : "Notification: "
          + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
          + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
      // Keeps the first notification received, so a later run cannot replace it.
      shown = shown == null ? notification : shown;
    }
    // If neither run posted anything, there is nothing to tap.
    if (shown != null) {
      System.out.println("Tapped, the notification opens a screen that loads " + Host.tap(shown));
    }
  }
}
