/*
 * Holds one log record or one server reply, built from a JSONObject. Each field keeps its default,
 * an empty string or false for isExpired, when its key is absent or JSON null. The same class
 * rebuilds queued records before they are sent and reads the replies to those requests.
 */
package com.jalvolix.ar;

import android.util.Log;

import org.json.JSONObject;

class LogData {
    public String AppDBRowUuid = "";
    public String AppDBRowCreateDT = "";
    public String AppUserUid = "";
    public String AppIdentifier = "";
    public String AppName = "";
    public String SDKVersion = "";
    public String LicenseType = "";
    public String SDKPlatform = "";
    public String OSPlatform = "";
    public String OSVersion = "";
    public String DeviceModelName = "";
    public String Manufacturer = "";
    /**
     * Only checkSDKLicense reads this field, from the license check reply.
     */
    public boolean isExpired = false;

    /**
     * isNull is true for both a missing key and an explicit JSON null, so either case leaves the
     * default in place.
     */
    public LogData(JSONObject json) {
        try {
            if (json.isNull("AppDBRowUuid") == false) AppDBRowUuid = json.getString("AppDBRowUuid");
            if (json.isNull("AppDBRowCreateDT") == false) AppDBRowCreateDT = json.getString("AppDBRowCreateDT");
            if (json.isNull("AppUserUid") == false) AppUserUid = json.getString("AppUserUid");
            if (json.isNull("AppIdentifier") == false) AppIdentifier = json.getString("AppIdentifier");
            if (json.isNull("AppName") == false) AppName = json.getString("AppName");
            if (json.isNull("SDKVersion") == false) SDKVersion = json.getString("SDKVersion");
            if (json.isNull("LicenseType") == false) LicenseType = json.getString("LicenseType");
            if (json.isNull("SDKPlatform") == false) SDKPlatform = json.getString("SDKPlatform");
            if (json.isNull("OSPlatform") == false) OSPlatform = json.getString("OSPlatform");
            if (json.isNull("OSVersion") == false) OSVersion = json.getString("OSVersion");
            if (json.isNull("DeviceModelName") == false) DeviceModelName = json.getString("DeviceModelName");
            if (json.isNull("Manufacturer") == false) Manufacturer = json.getString("Manufacturer");
            if (json.isNull("isExpired")  == false) isExpired = json.getBoolean("isExpired");
        }
        catch (Exception e) {
            Log.d("MaxstAR", "Json Parsing Error");
        }
    }
}
