/*
 * Holds a snapshot of native tracker guidance: initialization progress, feature and keyframe
 * counts, feature points, a bounding box and tag anchors. updateGuideInfo refreshes the snapshot
 * from a native handle, and the getters read it. The anchor JSON is fetched and parsed only when
 * its id or length changes, and clear resets that pair so the next update parses again. The
 * feature and bounding-box arrays are static, so every instance shares them.
 */
package com.jalvolix.ar;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GuideInfo {

    private static final int MAX_FACES = 27;
    private static final int MAX_FEATURES = 1000;

    private long cMemPtr;

    private float progress = -1.f;
    private int featureCount = 0;
    private int keyframeCount = 0;
    /**
     * 3000 floats, three per feature for up to 1000 features; featureCount says how many are
     * current.
     */
    private static float[] featureBuffer = null;
    private static  float[] boundingBox = null;
    private TagAnchor[] tagAnchors = null;
    private int tagAnchorsLength = 0;
    private int tagAnchorsId = -1;
    private int tagAnchorCount = 0;

    private byte[] tagAnchorBuffer = null;

    GuideInfo() {
    }

    void clear() {
        tagAnchorsLength = 0;
        tagAnchorsId = -1;
        tagAnchorCount = 0;
    }

    void updateGuideInfo() {
        cMemPtr = MaxstARJNI.TrackerManager_getGuideInfo();

        // A zero handle leaves every value from the previous update unchanged.
        if (cMemPtr == 0) {
            return;
        }

        if (featureBuffer == null) {
            featureBuffer = new float[MAX_FEATURES * 3];
        }

        if (boundingBox == null) {
            boundingBox = new float[MAX_FACES];
        }

        progress = MaxstARJNI.GuideInfo_getInitializingProgress(cMemPtr);
        featureCount = MaxstARJNI.GuideInfo_getGuideFeatureCount(cMemPtr);
        keyframeCount = MaxstARJNI.GuideInfo_getKeyframeCount(cMemPtr);

        int tempTagAnchorsLength = MaxstARJNI.GuideInfo_getTagAnchorsLength(cMemPtr);
        int tempTagAnchorsId = MaxstARJNI.GuideInfo_getTagAnchorsId(cMemPtr);

        // For example, an unchanged id and length skip both the copy and the parse; a new id or a
        // different length triggers both.
        if (tempTagAnchorsId != tagAnchorsId || tempTagAnchorsLength != tagAnchorsLength) {

            // The buffer only grows and is reused when the length shrinks; only the current length
            // of it is read.
            if (tagAnchorBuffer == null || tempTagAnchorsLength > tagAnchorsLength) {
                tagAnchorBuffer = new byte[tempTagAnchorsLength];
            }

            tagAnchorsLength = tempTagAnchorsLength;
            tagAnchorsId = tempTagAnchorsId;

            MaxstARJNI.GuideInfo_getTagAnchors(cMemPtr, tagAnchorBuffer, tempTagAnchorsLength);
            
            // Decodes with the platform default charset, reading only the current length.
            String json = new String(tagAnchorBuffer, 0, tempTagAnchorsLength);

            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONArray jsonArray = jsonObject.getJSONArray("Anchors");
                ArrayList<TagAnchor> tagAnchorList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject anchorJson = jsonArray.getJSONObject(i);
                    TagAnchor tagAnchor = new TagAnchor(anchorJson);
                    tagAnchorList.add(tagAnchor);
                }
                tagAnchors = tagAnchorList.toArray(new TagAnchor[0]);
                tagAnchorCount = tagAnchors.length;
	    
            } catch (Exception e) {
                Log.e("MaxstAR", "fail to parsing json.");
            }
        }

        MaxstARJNI.GuideInfo_getGuideFeatureBuffer(cMemPtr, featureBuffer, featureCount);
        MaxstARJNI.GuideInfo_getBoundingBox(cMemPtr, boundingBox);
    }

    public float getInitialProgress() {
        return progress;
    }

    public int getKeyframeCount() {
        return keyframeCount;
    }

    public int getGuideFeatureCount() {
        return featureCount;
    }

    public float[] getGuideFeatureBuffer(){ return featureBuffer;}

    public float[] getBoundingBox(){ return boundingBox; }

    public TagAnchor[] getTagAnchors(){
        return tagAnchors;
    }

    public int getTagAnchorCount() { return tagAnchorCount; }
}
