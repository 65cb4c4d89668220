package jp.zalnelix.koiryu;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Game screen: the API server's game page, logged in with the stored session.
 */
public class WebViewActivity extends Activity {
	private static final String URL = "https://api-server.example/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links stay inside the web view.
		webView.setWebViewClient(new WebViewClient());
		String sessionId = PreferenceManager.getDefaultSharedPreferences(this).getString("session_id", "");
		CookieManager.getInstance().setCookie(URL, "session_id=" + sessionId);
		webView.loadUrl(URL);
	}

	/** Calls the user back in 24 h; the same PendingIntent replaces the last alarm. */
	@Override
	protected void onStop() {
		super.onStop();
		PendingIntent service = PendingIntent.getService(this, 0, new Intent(this, NotificationService.class), 0);
		AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, service);
	}
}
