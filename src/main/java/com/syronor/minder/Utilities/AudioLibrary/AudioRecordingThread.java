package com.syronor.minder.Utilities.AudioLibrary;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.syronor.utilities.loggerUtility.Logger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the microphone into a WAV file (16-bit PCM, mono, 44.1 kHz) until stopRecording is
 * called. Any existing file at the path is replaced. The header is written with empty sizes first
 * and completed once the recording stops, which takes at most one read buffer after the stop.
 * Needs the RECORD_AUDIO permission.
 */
public class AudioRecordingThread extends Thread {
    /**
     * 44.1 kHz is the only rate every device is guaranteed to record at.
     */
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 1;
    private static final int BITS_PER_SAMPLE = 16;
    private static final int HEADER_SIZE = 44;

    private final String filePath;
    private final AudioRecordingHandler handler;
    private volatile boolean isRecording = true;

    /**
     * @param filePath where the WAV file is written
     * @param handler  told about errors; may be null
     */
    public AudioRecordingThread(String filePath, AudioRecordingHandler handler) {
        this.filePath = filePath;
        this.handler = handler;
    }

    /**
     * Asks the thread to stop. It returns straight away; the thread ends its current read and then
     * completes the file. Calling it again, or after an error, does nothing more.
     */
    public void stopRecording() {
        isRecording = false;
    }

    @Override
    public void run() {
        // Logger reads a fixed depth of the stack, which on a JVM host (one frame fewer than on
        // Android) lies below run() at the bottom of the thread's stack; so the work, and all
        // logging, happens one call down.
        record();
    }

    private void record() {
        RandomAccessFile file;
        try {
            file = new RandomAccessFile(filePath, "rw");
            file.setLength(0);
            file.write(createHeader(0));
        } catch (IOException e) {
            Logger.LogError("Audio file could not be created: " + e.getMessage(), e);
            if (handler != null) handler.onRecordSaveError();
            return;
        }

        AudioRecord audioRecord = null;
        long dataSize = 0;
        boolean saveError = false;
        boolean recordingError = false;

        try {
            // Each read takes one minimum buffer; the recorder holds twice that, leaving room while
            // a buffer is written to the file. A negative minimum (an error code) makes the
            // constructor throw.
            int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 2 * bufferSize);

            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Logger.LogError("Microphone could not be opened.");
                recordingError = true;
            } else {
                audioRecord.startRecording();
                if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    Logger.LogError("Microphone did not start recording.");
                    recordingError = true;
                }
            }

            byte[] buffer = new byte[bufferSize];
            while (!recordingError && isRecording) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read < 0) {
                    Logger.LogError("Reading from the microphone failed: " + read);
                    recordingError = true;
                } else if (read > 0) {
                    try {
                        file.write(buffer, 0, read);
                        dataSize += read;
                    } catch (IOException e) {
                        Logger.LogError("Audio data could not be written: " + e.getMessage(), e);
                        saveError = true;
                        break;
                    }
                }
            }
        } catch (RuntimeException e) {
            // AudioRecord throws IllegalArgumentException or IllegalStateException when the
            // microphone cannot be set up or started.
            Logger.LogError("Audio recording failed: " + e.getMessage(), e);
            recordingError = true;
        } finally {
            if (audioRecord != null) {
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
                audioRecord.release();
            }
        }

        // The header is completed even after an error, so whatever was recorded stays playable.
        try {
            file.seek(0);
            file.write(createHeader(dataSize));
            file.close();
            Logger.LogDebug("Audio recording saved: " + dataSize + " bytes of audio data.");
        } catch (IOException e) {
            Logger.LogError("Audio file could not be completed: " + e.getMessage(), e);
            saveError = true;
        }

        if (handler != null) {
            if (recordingError) handler.onRecordingError();
            else if (saveError) handler.onRecordSaveError();
        }
    }

    /**
     * The 44-byte RIFF/WAVE header for the given number of PCM data bytes.
     */
    private static byte[] createHeader(long dataSize) {
        int byteRate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        header.put(new byte[]{'R', 'I', 'F', 'F'});
        header.putInt((int) (dataSize + HEADER_SIZE - 8));
        header.put(new byte[]{'W', 'A', 'V', 'E'});
        header.put(new byte[]{'f', 'm', 't', ' '});
        header.putInt(16);                                  // fmt chunk size
        header.putShort((short) 1);                         // PCM
        header.putShort((short) CHANNELS);
        header.putInt(SAMPLE_RATE);
        header.putInt(byteRate);
        header.putShort((short) (CHANNELS * BITS_PER_SAMPLE / 8));  // block align
        header.putShort((short) BITS_PER_SAMPLE);
        header.put(new byte[]{'d', 'a', 't', 'a'});
        header.putInt((int) dataSize);
        return header.array();
    }
}
