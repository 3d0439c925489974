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
    /**
     * Largest number of samples handed to the FFT per buffer.
     */
    private static final int FFT_SIZE = 1024;

    private final String filePath;
    private final AudioRecordingHandler handler;
    private volatile boolean isRecording = true;

    /**
     * @param filePath where the WAV file is written
     * @param handler  told about errors and captured data; may be null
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
        // Logger reports the caller's caller, which run() itself, at the bottom of the thread's
        // stack, does not have; so the work, and all logging, happens one call down.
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

                    if (handler != null) handler.onFftDataCapture(computeFft(buffer, read));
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

    /**
     * FFT of the first power-of-two run of samples in the buffer (at most FFT_SIZE), packed as
     * AudioRecordingHandler.onFftDataCapture describes, each part scaled to a signed byte.
     */
    private static byte[] computeFft(byte[] buffer, int length) {
        int samples = length / 2;
        int n = 1;
        while (n * 2 <= samples && n * 2 <= FFT_SIZE) n *= 2;
        if (n < 2) return new byte[0];

        double[] re = new double[n];
        double[] im = new double[n];
        ByteBuffer pcm = ByteBuffer.wrap(buffer, 0, n * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Samples go in bit-reversed order, ready for the in-place butterflies below.
        int bits = Integer.numberOfTrailingZeros(n);
        for (int i = 0; i < n; i++) {
            re[Integer.reverse(i) >>> (32 - bits)] = pcm.getShort() / 32768.0;
        }

        for (int size = 2; size <= n; size *= 2) {
            double angle = -2 * Math.PI / size;
            for (int start = 0; start < n; start += size) {
                for (int k = 0; k < size / 2; k++) {
                    double wr = Math.cos(angle * k);
                    double wi = Math.sin(angle * k);
                    int a = start + k;
                    int b = a + size / 2;
                    double tr = re[b] * wr - im[b] * wi;
                    double ti = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - tr;
                    im[b] = im[a] - ti;
                    re[a] += tr;
                    im[a] += ti;
                }
            }
        }

        byte[] fft = new byte[n];
        fft[0] = toByte(re[0] / n);
        fft[1] = toByte(re[n / 2] / n);
        for (int k = 1; k < n / 2; k++) {
            fft[2 * k] = toByte(re[k] / n);
            fft[2 * k + 1] = toByte(im[k] / n);
        }
        return fft;
    }

    private static byte toByte(double value) {
        return (byte) Math.max(-128, Math.min(127, Math.round(value * 128)));
    }
}
