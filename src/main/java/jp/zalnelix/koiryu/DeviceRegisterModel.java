/*
 * Gson target for the device registration reply: status code, message, issued device_id.
 */
package jp.zalnelix.koiryu;

import com.google.gson.annotations.SerializedName;

public class DeviceRegisterModel {
    public int code;
    public String message;
    @SerializedName("device_id")
    public String deviceId;
}
