/*
 * Gson target that maps a JSON Name field onto name.
 */
package jp.zalnelix.koiryu;

import com.google.gson.annotations.SerializedName;

public class TestModel {
    @SerializedName("Name")
    public String name;
}
