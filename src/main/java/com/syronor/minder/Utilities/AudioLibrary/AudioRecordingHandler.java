package com.syronor.minder.Utilities.AudioLibrary;

/**
 * Callbacks of an AudioRecordingThread. Every method is called on the recording thread, so UI work
 * must be posted to the UI thread.
 */
public interface AudioRecordingHandler {
    /**
     * Frequency data of the latest captured buffer, packed like
     * android.media.audiofx.Visualizer.getFft: bytes 0 and 1 are the real parts of the first and
     * the middle bin, then real and imaginary parts of bins 1 to n/2 - 1.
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
