/*
 * Splash screen that shows its layout and, after a two-second delay, opens the title screen.
 */
package jp.zalnelix.koiryu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class DevLogoActivity extends Activity {

	/** アプリ起動時に1回だけ実行される */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// レイアウト設定
		setContentView(R.layout.activity_dev_logo);
		// ２秒後に次画面に遷移
		Handler handler = new Handler();
		// The isFinishing check stops a user who has already left this screen during the delay
		// from being sent into the title screen.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				// 次の画面を表示させる
				if (!isFinishing()) {
					Intent intent = new Intent(DevLogoActivity.this, TitleActivity.class);
					startActivity(intent);
				}
			}
		}, 2000);
	}

}
