/*
 * Collects a JSON usage record about the host app, SDK and device, queues it in the private "Log"
 * SharedPreferences file, and sends queued records and a license check to a remote server.
 * uploadLogToServer drives the flow on a background thread: it queues a new record only when
 * checkLog finds that the stored license type, SDK version, app name, OS version or manufacturer
 * is missing or differs from the current one. It then asks checkServerIAT for the server's DTGap
 * value, which makeJwt adds to the device clock to build the Authorization token. That token is
 * used either by the uploadLog chain, which drains the queue one record at a time, or by
 * checkSDKLicense when the queue is empty. The same preferences file holds the queue, the
 * last-seen environment values, the AppUserUid and the isExpiredCount counter, which license
 * replies update and the next run reads.
 */
package com.jalvolix.ar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.jalvolix.ar.sdk.MaxstAR;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

class IndexController {
    /**
     * Base URL that checkServerIAT, uploadLog and checkSDKLicense prefix to their three API paths.
     */
    static public String SERVERIP = "https://sdk-portal.example";

    /**
     * Returns at once and gives the caller no result; the work runs on a new thread, and failures
     * end it by returning early or reaching an empty fail callback.
     */
    static public void uploadLogToServer()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sleeps one second on the worker thread before reading the application
                    // context; an interrupt during the sleep is rethrown unchecked and ends this
                    // thread.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                //프리퍼런스 가져온다.
                Context context = MaxstAR.getApplicationContext();
                if (context == null) return;
                SharedPreferences sf = context.getSharedPreferences("Log", Context.MODE_PRIVATE);
                if (sf == null) return;

                // isExpiredCount is raised by each expired reply in checkSDKLicense and zeroed by
                // an active one, so this reads the total from earlier runs: after three expired
                // replies in a row it is 3, which passes > 2 and reports license_expired 1 as
                // tracker data.
                int isExpiredCount = sf.getInt("isExpiredCount", 0);
                if (isExpiredCount > 2) {
                    String valueStr = "{\"license_expired\":1}";
                    MaxstARAPI.addTrackerData(valueStr, false);
                }

                //AppUserUid 생성, 저장
                String AppUserUid = sf.getString("AppUserUid", "");
                // The id is made once and then reused, so every later createLog stamps the same
                // AppUserUid.
                if (AppUserUid == "") {
                    AppUserUid = UUID.randomUUID().toString();
                    SharedPreferences.Editor editor = sf.edit();
                    editor.putString("AppUserUid", AppUserUid);
                    editor.commit();
                }

                // copy, since the set returned by SharedPreferences must not be modified
                Set<String> LogDatas = new HashSet<String>(sf.getStringSet("Log", new HashSet<String>()));
                // checkLog is true on the first run and whenever a tracked environment value has
                // changed, so a record is queued only then and not on every call.
                if (checkLog() == true) {
                    //Log 생성
                    String logData = createLog();
                    // createLog returns an empty string when the context or preferences are
                    // unavailable.
                    if (logData == "") return;

                    //Log 추가할 때 logData도 추가해줘야 한다.
                    LogDatas.add(logData);
                    // The record is committed to the queue before any network call, so it is still
                    // stored if the requests below fail.
                    SharedPreferences.Editor editor = sf.edit();
                    editor.putStringSet("Log", LogDatas);
                    editor.commit();

                    // for check log in checkLog function
                    Resources appR = context.getResources();
                    CharSequence appName = appR.getText(appR.getIdentifier("app_name", "string", context.getPackageName()));
                    String licenseType = getOriginalLicenseTypeString();
                    String SDK_VERSION = MaxstARJNI.getVersion();
                    String AppName = appName.toString();
                    String OSVersion = Build.VERSION.RELEASE;
                    String Manufacturer = Build.MANUFACTURER;

                    // Storing the current values makes checkLog return false on the next run
                    // unless one of them changes again.
                    editor.putString("LicenseType", licenseType);
                    editor.putString("SDKVersion", SDK_VERSION);
                    editor.putString("appName", AppName);
                    editor.putString("osVersion", OSVersion);
                    editor.putString("Manufacturer", Manufacturer);

                    editor.commit();
                }

