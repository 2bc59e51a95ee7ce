/*
 * Shows a WebView loading the notification's "pushNotifURL" extra, or the https page on
 * AppConstant.BASED_URL when there is none, then asks Util to schedule the background job.
 */
package com.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.app.constant.AppConstant;
import com.app.services.Util;

/** The app's screen: shows the voucher page a notification links to, or the offers page. */
public class NotificationActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    setContentView(webView);
    String url = getIntent().getStringExtra("pushNotifURL");
    webView.loadUrl(url != null ? url : "https://" + AppConstant.BASED_URL);
    // Every launch and every tap reaches this call, but Util skips it while its isScheduled flag
    // is set.
    Util.scheduleJob(getApplicationContext());
  }
}
