/*
 * Singleton that records 16 kHz mono 16-bit PCM from the microphone on its own thread and streams
 * each buffer to a RecordingCallback with a voice flag. startRecording builds the AudioRecord if
 * needed, starts it, resets the silence clock and launches recordLoop. The loop reads buffers and
 * marks speech when isVoiceDetected fires; once speech has been heard and 2 s pass without voice,
 * it reports onSpeechEnded and calls stopRecording. The flags, timestamps and volatile recorder
 * are shared between the caller's thread and the recording thread. stopRecording clears the flags
 * and releases the recorder, so the next session creates a fresh one.
 */
package com.zallevex.firetv.tools;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import androidx.activity.ComponentActivity;
import androidx.core.content.ContextCompat;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class AudioRecorder {
    private static AudioRecorder instance;

    private Thread recordingThread;
    private final AtomicBoolean recording = new AtomicBoolean(false);
    private volatile AudioRecord audioRecord;

    private final AtomicLong lastDetectionMillis = new AtomicLong(0);
    private final AtomicLong lastVoiceMillis = new AtomicLong(0);
    /**
     * Set by the first voiced buffer of a session; until then silence never ends the session,
     * however long it lasts.
     */
    private final AtomicBoolean speechDetected = new AtomicBoolean(false);


    /**
     * Both methods are called on the recording thread, not on the thread that called
     * startRecording.
     */
    public interface RecordingCallback {
        void onSpeechEnded();

        void onAudioData(byte[] waveform, boolean hasVoice);
    }

    private AudioRecorder() {
    }

    public synchronized static AudioRecorder getInstance() {
        if (instance == null) {
            instance = new AudioRecorder();
        }
        return instance;
    }

    // Average amplitude of 16-bit little-endian PCM samples, checked at most every 250 ms
    private boolean isVoiceDetected(byte[] waveform, int length) {
        long now = System.currentTimeMillis();
        // After a positive result, every buffer in the next 250 ms reports no voice, so hasVoice
        // is true at most about four times a second.
        if (now - lastDetectionMillis.get() < 250L) return false;

        long sum = 0;
        for (int i = 0; i < length; i += 2) {
            // The low byte is masked and the high byte keeps its sign: bytes 0x10, 0xFF give
            // 0xFF10, which is -240, so the sum grows by 240.
            short sample = (short) ((waveform[i] & 0xFF) | (waveform[i + 1] << 8));
            sum += Math.abs(sample);
        }
        // For example, 640 bytes are 320 samples; a sum of 160000 averages 500, which is above the
        // 400 threshold. A zero-length read gives 0/0, which is NaN and fails the comparison.
        double average = sum / (length / 2.0);

        if (average > 400.0) {
            lastDetectionMillis.set(now);
            return true;
        }
        return false;
    }

    private boolean hasSilenceTimedOut() {
        // Counts from the last voice, or from startRecording if none has been heard yet.
        return System.currentTimeMillis() - lastVoiceMillis.get() > 2000L;
    }

    private void recordLoop(final RecordingCallback callback) {
        try {
            int bufferSize = AudioRecord.getMinBufferSize(
                    16000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
            );

            byte[] waveform = new byte[bufferSize];

            while (recording.get() && !Thread.currentThread().isInterrupted()) {
                // Read once, as stopRecording may release and clear the recorder meanwhile; a read on
                // a released recorder returns an error code.
                AudioRecord record = audioRecord;
                if (record == null || record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    continue;
                }

                int length = record.read(waveform, 0, waveform.length);
                if (length < 0) {
                    continue;
                }
                boolean voiceDetected = isVoiceDetected(waveform, length);

                if (voiceDetected) {
                    speechDetected.set(true);
                    lastVoiceMillis.set(System.currentTimeMillis());
                }

                // The same array is reused for every read, so a callback that keeps the data must
                // copy it before returning.
                callback.onAudioData(waveform, voiceDetected);

                // Example: if voice was last heard at 1000 ms, the first buffer read after 3000 ms
                // ends the session.
                if (speechDetected.get() && hasSilenceTimedOut()) {
                    callback.onSpeechEnded();
                    stopRecording();
                }
            }
        } catch (Exception e) {
            callback.onSpeechEnded();
            stopRecording();
            Logger.logDebug("AudioRecorder recording error: " + e.getMessage());
        }
    }

    public static void destroyInstance() {
        getInstance().stopRecording();
        instance = null;
    }

    public boolean hasRecordPermission(ComponentActivity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED;
    }

    public boolean isRecording() {
        return recording.get();
    }

    public void startRecording(ComponentActivity activity, RecordingCallback callback) {
        // Returns silently without permission or while a session runs, so the caller must obtain
        // RECORD_AUDIO first.
        if (!hasRecordPermission(activity) || isRecording()) return;

        if (audioRecord == null) {
            int bufferSize = AudioRecord.getMinBufferSize(
                    16000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
            );

            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    16000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize
            );
        }

        audioRecord.startRecording();

        lastVoiceMillis.set(System.currentTimeMillis());
        recording.set(true);

        recordingThread = new Thread(() -> recordLoop(callback));
        recordingThread.start();
    }

    public void releaseRecord() {
        try {
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
        } catch (Exception e) {
            Logger.logDebug("Stop recording exception "+e.getMessage());
        }
    }

    public void stopRecording() {
        if (!recording.get()) return;

        // Clearing speechDetected makes the next session wait for fresh speech. Clearing recording
        // ends the loop; the interrupt ends it too if a new session sets recording again before the
        // loop's next check.
        if (recordingThread != null) recordingThread.interrupt();
        speechDetected.set(false);
        recording.set(false);

        releaseRecord();

        recordingThread = null;
    }
}
