/*
 * Receives an HTTP request's outcome: the response body as text, or failure.
 */
package com.jalvolix.ar;

interface HttpAPIControllerListener {
    void success(String data);
    void fail();
}
