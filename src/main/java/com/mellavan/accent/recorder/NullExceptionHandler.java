/*
 * ExceptionHandler that discards every exception it receives; RecordAudioFragment passes it to the
 * recorder.
 */
package com.mellavan.accent.recorder;

public class NullExceptionHandler implements ExceptionHandler {
    @Override
    public void handleException(Exception e) {
        // Ignore the error
    }
}
