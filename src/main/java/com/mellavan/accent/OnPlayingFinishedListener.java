/*
 * Callback interface with one method, OnPlayingFinished, which takes no arguments and returns
 * nothing.
 */
package com.mellavan.accent;

public interface OnPlayingFinishedListener {
    public void OnPlayingFinished();
}
