/*
 * Captures mono 16-bit PCM from the microphone with AudioRecord and writes it to a temporary
 * ".raw" file on a background thread. Volume and disk-space events go to a Handler on the looper
 * given to the constructor. startRecording creates the file, checks free space, starts capture and
 * launches the writer. The writer loops while the volatile mIsRecording is set; stopRecording
 * clears it, stops capture and joins the writer, so the file is complete before anyone reads it.
 * Free space is queried once per recording, then reduced by the bytes written.
 */
package com.mellavan.accent.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records plain PCM audio directly with AudioRecord into a temporary file and reports volume updates.
 */
public class AudioRecorderWithVolumeUpdates {
    /**
     * Each method runs on the looper passed to the constructor, never on the writer thread.
     */
    public interface AudioRecorderListener {
        void onVolumeChanged(int volume);

        void onLowMemoryWarning();

        void onStoppedDueToLowMemory();
    }

    /**
     * Base name of the temporary file; startRecording appends ".raw".
     */
    private static final String TEMP_FILE = "com.mellavan.user_speech";
    private static final int CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * The three message codes below must match the cases in the Handler's switch.
     */
    private static final int TASK_VOLUME_UPDATE = 0;
    private static final int LOW_MEMORY_UPDATE = 1;
    private static final int STOPPED_ON_LOW_MEMORY_UPDATE = 2;

    /** Record file low disk memory treshold warning, bytes. */
    private static final long LOW_DISK_SPACE_BYTES = 10 * 1024 * 1024;

    /**
     * Estimated free disk space, bytes, at which the recording is stopped.
     */
    private static final long CRITICAL_DISK_SPACE_BYTES = 10 * 1024;

    /**
     * Set from StatFs in startRecording, before the writer starts. After that, only the writer
     * thread updates it.
     */
    private long mEstimatedAvailableSpaceBytes;

    private final AudioRecord mRecorder;
    /**
     * Written by the caller's thread and by the writer thread. volatile lets the writer's loop see
     * a stop request.
     */
    private volatile boolean mIsRecording = false;
    private Thread mWriterThread;
    private File mRecording;
    private short[] mBuffer;
    private final ExceptionHandler mExceptionHandler;
    private final TemporaryFileGenerator mTemporaryFileGenerator;
    private final Handler mUiHandler;

    /**
     * A callback for volume updates and low memory warning. The callbacks are executed on the looper passed to the
     * constructor.
     */
    private AudioRecorderListener mAudioRecorderListener;

    public AudioRecorderWithVolumeUpdates(int sampleRate, final ExceptionHandler exceptionHandler,
            final TemporaryFileGenerator temporaryFileGenerator,
            Looper messageLooper) {
        mExceptionHandler = exceptionHandler;
        mTemporaryFileGenerator = temporaryFileGenerator;
        // getMinBufferSize returns a negative error code for unsupported settings, and the array
        // allocation on the next line then throws.
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, CHANNELS, FORMAT);
        mBuffer = new short[bufferSize];

        mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, CHANNELS, FORMAT, bufferSize);

        // The listener is read when each message is delivered. Messages arriving after the
        // listener is set to null are dropped.
        mUiHandler = new Handler(messageLooper) {
            @Override
            public void handleMessage(final Message inputMessage) {
                // There is little sense to process if we have nobody to notify
                final AudioRecorderListener listener = mAudioRecorderListener;
                if (listener != null) {
                    switch (inputMessage.what) {
                    case TASK_VOLUME_UPDATE:
                        listener.onVolumeChanged(inputMessage.arg1);
                        break;
                    case LOW_MEMORY_UPDATE:
                        listener.onLowMemoryWarning();
                        break;
                    case STOPPED_ON_LOW_MEMORY_UPDATE:
                        listener.onStoppedDueToLowMemory();
                        break;
                    default:
                        // Codes outside the three known ones go to the default Handler behaviour.
                        super.handleMessage(inputMessage);
                    }
                }
            }
        };
    }

    private void startBufferedWrite(final File file) {
        mWriterThread = new Thread(new Runnable() {
            @Override
            public void run() {
                DataOutputStream output = null;
                boolean stoppedOnLowMemory = false;
                try {
                    // FileOutputStream truncates any existing file. DataOutputStream writes each
                    // sample as two big-endian bytes, through a buffer that collects the many
                    // small writes.
                    output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
                    while (mIsRecording) {
                        double sum = 0;
                        // Returns the number of shorts read, or a negative error code, in which
                        // case nothing is written and the volume step is skipped.
                        int readSize = mRecorder.read(mBuffer, 0, mBuffer.length);
                        for (int i = 0; i < readSize; i++) {
                            output.writeShort(mBuffer[i]);
                            // Each product fits in an int, since 32768 squared is 1073741824. The
                            // sum is kept in a double because a whole block of these would
                            // overflow an int. For example, samples 3 and -4 give a sum of 25, and
                            // sqrt(25 / 2) truncates to a volume of 3.
                            sum += mBuffer[i] * mBuffer[i];
                        }

                        if (readSize > 0) {
                            // Volume is the root mean square of the samples
                            onVolumeUpdate((int) Math.sqrt(sum / readSize));
                            // Two bytes per 16-bit sample: 1024 samples reduce the estimate by
                            // 2048.
                            mEstimatedAvailableSpaceBytes -= readSize * 2;
                        }
                        // Checked on every pass. At or below 10 KiB, the writer clears the flag
                        // itself and reports the stop only after the file is closed.
                        if (mEstimatedAvailableSpaceBytes <= CRITICAL_DISK_SPACE_BYTES) {
                            stoppedOnLowMemory = true;
                            mIsRecording = false;
                        }
                    }
                } catch (IOException e) {
                    // Catches a failure to open or write the file; the loop ends and the finally
                    // block still runs.
                    mExceptionHandler.handleException(e);
                } finally {
                    // Resets the volume to 0 so the listener's meter drops when writing ends.
                    onVolumeUpdate(0);
                    if (output != null) {
                        try {
                            // close runs in the nested finally, even when flush fails.
                            output.flush();
                        } catch (IOException e) {
                            mExceptionHandler.handleException(e);
                        } finally {
                            try {
                                output.close();
                            } catch (IOException e) {
                                mExceptionHandler.handleException(e);
                            }
                        }
                    }
                    if (stoppedOnLowMemory) {
                        // Posted after the close, so a listener that reads the file on this event
                        // gets the whole file.
                        onStoppedLowMemory();
                    }
                }
            }
        });
        mWriterThread.start();
    }

    public void startRecording() throws IOException {
        // A second call while recording is ignored.
        if (!mIsRecording) {
            // If this throws, the flag stays false and nothing is started.
            mRecording = mTemporaryFileGenerator.createFile(TEMP_FILE + ".raw");
            // Must be set before the writer starts, or its loop would exit at once.
            mIsRecording = true;

            mEstimatedAvailableSpaceBytes = bytesAvailable(mRecording);
            // Only a warning; capture goes on until the estimate falls to
            // CRITICAL_DISK_SPACE_BYTES.
            if (mEstimatedAvailableSpaceBytes < LOW_DISK_SPACE_BYTES) {
                onMemoryShortage();
            }

            // Capture starts before the writer's first read.
            mRecorder.startRecording();
            startBufferedWrite(mRecording);
        }
    }

    public void stopRecording() {
        if (mIsRecording) {
            // The writer leaves its loop after its current read returns.
            mIsRecording = false;
        }
        // Stops the capture too, also when the writer has already stopped on low disk space.
        if (mRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            mRecorder.stop();
        }
        // Waits for the writer to flush and close the file, so that the file is whole when handed on.
        if (mWriterThread != null) {
            try {
                // Blocks the calling thread, here the UI thread, until the writer has closed the
                // file.
                mWriterThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt status that join cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * null before the first start and after release.
     */
    public File getRecordedAudioFile() {
        return mRecording;
    }

    /**
     * Also false once the writer has stopped itself on low disk space.
     */
    public boolean getIsRecording() {
        return mIsRecording;
    }

    public void setVolumeListener(final AudioRecorderListener volumeListener) {
        // May be null. It is checked both when a message is posted and when it is delivered.
        mAudioRecorderListener = volumeListener;
    }

    public void release() {
        // Ends the writer thread, which would otherwise keep reading from the released recorder.
        mIsRecording = false;
        if (mRecorder != null) {
            mRecorder.release();
        }
        // getRecordedAudioFile returns null from here on.
        mRecording = null;
    }

    /**
     * 
     * @param path
     *            a file on the disk to check.
     * @return How many bytes are available on the disk holding the file.
     */
    public long bytesAvailable(File path) {
        StatFs stat = new StatFs(path.getPath());
        // The cast to long comes before the multiplication. Otherwise 4096-byte blocks times
        // 1000000 blocks, which is 4096000000, would overflow an int.
        return (long) stat.getBlockSize() * stat.getAvailableBlocks();
    }

    private void onVolumeUpdate(int newVolume) {
        if (mAudioRecorderListener != null) {
            // The volume travels in arg1; arg2 is unused.
            Message message = mUiHandler.obtainMessage(TASK_VOLUME_UPDATE, newVolume, 0);
            message.sendToTarget();
        }
    }

    private void onMemoryShortage() {
        if (mAudioRecorderListener != null) {
            Message message = mUiHandler.obtainMessage(LOW_MEMORY_UPDATE);
            message.sendToTarget();
        }
    }

    private void onStoppedLowMemory() {
        if (mAudioRecorderListener != null) {
            Message message = mUiHandler.obtainMessage(STOPPED_ON_LOW_MEMORY_UPDATE);
            message.sendToTarget();
        }
    }
}
