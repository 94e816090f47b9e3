/*
 * Runs a background polling loop that sends camera frames for cloud recognition while nothing is
 * tracked, and loads the returned target into the tracker. startTracker starts the loop thread, or
 * raises restart when a loop is already live, and stopTracker sets STOP and clears keepAlive.
 * Every 100 ms the loop reads the tracking result and picks a cloudState. When the camera has
 * moved it calls getCloudRecognition and then acquires the semaphore, which the request's complete
 * callback releases. getCloudRecognition extracts a descriptor natively, posts it, downloads the
 * matched image and hands a tracker command to CloudRecognizerCache.
 */
package com.jalvolix.ar;

import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

class CloudRecognitionController {
    /**
     * getCloudRecognition completes with false for an id or key under 10 characters, which
     * includes these defaults until setCloudRecognitionSecretIdAndKey is called.
     */
    private String secretId = "";
    private String secretKey = "";
    /**
     * Written by the caller's thread, the loop thread and the request and download callbacks.
     */
    private CloudState cloudState = CloudState.CLOUDSTATE_STOP;
    private int imageWidth;
    private int imageHeight;
    /**
     * Reusable 1 MiB output buffer for native descriptor extraction; each request copies only the
     * first resultLength bytes out of it.
     */
    private byte[] descriptorData;
    private boolean restart = false;    // Cloud를 Start할 때 다른 작업과 Sync를 맞추기 위해서, 중간에 state를 바꾸거나, 또는 Task가 도중에 끊길 수 있기 때문에, RestartCloud하라고 요청하려 주어야 한다.
    /**
     * Loop condition; volatile so that a change made on another thread is seen at the loop's next
     * check.
     */
    private volatile boolean keepAlive = false;
    /**
     * The current loop thread; any loop that wakes and finds a different thread stored here exits.
     */
    private volatile Thread thread = null;


    private static final int MAX_AVAILABLE = 100;
    /**
     * The loop acquires one permit after starting each request, and complete releases one. With
     * 100 permits, an acquire while a callback is still pending returns at once (100 becomes 99),
     * so the loop only blocks once the permits are used up.
     */
    private final Semaphore semaphore = new Semaphore(MAX_AVAILABLE, true);

    /**
     * Created eagerly; the private constructor keeps it the only instance.
     */
    private static CloudRecognitionController instance = new CloudRecognitionController();

    public static CloudRecognitionController getInstance() {
        return instance;
    }


    private CloudRecognitionController() {
        descriptorData = new byte[1024 * 1024];
    }

    @Override
    public void finalize() {
        descriptorData = null;
    }

    /**
     * Stored as given; validation happens only when a request is about to be sent.
     */
    void setCloudRecognitionSecretIdAndKey(String secretId, String secretKey) {
        this.secretId = secretId;
        this.secretKey = secretKey;
    }

    CloudState getCloudStatus() {
        return this.cloudState;
    }

    /**
     * If already running, this only raises restart instead of starting a second thread. The loop's
     * complete callback clears restart. Once stopped, a new loop starts and an old one still asleep
     * ends when it wakes.
     */
    public void startTracker() {
        // Both conditions are needed because a late callback can move cloudState off STOP after
        // stopTracker has cleared keepAlive, and that case must still start a fresh loop.
        if (cloudState != CloudState.CLOUDSTATE_STOP && keepAlive) {
            restart = true;
        } else {
            // startCloud overwrites START with FEATURE_COLLECT_READY straight away.
            cloudState = CloudState.CLOUDSTATE_START;
            startCloud();
        }
    }

