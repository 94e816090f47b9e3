/*
 * Callback for a single upload or license check, with complete on success and fail otherwise.
 */
package com.jalvolix.ar;

interface IndexControllerListener {
    void complete();
    void fail();
}
