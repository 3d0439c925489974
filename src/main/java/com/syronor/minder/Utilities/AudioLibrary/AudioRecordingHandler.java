package com.syronor.minder.Utilities.AudioLibrary;

/**
 * Callbacks of an AudioRecordingThread. Every method is called on the recording thread, so UI work
 * must be posted to the UI thread.
 */
public interface AudioRecordingHandler {
    /**
     * Frequency data of a captured buffer, for a visualiser. AudioRecordingThread captures none.
     */
    void onFftDataCapture(byte[] bytes);

    /**
     * The microphone could not be opened or a read from it failed. Recording has ended.
     */
    void onRecordingError();

    /**
     * The WAV file could not be written or completed. Recording has ended.
     */
    void onRecordSaveError();
}