                //로그 데이터 있다면, 업로드 먼저
                if (LogDatas.size() > 0) {
                    // HashSet iteration order is unspecified, so records are not sent in creation
                    // order.
                    final ArrayList<String> logList = new ArrayList<String>(LogDatas);

                    checkServerIAT(new IndexIatControllerListener() {
                        @Override
                        public void complete(long cap) {
                            // The same DTGap is used for every record in the chain.
                            uploadLog(cap, logList);
                        }

                        // When the time query fails, nothing is sent and the queue stays as stored
                        // for the next run.
                        @Override
                        public void fail() {
                        }
                    });
                }
                else { // 로그 데이터 없을 때 checkSDKLicense
                    checkServerIAT(new IndexIatControllerListener() {
                        @Override
                        public void complete(long cap) {
                            // This record is built only for the license check and is not queued.
                            String logData = createLog();
                            if (logData == "") return;

                            //로그 체크
                            checkSDKLicense(cap, logData, null);
                        }
                        @Override
                        public void fail() {
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Sends the first entry, and on success removes it, rewrites the rest to preferences and
     * recurses, so records go out one request at a time. With three entries, three POSTs run in
     * sequence and the stored set shrinks from 3 to 2, 1 and then 0. The first failure stops the
     * chain and leaves that record and the rest stored. logList is changed in place.
     */
    static public void uploadLog(long cap, final ArrayList<String> logList)
    {
        if (logList.size() == 0) return;
        final String eachLog = logList.get(0);

        uploadLog(cap, eachLog, new IndexControllerListener() {
            @Override
            public void complete() {
                //콤플리트 되면, 해당 로그 없앤다.
                if (logList.contains(eachLog) == true) {
                    logList.remove(eachLog);
                }

                // Rewriting the whole remaining set after each success keeps preferences matched
                // to what is still unsent.
                Set<String> LogDatas = new HashSet<String>(logList);

                //프리퍼런스 가져온다.
                Context context = MaxstAR.getApplicationContext();
                if (context == null) return;
                SharedPreferences sf = context.getSharedPreferences("Log", Context.MODE_PRIVATE);
                if (sf == null) return;

                SharedPreferences.Editor editor = sf.edit();
                editor.putStringSet("Log", LogDatas);
                editor.commit();

                //남은 로그 통신
                uploadLog(cap, logList);
            }
            @Override
            public void fail() {
            }
        });
    }

    /**
     * Sends the device's current Unix time in seconds as iat and passes the reply's DTGap field to
     * listener.complete; a transport failure, a non-JSON reply or a missing or non-numeric DTGap
     * all end in listener.fail.
     */
    static public void checkServerIAT(final IndexIatControllerListener listener)
    {
        long iat = System.currentTimeMillis()/1000;
        HashMap<String, String> header = new HashMap<String, String>();
        header.put("Content-Type", "application/x-www-form-urlencoded");

        String urlString = SERVERIP + "/api/DTGap?iat=" + iat;

        HttpAPIController.Get(urlString, header, null, 0, new HttpAPIControllerListener() {
            @Override
            public void success(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    long DTGap = json.getLong("DTGap");

                    listener.complete(DTGap);
                }
                catch(Exception e) {
                    listener.fail();
                }
            }
            @Override
            public void fail() {
                listener.fail();
            }
        });
    }

    /**
     * Compares five current environment values with those stored by uploadLogToServer and returns
     * true if any is missing or differs, and false only when all five match; without a context or
     * preferences it returns false, so no record is made.
     */
    static boolean checkLog() {
        Context context = MaxstAR.getApplicationContext();
        if (context == null) return false;
        SharedPreferences sf = context.getSharedPreferences("Log", Context.MODE_PRIVATE);
        if (sf == null) return false;

        Resources appR = context.getResources();
        CharSequence appName = appR.getText(appR.getIdentifier("app_name", "string", context.getPackageName()));
        String licenseType = getOriginalLicenseTypeString();
        String SDK_VERSION = MaxstARJNI.getVersion();
        String AppName = appName.toString();
        String OSVersion = Build.VERSION.RELEASE;
        String Manufacturer = Build.MANUFACTURER;

        String prefLicenseType = sf.getString("LicenseType", "");
        // Without a licence the type is "", so only a missing key counts as unset here.
        if (sf.contains("LicenseType") == false || prefLicenseType.equals(licenseType) == false) return true;

        String prefSDKVer = sf.getString("SDKVersion", "");
        // For the other four keys a missing entry comes back as the empty default and is treated
        // as unset.
        if (prefSDKVer == "" || prefSDKVer.equals(SDK_VERSION) == false) return true;

        String prefAppName = sf.getString("appName", "");
        if (prefAppName == "" || prefAppName.equals(AppName) == false) return true;

        String prefOSVer = sf.getString("osVersion", "");
        if (prefOSVer == "" || prefOSVer.equals(OSVersion) == false) return true;

        String prefMan = sf.getString("Manufacturer", "");
        if (prefMan == "" || prefMan.equals(Manufacturer) == false) return true;

        return false;
    }

    /**
     * Builds one record as a JSON string of twelve string fields. AppDBRowUuid is a new random
     * UUID on each call, so records made at different times differ even when every other field
     * matches, and the set-based queue keeps them all.
     */
    static public String createLog()
    {
        Context context = MaxstAR.getApplicationContext();
        if (context == null) return "";
        SharedPreferences sf = context.getSharedPreferences("Log", Context.MODE_PRIVATE);
        if (sf == null) return "";

        Resources appR = context.getResources();
        CharSequence appName = appR.getText(appR.getIdentifier("app_name", "string", context.getPackageName()));

        String AppName = appName.toString();
        String AppIdentifier = context.getPackageName();
        String LicenseType = getOriginalLicenseTypeString();
        String SDKVersion = MaxstARJNI.getVersion(); //sdkversion
        String AppDBRowUuid = UUID.randomUUID().toString();
        // Read from preferences, so it is empty if uploadLogToServer has not stored an id yet.
        String AppUserUid = sf.getString("AppUserUid", "");
        String OSVersion = Build.VERSION.RELEASE;
        String Manufacturer = Build.MANUFACTURER;

        final Calendar c = Calendar.getInstance() ;
        Date date =c.getTime() ;
        // The pattern renders the time to the millisecond and appends a literal Z; the UTC zone
        // must be set before formatting for that suffix to match the time shown.
        SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String AppDBRowCreateDT = dateFormat.format(date);
        String DeviceModelName = SystemUtil.getDeviceName();

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("AppDBRowUuid", AppDBRowUuid);
        map.put("AppDBRowCreateDT", AppDBRowCreateDT);
        map.put("AppUserUid", AppUserUid);
        map.put("AppIdentifier", AppIdentifier);
        map.put("AppName", AppName);
        map.put("SDKVersion", SDKVersion);
        map.put("LicenseType", LicenseType);
        map.put("SDKPlatform", "android");
        map.put("OSPlatform", "android");
        map.put("OSVersion", OSVersion);
        map.put("DeviceModelName", DeviceModelName);
        map.put("Manufacturer", Manufacturer);

        JSONObject jsonObject = new JSONObject(map);
        String jsonstring = jsonObject.toString();
        return jsonstring;
    }

    /**
     * Turns one queued record back into fields through LogData and POSTs them to LogSDKUNApps with
     * a token from makeJwt; keys absent from the stored JSON are sent as empty strings.
     */
    static public void uploadLog(long dtcap, String log, final IndexControllerListener listener)
    {
        String encodeJWT = makeJwt(dtcap);
        // makeJwt returns an empty string when no context is available.
        if (encodeJWT == "") {
            listener.fail();
            return;
        }

        HashMap<String, String> header = new HashMap<String, String>();

        String approval = "Token " + encodeJWT;
        header.put("Authorization", approval);
        header.put("Content-Type", "application/json");

        LogData data = null;
        try {
            // A stored string that is not valid JSON fails here, and that record stays queued
            // because the chain's complete step never runs for it.
            JSONObject json = new JSONObject(log);
            data = new LogData(json);
        }
        catch (Exception e) {
            listener.fail();
            return;
        }

        if (data == null) {
            listener.fail();
            return;
        }

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("AppDBRowUuid", data.AppDBRowUuid);
        map.put("AppDBRowCreateDT", data.AppDBRowCreateDT);
        map.put("AppUserUid", data.AppUserUid);
        map.put("AppIdentifier", data.AppIdentifier);
        map.put("AppName", data.AppName);
        map.put("SDKVersion", data.SDKVersion);
        map.put("LicenseType", data.LicenseType);
        map.put("SDKPlatform", data.SDKPlatform);
        map.put("OSPlatform", data.OSPlatform);
        map.put("OSVersion", data.OSVersion);
        map.put("DeviceModelName", data.DeviceModelName);
        map.put("Manufacturer", data.Manufacturer);

        String urlString = SERVERIP + "/api/LogSDKUNApps";

        HttpAPIController.Post(urlString, header, map, 0, new HttpAPIControllerListener() {
            @Override
            public void success(String result) {
                Log.i("MaxstAR", "Success Upload Log");

                // The reply must parse as a JSON object to count as success; LogData catches its
                // own field errors, so only a non-JSON reply reaches this catch.
                try {
                    JSONObject json = new JSONObject(result);
                    LogData data = new LogData(json);

                    listener.complete();
                }
                catch(Exception e) {
                    listener.fail();
                }
            }
            @Override
            public void fail() {
                Log.i("MaxstAR", "Fail");
                listener.fail();
            }
        });
    }

    /**
     * Sends the same fields as uploadLog, but to SDKUNCheck, and lets the reply set the license
     * state. An isExpired true raises isExpiredCount; any other reply resets it to 0 and reports
     * license_expired 0 as tracker data. listener may be null, so each callback is guarded.
     */
    static public void checkSDKLicense(long dtcap, String log, final IndexControllerListener listener)
    {
        String encodeJWT = makeJwt(dtcap);
        if (encodeJWT == "") {
            if (listener != null) listener.fail();
            return;
        }

        HashMap<String, String> header = new HashMap<String, String>();

        String approval = "Token " + encodeJWT;
        header.put("Authorization", approval);
        header.put("Content-Type", "application/json");

        LogData data = null;
        try {
            JSONObject json = new JSONObject(log);
            data = new LogData(json);
        }
        catch (Exception e) {
            if (listener != null) listener.fail();
            return;
        }

        if (data == null) {
            if (listener != null) listener.fail();
            return;
        }

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("AppDBRowUuid", data.AppDBRowUuid);
        map.put("AppDBRowCreateDT", data.AppDBRowCreateDT);
        map.put("AppUserUid", data.AppUserUid);
        map.put("AppIdentifier", data.AppIdentifier);
        map.put("AppName", data.AppName);
        map.put("SDKVersion", data.SDKVersion);
        map.put("LicenseType", data.LicenseType);
        map.put("SDKPlatform", data.SDKPlatform);
        map.put("OSPlatform", data.OSPlatform);
        map.put("OSVersion", data.OSVersion);
        map.put("DeviceModelName", data.DeviceModelName);
        map.put("Manufacturer", data.Manufacturer);

        String urlString = SERVERIP + "/api/SDKUNCheck";

        HttpAPIController.Post(urlString, header, map, 0, new HttpAPIControllerListener() {
            @Override
            public void success(String result) {

                try {
                    JSONObject json = new JSONObject(result);
                    LogData data = new LogData(json);

                    // A reply without isExpired keeps LogData's default false and so counts as
                    // active.
                    if (data.isExpired == true) {
                        Log.i("MaxstAR", "Server License Expired!" + "\n");
                        Context context = MaxstAR.getApplicationContext();
                        if (context == null) {
                            if (listener != null) listener.fail();
                            return;
                        }

                        SharedPreferences sf = context.getSharedPreferences("Log", Context.MODE_PRIVATE);
                        if (sf == null) {
                            if (listener != null) listener.fail();
                            return;
                        }
                        int isExpiredCount = sf.getInt("isExpiredCount", 0);
                        isExpiredCount++;

                        SharedPreferences.Editor editor = sf.edit();
                        editor.putInt("isExpiredCount", isExpiredCount);
                        // apply writes in the background, unlike the commit calls used for the
                        // queue; the counter is read again only by a later uploadLogToServer run.
                        editor.apply();
                    }
                    else {
                        Log.i("MaxstAR", "Server License Activate!" + "\n");
                        Context context = MaxstAR.getApplicationContext();
                        if (context == null) {
                            if (listener != null) listener.fail();
                            return;
                        }

                        SharedPreferences sf = context.getSharedPreferences("Log", Context.MODE_PRIVATE);
                        if (sf == null) {
                            if (listener != null) listener.fail();
                            return;
                        }
                        SharedPreferences.Editor editor = sf.edit();
                        editor.putInt("isExpiredCount", 0);
                        editor.apply();

                        String valueStr = "{\"license_expired\":0}";
                        MaxstARAPI.addTrackerData(valueStr, false);
                    }

                    if (listener != null) listener.complete();
                }
                catch(Exception e) {
                    if (listener != null) listener.fail();
                }
            }
            @Override
            public void fail() {
                Log.i("MaxstAR", "Fail");
                if (listener != null) listener.fail();
            }
        });
    }

    /**
     * Builds the token payload from iat and the package name and encodes it natively. iat is the
     * device time in seconds plus cap: with a device time of 1000 and a DTGap of -40, iat is 960.
     * iat is written as a JSON string, not a number. Returns an empty string when there is no
     * context.
     */
    static public String makeJwt(long cap)
    {
        long iat = System.currentTimeMillis()/1000;
        iat += cap;

        Context context = MaxstAR.getApplicationContext();
        if (context == null) return "";
        String appID = context.getPackageName();

        String jwt = "{ \"iat\":\"" + iat + "\",\"appId\":\"" + appID + "\" }";
        return MaxstARJNI.JWT_encode_Index(jwt);
    }

    /**
     * Maps the native original license code 0 to 3 onto its name; any other code gives an empty
     * string, which is the case the LicenseType check in checkLog handles.
     */
    private static String getOriginalLicenseTypeString()
    {
        String returnValue = "";
        switch (MaxstARJNI.getOriginalLicenseType())
        {
            case 0:
                returnValue = "Pro";
                break;
            case 1:
                returnValue = "Free";
                break;
            case 2:
                returnValue = "Enterprise";
                break;
            case 3:
                returnValue = "Education";
                break;
        }
        return returnValue;
    }

    /**
     * Same mapping, applied to the code from getLicenseType instead of getOriginalLicenseType.
     */
    private static String getLicenseTypeString()
    {
        String returnValue = "";
        switch (MaxstARJNI.getLicenseType())
        {
            case 0:
                returnValue = "Pro";
                break;
            case 1:
                returnValue = "Free";
                break;
            case 2:
                returnValue = "Enterprise";
                break;
            case 3:
                returnValue = "Education";
                break;
        }
        return returnValue;
    }
}
