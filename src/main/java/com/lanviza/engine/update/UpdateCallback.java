/*
 * Receives the outcome of an update attempt, with failures carrying an integer status code.
 */
package com.lanviza.engine.update;

public interface UpdateCallback {

    void onFinished();

    void onFailed(int status);

}
