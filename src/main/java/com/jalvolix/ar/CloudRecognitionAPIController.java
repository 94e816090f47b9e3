/*
 * Sends an image descriptor to a cloud recognition endpoint and reports the parsed match to a
 * listener. Recognize signs a token with createJWT, Base64-encodes the descriptor into the request
 * parameters and posts them through HttpAPIController. The response callback turns the JSON into
 * CloudRecognitionData. It reports failure when parsing throws or the image id is empty, and
 * success otherwise.
 */
package com.jalvolix.ar;

import android.util.Base64;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

class CloudRecognitionAPIController {
    /**
     * Base URL that the request path is appended to; it is public and not final, so any class can
     * reassign it before a request.
     */
    public static String SERVERIP = "https://developer.jalvolix.com";


    public static void Recognize(String secretID, String secretKey, byte[] descriptorBuffer, final CloudRecognitionListener listener) {

        String JWTString = createJWT(secretID, secretKey);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Token " + JWTString);
        headers.put("Content-Type", "application/json");

        HashMap<String, String> params = new HashMap<>();
        String sendString = Base64.encodeToString(descriptorBuffer, Base64.DEFAULT);	// base64로 인코딩해라.
        params.put("RecogArrayStr", sendString);
        params.put("ReqV", "4.0.x");
        HttpAPIController.Post(SERVERIP + "/api/Recognize", headers, params, 0, new HttpAPIControllerListener() {

            @Override
            public void success(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    CloudRecognitionData cloudRecognitionData = new CloudRecognitionData(jsonObject);
                    // An empty ImgId means no image matched, so it is reported as a failure rather
                    // than as a result.
                    if (cloudRecognitionData.ImgId.equals(""))
                        listener.fail();
                    else
                        listener.success(cloudRecognitionData);
                } catch (Exception e) {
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

    private static String createJWT(String id, String secretKey) {
        long nowSeconds = System.currentTimeMillis() / 1000;

        // The token claims are the issue time in whole seconds (milliseconds divided by 1000,
        // truncated), written as a quoted string, and the secret id.
        String jsonData = "{ \"iat\":\"" + nowSeconds + "\",\"secId\":\"" + id + "\" }";

        return MaxstARJNI.JWT_encode(secretKey, jsonData);
    }
}
