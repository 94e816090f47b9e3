/*
 * Keeps up to five recent cloud targets as pairs of name and tracker command, and rebuilds the
 * tracker's data from them. add replaces any entry with the same name and evicts the oldest entry
 * when the list is full. load rewrites image-based commands whose map file now exists as map-based
 * ones. It then clears the tracker data, adds every cached command and loads them.
 */
package com.jalvolix.ar;

import android.util.Pair;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

class CloudRecognizerCache {

    private static CloudRecognizerCache instance = new CloudRecognizerCache();

    public static CloudRecognizerCache getInstance() {
        return  instance;
    }

    /**
     * List order is age order: index 0 is the oldest, and adding an existing name again moves it
     * to the end.
     */
    private ArrayList<Pair<String, String>> cloudList = new ArrayList<>();


    public void add(String name, String cloudJson) {

        Pair<String, String> removeKeyValue = new Pair<>("", "");
        // Names match by reference or by equals, so a null name matches a null entry; the last
        // match found is the one removed.
        for(Pair<String, String> each : cloudList){
            if(name == each.first || (name != null && name.equals(each.first))){
                removeKeyValue = each;
            }
        }
        if (removeKeyValue.first != "")
            cloudList.remove(removeKeyValue);
        // For example, with five entries and a new name, index 0 is dropped so the list is back at
        // five after the add.
        if (cloudList.size() == 5)
            cloudList.remove(0);
        cloudList.add(new Pair<>(name, cloudJson));
    }

    public void load() {
        ArrayList<Pair<String, String>> removeList = new ArrayList<>();
        ArrayList<Pair<String, String>> addList = new ArrayList<>();

        for (Pair<String, String> each : cloudList) {
            CloudRecognitionLocalData cloudRecognitionLocalData = new CloudRecognitionLocalData(each.second);
            if (cloudRecognitionLocalData.cloud_image_path == "")
                continue;
            String map_path = "";
            if (cloudRecognitionLocalData.cloud_image_path != "") {
                File image_path = new File(cloudRecognitionLocalData.cloud_image_path);
                String image_path_string = image_path.getAbsolutePath();
                int extensionIndex = image_path_string.lastIndexOf(".");
                // Derives the map path beside the image, for example /dir/a.jpg gives
                // /dir/a.2dmap, matching the output_path that CloudRecognitionController writes.
                map_path = image_path_string.substring(0, extensionIndex) + ".2dmap";
            } else if (cloudRecognitionLocalData.cloud_2dmap_path != "") {
                map_path = cloudRecognitionLocalData.cloud_2dmap_path;
            }
            // An entry whose map is not on disk yet keeps its image command and is checked again
            // on the next load.
            if (new File(map_path).exists() == false)
                continue;

            // Changes are collected here and applied after the loop, because removing from
            // cloudList while iterating over it would throw ConcurrentModificationException.
            // Converted entries are re-added at the end, which makes them the newest.
            removeList.add(each);

            String command = "{\"cloud\":\"add_image\",\"cloud_2dmap_path\":\"" + map_path + "\",\"image_width\":" + cloudRecognitionLocalData.image_width
                    + ",\"cloud_name\":" + JSONObject.quote(cloudRecognitionLocalData.cloud_name) + ",\"cloud_meta\":" + JSONObject.quote(cloudRecognitionLocalData.cloud_meta) + "}";
            addList.add(new Pair<>(each.first, command));
        }

        for (Pair<String, String> each: removeList) {
            this.cloudList.remove(each);
        }

        for (Pair<String, String> each: addList) {
            this.cloudList.add(each);
        }

        TrackerManager.getInstance().removeTrackerData("");

        for (Pair<String, String> each: this.cloudList) {
            TrackerManager.getInstance().addTrackerData(each.second, false);
        }

        // Loading happens once after all the adds, so every cached target is applied in one pass.
        TrackerManager.getInstance().loadTrackerData();

    }



}
