/*
 * Robolectric tests that start a loopback HTTP server, point the app at it through the
 * WEB_SERVICES property, and drive the app through Host. They then check the notification posted,
 * the query the server received, the stored preferences and the next pending job. The server's
 * status code and body are static fields that each test sets before running the job.
 */
package com.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.job.JobInfo;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.app.services.BackgroundService;
import com.app.services.Util;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

  /**
   * Raw query string of the last request the server handled, so tests can check the shownIDS and
   * requestor that were sent.
   */
  private static String query;
  private static int code;
  private static String body;

  static {
    try {
      // Port 0 lets the system pick a free port, which is read back when the URL is built below.
      HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext("/get_voucher_notification.php/", exchange -> {
        query = exchange.getRequestURI().getRawQuery();
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // With com.sun's HttpServer, -1 means no body at all, while 0 would mean a chunked body.
        // This is how an empty body gets sent as a truly empty answer.
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
      });
      server.start();
      // Set in the static initializer, so the property is in place before any test runs.
      System.setProperty("WEB_SERVICES",
          "http://localhost:" + server.getAddress().getPort() + "/get_voucher_notification.php");
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Before
  public void reset() {
    // Clearing the flag lets each test's first scheduleJob call really schedule a job. The body is
    // not reset here, so every test must set its own.
    Util.isScheduled = false;
    code = 200;
  }

  /**
   * The answer carries timeout_minutes 30, that is 1800 seconds, which the skip test below relies
   * on.
   */
  private static String voucher(int id, long timestamp) {
    return "{\"notificationID\":" + id + ",\"brandName\":\"Acme\",\"notificationMessage\":\"Half price\","
        + "\"timeout_minutes\":30,\"timestamp\":" + timestamp + "}";
  }

  private static SharedPreferences prefs() {
    return PreferenceManager.getDefaultSharedPreferences(Host.context());
  }

  @Test
  public void launcherLoadsOffersAndSchedulesJob() {
    assertEquals("https://offers.example", Host.launch());
    JobInfo job = Host.pendingJob();
    assertEquals(BackgroundService.class.getName(), job.getService().getClassName());
    // 15 × 60 × 1000 = 900,000 ms, the default when no timeout_seconds is stored.
    assertEquals(15 * 60 * 1000L, job.getMinLatencyMillis());
  }

  @Test
  public void jobRunShowsVoucherAndSchedulesNext() throws Exception {
    // commit() writes synchronously, so the value is stored before the job reads it.
    prefs().edit().putInt("timeout_seconds", 600).commit();
    long now = System.currentTimeMillis() / 1000;
    body = voucher(9, now);
    Notification notification = Host.runJob();
    assertTrue(shadowOf(Host.service).getIsJobFinished());
    assertEquals("Get your Acme Voucher", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Half price", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals("CH12", notification.getChannelId());
    // shownIDS is empty because no voucher has been shown yet.
    assertEquals("shownIDS=&requestor=offers.example", query);
    assertEquals("9", prefs().getString("shownIDS", null));
    assertEquals(now, prefs().getInt("lastTimestamp", 0));
    // 600 s × 1000 = 600,000 ms, the value stored at the start of this test.
    assertEquals(600 * 1000L, Host.pendingJob().getMinLatencyMillis());
    String log = new String(Files.readAllBytes(new File(Host.context().getFilesDir(), "log.txt").toPath()));
    assertTrue(log, log.contains("BackgroundService(onStartJob)"));
  }

  @Test
  public void tapOpensVoucherPage() throws Exception {
    body = voucher(9, System.currentTimeMillis() / 1000);
    assertEquals("https://offers.example/vouchers/?id=9", Host.tap(Host.runJob()));
  }

  @Test
  public void voucherWithinTimeoutOfLastShownIsSkipped() throws Exception {
    // Last shown at 1000 and a timeout of 30 minutes: 2800 − 1000 = 1800 s is still within the
    // timeout and gets skipped, while 2801 is one second past it and gets shown.
    prefs().edit().putInt("lastTimestamp", 1000).putString("shownIDS", "5").commit();
    body = voucher(9, 2800);
    assertNull(Host.runJob());
    assertEquals("shownIDS=5&requestor=offers.example", query);
    // Even a skipped answer stores its 30 minutes as 1800 seconds.
    assertEquals(1800, prefs().getInt("timeout_seconds", 0));
    body = voucher(9, 2801);
    assertNotNull(Host.runJob());
    assertEquals("5,9", prefs().getString("shownIDS", null));
    assertEquals(2801, prefs().getInt("lastTimestamp", 0));
  }

  @Test
  public void emptyOrFailedAnswerShowsNothingAndFreesFetch() throws Exception {
    // An empty body and then a 500 status must each post nothing and clear the in-progress flag.
    // The final run sends the same voucher with status 200 and proves later fetches still work.
    body = "";
    assertNull(Host.runJob());
    assertFalse(BackgroundService.isAjaxNotificationFetch_inProgress);
    code = 500;
    body = voucher(9, 5000);
    assertNull(Host.runJob());
    assertFalse(BackgroundService.isAjaxNotificationFetch_inProgress);
    code = 200;
    assertNotNull(Host.runJob());
  }
}
