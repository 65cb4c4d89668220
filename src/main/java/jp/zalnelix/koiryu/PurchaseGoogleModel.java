/*
 * Gson target for a purchase reply holding a code, a message and a receipt_data array.
 */
package jp.zalnelix.koiryu;

import com.google.gson.annotations.SerializedName;

public class PurchaseGoogleModel {
    public int code;
    public String message;
    @SerializedName("receipt_data")
    public String[] receiptData;
}
