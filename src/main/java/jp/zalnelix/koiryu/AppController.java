package jp.zalnelix.koiryu;

import android.app.Application;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's Application: holds the one Volley queue, whose stack sends the stored session cookie.
 */
public class AppController extends Application {
    private static AppController mInstance;
    private RequestQueue mRequestQueue;
    private CustomHurlStack mStack;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        if (mRequestQueue == null) {
            mStack = new CustomHurlStack("");
            mRequestQueue = Volley.newRequestQueue(getApplicationContext(), mStack);
        }
        // Every request carries the session stored at the last login.
        mStack.cookie = "session_id=" + PreferenceManager.getDefaultSharedPreferences(this).getString("session_id", "");
        mRequestQueue.add(request);
    }
}
