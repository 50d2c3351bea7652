/*
 * Dialog fragment that records the microphone through AudioRecorderWithVolumeUpdates and hands the
 * finished file to its host activity. onAttach builds the recorder on the main looper and
 * registers this fragment as its listener, so volume and disk-space callbacks run on the UI
 * thread. onResume starts capture, onStop halts it, and onDestroy releases it. The stop button and
 * a low-disk stop both go through stopRecording, which waits for a complete file, passes it to the
 * activity and dismisses the dialog. The host activity must implement OnAudioRecordedListener, or
 * attaching throws.
 */
package com.mellavan.accent.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mellavan.accent.R;
import com.mellavan.accent.recorder.AudioRecorderWithVolumeUpdates;
import com.mellavan.accent.recorder.ExceptionHandler;
import com.mellavan.accent.recorder.NullExceptionHandler;
import com.mellavan.accent.recorder.SmartTemporaryFileGenerator;

import java.io.File;
import java.io.IOException;

/**
 * A dialog fragment displayed for recording user's own pronunciation. The recording lasts until the user presses the
 * stop button or the disk space runs out.
 */
public class RecordAudioFragment extends DialogFragment implements AudioRecorderWithVolumeUpdates.AudioRecorderListener {
    /**
     * Listener notified when user audio is recorded.
     */
    public interface OnAudioRecordedListener {
        /**
         * Called on the UI thread from stopRecording, only after the writer thread has flushed and
         * closed the file, so the file can be read at once.
         */
        public void onAudioRecorded(final File recordedFile);
    }

    /** The progress bar for demonstrating the volume. */
    private ProgressBar mProgressBar;

    /** The recorder implementation. */
    private AudioRecorderWithVolumeUpdates mAudioRecorder;

    /** The button finishing the recording. */
    private Button mStopButton = null;

    /** Listener notified when user audio is recorded. */
    private OnAudioRecordedListener mOnAudioRecordedListener = null;

    public static final RecordAudioFragment newInstance() {
        return new RecordAudioFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the dialog adds the view to its own window.
        View v = inflater.inflate(R.layout.record_user_audio, container, false);

        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        mStopButton = (Button) v.findViewById(R.id.finish_recording);
        // The click handler takes the same path as a low-disk stop: stop, deliver the file,
        // dismiss.
        mStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View button) {
                stopRecording();
            }
        });
        return v;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // This must run before the dialog gets its content view, which DialogFragment sets only
        // after onCreateDialog returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // mAudioRecorder already exists here because onAttach runs before onResume. If the
            // temporary file cannot be created, startRecording throws, and the dialog closes after
            // showing an error.
            mAudioRecorder.startRecording();
        } catch (IOException e) {
            Toast.makeText(getActivity(), R.string.error_record_file, Toast.LENGTH_LONG).show();
            dismiss();
        }
    }

    @Override
    public void onStop() {
        // Stops the recording when the dialog leaves the screen; onResume starts it again.
        mAudioRecorder.stopRecording();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Releases the AudioRecord once the dialog is gone.
        mAudioRecorder.release();
        mAudioRecorder = null;
        super.onDestroy();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity is the only listener; the cast is rethrown with a message that
            // names the missing interface.
            mOnAudioRecordedListener = (OnAudioRecordedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnAudioRecordedListener");
        }

        final SmartTemporaryFileGenerator temporaryFileGenerator = new SmartTemporaryFileGenerator(activity);
        final ExceptionHandler exceptionHandler = new NullExceptionHandler();
        // This one sample rate sizes the recorder's buffer and configures its AudioRecord.
        final int sampleRate = getResources().getInteger(R.integer.sample_rate);
        // Passing the main looper makes every AudioRecorderListener call below run on the UI
        // thread, where it can touch views and show toasts.
        mAudioRecorder = new AudioRecorderWithVolumeUpdates(sampleRate, exceptionHandler,
                temporaryFileGenerator, Looper.getMainLooper());
        mAudioRecorder.setVolumeListener(this);
    }

    @Override
    public void onVolumeChanged(final int volume) {
        // volume is the root mean square of the last block of samples read, and 0 once the writer
        // thread ends.
        mProgressBar.setProgress(volume);
    }

    @Override
    public void onLowMemoryWarning() {
        // Posted once at the start of a recording when less than 10 MiB is free; the recording
        // goes on.
        Toast.makeText(getActivity(), R.string.low_disk_space, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStoppedDueToLowMemory() {
        Toast.makeText(getActivity(), R.string.recording_stops_due_to_lack_of_memory, Toast.LENGTH_SHORT).show();
        // The writer has already ended by itself. stopRecording still stops the AudioRecord and
        // joins the thread before it delivers the file.
        stopRecording();
    }

    private void stopRecording() {
        // Stops the capture and waits until the writer has flushed and closed the file.
        mAudioRecorder.stopRecording();
        // null if recording never started. After the join above, the file is closed.
        final File file = mAudioRecorder.getRecordedAudioFile();

        final OnAudioRecordedListener listener = mOnAudioRecordedListener;
        if (listener != null) {
            listener.onAudioRecorded(file);
        }

        // Dismissing leads to onStop and onDestroy. stopRecording then finds the flag already
        // cleared and the thread finished, so it returns quickly, and after that the recorder is
        // released.
        dismiss();
    }
}
