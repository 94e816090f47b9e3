/*
 * Reports a file download's result: the local path, or failure.
 */
package com.jalvolix.ar;

interface DownLoadFileTaskListener {
    void success(String localPath);
    void fail();
}
