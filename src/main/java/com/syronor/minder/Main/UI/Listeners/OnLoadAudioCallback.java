/*
 * Callback with one method, onLoadAudio, that takes no arguments and returns nothing.
 */
package com.syronor.minder.Main.UI.Listeners;

public interface OnLoadAudioCallback
{
    void onLoadAudio();
}
