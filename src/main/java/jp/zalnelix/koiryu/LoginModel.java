/*
 * Gson target for the login reply: status code, message and session_id.
 */
package jp.zalnelix.koiryu;

import com.google.gson.annotations.SerializedName;

public class LoginModel {
    public int code;
    public String message;
    @SerializedName("session_id")
    public String sessionId;
}
