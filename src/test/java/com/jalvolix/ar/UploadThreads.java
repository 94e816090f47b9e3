package com.jalvolix.ar;

/** MaxstARAPI.init starts IndexController's upload on a thread of its own; tests wait for it. */
final class UploadThreads {

    private UploadThreads() {
    }

    /** Waits until no thread runs IndexController's upload (its anonymous classes). */
    static void await() throws InterruptedException {
        // The sleep lets a just-started upload thread enter IndexController's code; otherwise the
        // scan could miss it.
        Thread.sleep(100);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().startsWith(IndexController.class.getName() + "$")) {
                    // One matching frame is enough: join this thread, then check the next one.
                    thread.join();
                    break;
                }
            }
        }
    }
}
