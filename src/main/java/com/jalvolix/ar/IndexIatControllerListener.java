/*
 * Callback for checkServerIAT, which passes the server's DTGap value to complete or calls fail.
 */
package com.jalvolix.ar;

interface IndexIatControllerListener {
    void complete(long cap);
    void fail();
}
