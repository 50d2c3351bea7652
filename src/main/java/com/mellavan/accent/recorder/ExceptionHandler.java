/*
 * Callback that receives exceptions the recorder catches on its writer thread, instead of having
 * them thrown.
 */
package com.mellavan.accent.recorder;

public interface ExceptionHandler {
    public void handleException(Exception e);
}