    private void startCloud() {
        keepAlive = true;
        // Set before the thread starts, so the first pass can send a request when nothing is
        // tracked.
        cloudState = CloudState.CLOUDSTATE_FEATURE_COLLECT_READY;

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (keepAlive) {
                    try {
                        // The sleep comes before every check, so even the first request waits 100
                        // ms.
                        Thread.sleep(100);
                        // A loop that a later start replaced ends here; one that stopTracker
                        // stopped ends here or at its next keepAlive check.
                        if (thread != Thread.currentThread()) {
                            break;
                        }
                        // continue re-tests keepAlive, which is now false, so this ends the loop.
                        if (cloudState == CloudState.CLOUDSTATE_STOP) {
                            keepAlive = false;
                            continue;
                        }

                        TrackingState trackingState = TrackerManager.getInstance().updateTrackingState();
                        TrackingResult trackingResult = trackingState.getTrackingResult();
                        int trackingCount = trackingResult.getCount();

                        //TrackingResult 에는 현재 진행중인(Task) 데이터에 의한 Tracking 결과만 포함되는 것이 아니라,
                        //Task가 시작되기 전에 인식된 모든 데이터에 대한 결과를 포함하기 때문에, cloudTask가 시작되어도 Tracking이 될 수 있다.
                        if (trackingCount == 0) {
                            if (cloudState == CloudState.CLOUDSTATE_TRACKING) {
                                cloudState = CloudState.CLOUDSTATE_FEATURE_COLLECT_READY;
                            }
                        } else {
                            cloudState = CloudState.CLOUDSTATE_TRACKING;
                        }

                        // With a count of 0, a request starts only from FEATURE_COLLECT_READY. The
                        // CONNECT, CONNECTING and STOP states skip this block, so a request
                        // already in flight is not doubled.
                        if (trackingCount == 0 &&
                                (cloudState == CloudState.CLOUDSTATE_TRACKING || cloudState == CloudState.CLOUDSTATE_FEATURE_COLLECT_READY)) {
                            //클라우드가 시작중인 중간에 TrackerData를 적용하고 있을 수 있기 때문에,
                            //Task를 시작하기 전에 항상 체크해 주어야 한다.
                            if (TrackerManager.getInstance().isTrackerDataLoadCompleted() == false) {
                                // Skips this pass without acquiring a permit; the next pass tries
                                // again after another 100 ms.
                                continue;
                            }
                            //지금 처리중인 Task가 완료되지 않아서 Cloud Object를 아직 실행하고 있다가, Listener도 모두 정리하고 Stop 된 상태일 수 있기 때문에 체크
                            if (cloudState == CloudState.CLOUDSTATE_STOP) {
                                continue;
                            }
                            // A request is sent only when CameraMonitor.checkCameraMove returns
                            // true, so frames in which it returns false never reach the server.
                            if (CameraMonitor.checkCameraMove()) {
                                final long startTime = System.currentTimeMillis();
                                getCloudRecognition(trackingState.getImage(), new CloudRecognitionControlListener() {
                                    @Override
                                    public void complete(boolean trackingData) {
                                        // true means a target was loaded or was already being
                                        // tracked; false covers every failure and restart path.
                                        if (trackingData) {
                                            final long endTime = System.currentTimeMillis();
                                            Log.d("MaxstARTime", "Time :" + (endTime - startTime));
                                            cloudState = CloudState.CLOUDSTATE_TRACKING;
                                        } else {
                                            cloudState = CloudState.CLOUDSTATE_FEATURE_COLLECT_READY;
                                        }
                                        // A start that was requested while this request ran is
                                        // handled here by keeping the current loop alive, instead
                                        // of starting a second thread.
                                        if (restart) {
                                            keepAlive = true;
                                            restart = false;
                                        }
                                        // This pairs with the acquire below. When complete runs
                                        // synchronously, for example with invalid keys, the
                                        // release comes first and the acquire takes it back
                                        // without blocking.
                                        semaphore.release();
                                    }
                                });
                                semaphore.acquire();
                            }
                        }
                        if (cloudState == CloudState.CLOUDSTATE_STOP) {
                            keepAlive = false;
                        }
                    } catch (Exception e) {
                        // An exception from the sleep, the tracker calls or the acquire still
                        // returns a permit. The loop then goes on while keepAlive holds.
                        semaphore.release();
                    }
                }
            }
        });
        thread.start();
    }

    /** The loop ends even when a late request callback overwrites the state. */
    void stopTracker() {
        // The loop checks keepAlive at its head and cloudState after each sleep, so either field
        // ends it.
        cloudState = CloudState.CLOUDSTATE_STOP;
        keepAlive = false;
    }

    /**
     * Every path shown calls complete exactly once. The call happens here directly or from a
     * network or download callback, so the loop gets one release per request.
     */
    private void getCloudRecognition(final TrackedImage image, final CloudRecognitionControlListener cloudRecognitionControlListener) {

        // A null key or a missing frame fails before any native or network work is done.
        if (secretId == null || secretKey == null || image == null) {
            cloudRecognitionControlListener.complete(false);
            Log.e("MaxstAR", "invalid SecretId, SecretKey");
            return;
        }

        if (secretId.length() < 10 || secretKey.length() < 10) {
            cloudRecognitionControlListener.complete(false);
            Log.e("MaxstAR", "invalid SecretId, SecretKey");
            return;
        }

        byte[] imageData = image.getData();
        if ((imageWidth != image.getWidth() || imageHeight != image.getHeight())) {
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
        }
        boolean ok = false;
        int[] resultLength = new int[1];

        // Extraction runs only when tracker data has finished loading or the state is
        // FEATURE_COLLECT_READY. Otherwise ok stays false and the request completes with false.
        if (TrackerManager.getInstance().isTrackerDataLoadCompleted() || cloudState == CloudState.CLOUDSTATE_FEATURE_COLLECT_READY) {
            ok = MaxstARJNI.CloudRecognition_getDescript(imageData, imageWidth, imageHeight, descriptorData, resultLength);
        }

        // A start that arrives during extraction abandons this frame; the loop's complete handler
        // then clears restart.
        if (restart) {
            cloudRecognitionControlListener.complete(false);
            return;
        }

        // For example, a resultLength of 2048 copies bytes 0 to 2047 into a new array. This lets
        // the shared buffer be overwritten by the next extraction while this request is in flight.
        if (ok && resultLength[0] > 0) {
            cloudState = CloudState.CLOUDSTATE_CONNECT;
            ByteBuffer byteBuffer = ByteBuffer.allocate(resultLength[0]);
            byteBuffer.put(descriptorData, 0, resultLength[0]);

            // CONNECT is replaced at once by CONNECTING; the loop's idle branch ignores both
            // states.
            cloudState = CloudState.CLOUDSTATE_CONNECTING;
            CloudRecognitionAPIController.Recognize(secretId, secretKey, byteBuffer.array(), new CloudRecognitionListener() {
                @Override
                public void success(CloudRecognitionData cloudRecognitionData) {

                    // restart is checked again at each asynchronous step because a start can
                    // arrive while the request or the download is running.
                    if (restart) {
                        cloudState = CloudState.CLOUDSTATE_FEATURE_COLLECT_READY;
                        cloudRecognitionControlListener.complete(false);
                        return;
                    }

                    if (cloudRecognitionData == null) {
                        cloudState = CloudState.CLOUDSTATE_FEATURE_COLLECT_READY;
                        cloudRecognitionControlListener.complete(false);
                        return;
                    }

                    String netPath = cloudRecognitionData.ImgGSUrl;
                    // Takes the text after the last slash, for example target.jpg from a URL
                    // ending in /x/target.jpg, and passes it to the download task as the file
                    // name.
                    String filename = netPath.substring(netPath.lastIndexOf("/") + 1);

                    DownLoadFilesTask downloadFilesTask = new DownLoadFilesTask(MaxstAR.getApplicationContext(), new DownLoadFileTaskListener() {
                        @Override
                        public void success(String localPath) {
                            if (restart) {
                                cloudState = CloudState.CLOUDSTATE_FEATURE_COLLECT_READY;
                                cloudRecognitionControlListener.complete(false);
                                return;
                            }

                            if (localPath == "") {
                                cloudState = CloudState.CLOUDSTATE_FEATURE_COLLECT_READY;
                                cloudRecognitionControlListener.complete(false);
                                return;
                            }

                            TrackingState trackingState = TrackerManager.getInstance().updateTrackingState();
                            TrackingResult trackingResult = trackingState.getTrackingResult();
                            int trackingCount = trackingResult.getCount();
                            //Task가 시작된 이후, Tracking 한번 만 담당하므로, 이 시점에서 이미 인식이 되어 있다면,
                            // 클라우드 요청이 이뤄져서 현재 Tracking중일 수 있다. 그럴 경우에, 또 한번 TrackerData를 적용하면, 이미 클라인언트가,
                            // 으로부터 가져온 TrackerData와 중복되어 문제가 될 수 있으므로, 혹시 모르는 Situation을 대비하여 이 시점에서 Tracking한번 더 체크해 준다.
                            if (trackingCount > 0) {
                                cloudState = CloudState.CLOUDSTATE_TRACKING;
                                cloudRecognitionControlListener.complete(true);
                                return;
                            }


                            File imagePathFile = new File(localPath);
                            String imagePath = imagePathFile.getAbsolutePath();
                            String folder = imagePathFile.getParent();
                            String fileName = imagePathFile.getName();
                            // Strips only the last extension, and only when the first dot is not
                            // the first character. For example, target.v2.jpg becomes target.v2,
                            // while .jpg stays unchanged.
                            if (fileName.indexOf(".") > 0) {
                                int extensionIndex = fileName.lastIndexOf(".");
                                fileName = fileName.substring(0, extensionIndex);
                            }
                            // The map file sits beside the image under the same base name, for
                            // example /dir/target.jpg maps to /dir/target.2dmap.
                            String image2DMapPath = folder + "/" + fileName + ".2dmap";
                            File image2DMapFile = new File(image2DMapPath);
                            String command = null;

                            // An existing map is referenced directly and also added to the tracker
                            // now. Otherwise the command carries the image path plus the map path
                            // as output_path, and it reaches the tracker only through the cache's
                            // load.
                            if (image2DMapFile.exists()) {
                                // Name and meta go through JSONObject.quote; the path and width
                                // are inserted into the JSON text as they are.
                                command = "{\"cloud\":\"add_image\",\"cloud_2dmap_path\":\"" + image2DMapPath + "\",\"image_width\":" + cloudRecognitionData.RealWidth
                                        + ",\"cloud_name\":" + JSONObject.quote(cloudRecognitionData.Name) + ",\"cloud_meta\":" + JSONObject.quote(cloudRecognitionData.Custom) + "}";

                                TrackerManager.getInstance().addTrackerData(command, false);
                            } else {
                                command = "{\"cloud\":\"add_image\",\"cloud_image_path\":\"" + imagePath + "\",\"output_path\":\"" + image2DMapPath + "\",\"image_width\":" + cloudRecognitionData.RealWidth
                                        + ",\"cloud_name\":" + JSONObject.quote(cloudRecognitionData.Name) + ",\"cloud_meta\":" + JSONObject.quote(cloudRecognitionData.Custom) + "}";
                            }

                            // A start that arrived during the download discards the result before
                            // the tracker is restarted.
                            if (restart || command == null) {
                                cloudState = CloudState.CLOUDSTATE_FEATURE_COLLECT_READY;
                                cloudRecognitionControlListener.complete(false);
                                return;
                            }

                            // Starts the tracker with argument 2. Then add and load replace the
                            // tracker's data with the cached targets, this one included.
                            TrackerManager.getInstance().startTracker(2);
                            CloudRecognizerCache.getInstance().add(fileName, command);
                            CloudRecognizerCache.getInstance().load();

                            cloudRecognitionControlListener.complete(true);

                            cloudState = CloudState.CLOUDSTATE_TRACKING;

                        }

                        @Override
                        public void fail() {
                            // A failed download leaves the state at CONNECTING until the loop's
                            // complete handler sets FEATURE_COLLECT_READY.
                            cloudRecognitionControlListener.complete(false);
                        }
                    });
                    downloadFilesTask.execute(cloudRecognitionData.ImgGSUrl, filename);

                }

                @Override
                public void fail() {
                    cloudRecognitionControlListener.complete(false);
                }
            });
        } else {
            // Reached when extraction was skipped, failed or produced zero bytes.
            cloudRecognitionControlListener.complete(false);
        }

    }
}
