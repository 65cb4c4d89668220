/*
 * Title screen that loops background music while it is visible and, when the start button is
 * tapped, takes the player into the web view. The tap runs deviceRegister, which reuses a
 * device_id saved in default SharedPreferences. If no id is saved, it registers the device with
 * the API server and saves the returned id. Either path then calls login, which trades the
 * device_id for a session_id, saves that and opens WebViewActivity. Both requests go through the
 * app-wide Volley queue, so each next step runs inside the previous response listener. A nonzero
 * code or an error ends the chain with only a log line.
 */
package jp.zalnelix.koiryu;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import java.util.HashMap;
import java.util.Map;

public class TitleActivity extends Activity {
	public static final String TAG = TitleActivity.class.getSimpleName();
	/**
	 * The player is created in onCreate, started in onResume, paused in onPause and released in
	 * onDestroy.
	 */
	private MediaPlayer mMediaPlayer;

	/** アプリ起動時に1回だけ実行される */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// レイアウト設定
		setContentView(R.layout.activity_title);

		// BGMの準備
		mMediaPlayer = MediaPlayer.create(this, R.raw.title_bgm);
		// Keeps playing until onPause pauses it.
		mMediaPlayer.setLooping(true);

		// スタートボタン
		findViewById(R.id.start_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Each tap starts the register-then-login chain anew.
                deviceRegister();
			}
		});
	}

    /**
     * アプリ再開時
     */
    @Override
    protected void onResume() {
        super.onResume();
        // BGM再生
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }

    }

	/**
	 * アプリ中断時
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// BGM一時停止
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMediaPlayer.release();
	}

    private void deviceRegister() {
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
        // A null result means this install has never finished registration, which sends the
        // register request below.
        String deviceId = setting.getString("device_id", null);
        if (deviceId == null) {
            String url = "https://api-server.example" + "/device/register/";
            Map<String, String> headers = null;
            Map<String, String> params = new HashMap<>();
            params.put("app_version", "1.0.0");
            params.put("platform", "Android");

            GsonRequest<DeviceRegisterModel> request = new GsonRequest<>(url, DeviceRegisterModel.class, headers, params,
                    new Response.Listener<DeviceRegisterModel>() {
                        @Override
                        public void onResponse(DeviceRegisterModel response) {
                            Log.d(TAG, "code=" + response.code);
                            Log.d(TAG, "message=" + response.message);
                            // Only whether the id is present gets logged, so the identifier itself
                            // stays out of the log.
                            Log.d(TAG, "device_id received=" + (response.deviceId != null));
                            // Only code 0 counts as success; any other code saves nothing and the
                            // screen stays where it is.
                            if(response.code == 0) {
                                SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                // commit writes synchronously, so the id is stored before login
                                // starts, and later taps skip registration.
                                setting.edit().putString("device_id", response.deviceId).commit();
                                login(response.deviceId);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d(TAG, "Error:" + error.getMessage());
                }
            });

            // The request runs asynchronously. The return that follows keeps login from being
            // called here with a null id, because the listener calls it once the id arrives.
            AppController.getInstance().addToRequestQueue(request);
            // 登録完了後にログインする
            return;
        }
        Log.d(TAG, "deviceId found");
        login(deviceId);
    }

    /**
     * This is reached only once a device_id is known, either from preferences or from a successful
     * registration.
     */
    private void login(String deviceId) {
        String url = "https://api-server.example" + "/login/";
        Map<String, String> headers = null;
        Map<String, String> params = new HashMap<>();
        params.put("app_version", "1.0.0");
        params.put("device_id", deviceId);

        GsonRequest<LoginModel> request = new GsonRequest<>(url, LoginModel.class, headers, params,
                new Response.Listener<LoginModel>() {
                    @Override
                    public void onResponse(LoginModel response) {
                        Log.d(TAG, "code=" + response.code);
                        Log.d(TAG, "message=" + response.message);
                        Log.d(TAG, "session_id received=" + (response.sessionId != null));
                        if(response.code == 0) {
                            SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            // The session_id goes into the same default preferences before the web
                            // view opens.
                            setting.edit().putString("session_id", response.sessionId).commit();
                            // This activity isn't finished here, so going back from the web view
                            // returns to the title screen.
                            startActivity(new Intent(TitleActivity.this, WebViewActivity.class));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error:" + error.getMessage());
            }
        });
        AppController.getInstance().addToRequestQueue(request);
    }

}
