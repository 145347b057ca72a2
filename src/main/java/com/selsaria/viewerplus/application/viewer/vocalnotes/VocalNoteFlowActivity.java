/*
 * Drives an audio note dialog through four states: READY, RECORDING, RECORDED and READ. Every
 * state change goes through changeStatus, which sets which buttons show and refreshes the time
 * label, so it needs the views built in addContent. Recording writes an MPEG-4/AAC file through a
 * MediaRecorder. Playback opens a new MediaPlayer on either that file or the current note's stored
 * path. One Handler and one Runnable refresh the label during either activity, and every stop path
 * removes that Runnable. On pause, recording and playback are stopped; on destroy, both are
 * released and an unsaved file is deleted.
 */
package com.selsaria.viewerplus.application.viewer.vocalnotes;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.viewer.notes.AbstractNoteFlowActivity;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;

import java.io.File;
import java.io.IOException;

/**
 * Dialog-like flow to record, play back and delete the vocal (AUDIO) notes of a page or an
 * article, with the extras and results of AbstractNoteFlowActivity.
 * <p>
 * A recording is an AAC file in the app's files dir ("vocalnotes"); the note data is its absolute
 * path. Deleting the note deletes the file.
 */
public class VocalNoteFlowActivity extends AbstractNoteFlowActivity {

    /**
     * Subfolder of getFilesDir that holds the recordings; startRecording creates it with mkdirs
     * when it is missing.
     */
    private static final String VOCAL_NOTES_DIR = "vocalnotes";
    /**
     * onRequestPermissionsResult matches this code, so only the microphone request started here
     * can lead to startRecording.
     */
    private static final int REQUEST_RECORD_AUDIO = 1;

    private enum Status {
        /** Nothing recorded yet. */
        READY,
        /**
         * A MediaRecorder is live and the label counts up from recordingStartedAt.
         */
        RECORDING,
        /** A new recording waits to be saved or discarded. */
        RECORDED,
        /** An existing note is shown. */
        READ
    }

    private Status status = Status.READY;

    /** The recording of the new note, until it is saved or discarded. */
    private File recordedFile;

    private MediaRecorder recorder;
    private MediaPlayer player;
    private long recordingStartedAt;
    /**
     * Created on the thread that builds the activity, so timeUpdater runs on the main thread and
     * may touch views.
     */
    private final Handler handler = new Handler();

    private TextView timeLabel;
    private Button recordButton;
    private Button playButton;
    private Button discardButton;

    /**
     * Re-posts itself every 250 ms until removed; startRecording and togglePlaying post it, and
     * stopRecording, stopPlaying and onDestroy remove it.
     */
    private final Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            updateTime();
            handler.postDelayed(this, 250);
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // stopRecording releases the recorder and leaves the state RECORDED, or READY when nothing
        // was captured.
        if (status == Status.RECORDING) {
            stopRecording();
        }
        // stopPlaying checks for null, so it can run in any state.
        stopPlaying();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(timeUpdater);
        releaseRecorder();
        if (player != null) {
            player.release();
            player = null;
        }
        // An unsaved recording is not kept; a recreated activity would not know it.
        if (recordedFile != null) {
            recordedFile.delete();
            recordedFile = null;
        }
    }

    @Override
    protected NoteContentType getContentType() {
        return NoteContentType.AUDIO;
    }

    @Override
    protected void showCurrentNote() {
        // Switching to another note only needs playback stopped; stopPlaying also resets the play
        // button and the label.
        stopPlaying();
    }

    @Override
    protected boolean isReading() {
        return status == Status.READ;
    }

    @Override
    protected void read() {
        changeStatus(Status.READ);
    }

    @Override
    protected void startNew() {
        changeStatus(Status.READY);
    }

    private void changeStatus(Status newStatus) {
        status = newStatus;
        // For example, RECORDED hides Record, shows Play, Discard and Save, and shows the pinned
        // save only when pageId is non-zero.
        recordButton.setVisibility(newStatus == Status.READY || newStatus == Status.RECORDING ? View.VISIBLE : View.GONE);
        recordButton.setText(newStatus == Status.RECORDING ? "Stop" : "Record");
        playButton.setVisibility(newStatus == Status.RECORDED || newStatus == Status.READ ? View.VISIBLE : View.GONE);
        discardButton.setVisibility(newStatus == Status.RECORDED ? View.VISIBLE : View.GONE);
        saveButton.setVisibility(newStatus == Status.RECORDED ? View.VISIBLE : View.GONE);
        // Only a page has a place to pin a note on.
        savePunctualButton.setVisibility(newStatus == Status.RECORDED && pageId != 0 ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(newStatus == Status.READ ? View.VISIBLE : View.GONE);
        refreshCounter();
        updateTime();
    }

    private void updateTime() {
        // Priority order: the elapsed recording time, then position / duration while playing, then
        // 0:00 in READY, otherwise an empty label.
        if (status == Status.RECORDING) {
            timeLabel.setText(formatTime(SystemClock.elapsedRealtime() - recordingStartedAt));
        } else if (player != null && player.isPlaying()) {
            timeLabel.setText(formatTime(player.getCurrentPosition()) + " / " + formatTime(player.getDuration()));
        } else if (status == Status.READY) {
            timeLabel.setText(formatTime(0));
        } else {
            timeLabel.setText("");
        }
    }

    private static String formatTime(long millis) {
        // For example, 83,500 ms gives 83 s and prints "1:23". Minutes are not wrapped into hours,
        // so 3,600,000 ms prints "60:00".
        long seconds = millis / 1000;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /*
     * Recording
     */

    private void toggleRecording() {
        if (status == Status.RECORDING) {
            stopRecording();
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult. A denial leaves the state as it
            // was.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        } else {
            startRecording();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is cancelled, so its length is checked before
        // reading index 0.
        if (requestCode == REQUEST_RECORD_AUDIO && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        }
    }

    private void startRecording() {
        File dir = new File(getFilesDir(), VOCAL_NOTES_DIR);
        dir.mkdirs();
        // The issue id plus the current millis name the file, for example VN_42_<millis>.m4a for
        // issue 42.
        recordedFile = new File(dir, "VN_" + issueId + "_" + System.currentTimeMillis() + ".m4a");
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(recordedFile.getAbsolutePath());
        // If prepare or start fails, the recorder is released and the empty file deleted, and the
        // state stays READY.
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            log.error("Could not start recording", e);
            releaseRecorder();
            recordedFile.delete();
            recordedFile = null;
            return;
        }
        // The start time is taken only after start succeeds, so the label counts from the real
        // start.
        recordingStartedAt = SystemClock.elapsedRealtime();
        changeStatus(Status.RECORDING);
        handler.post(timeUpdater);
    }

    private void stopRecording() {
        handler.removeCallbacks(timeUpdater);
        boolean recorded = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() fails when nothing was recorded, e.g. after a very short tap.
            log.warn("Recording stopped without data: " + e);
            recorded = false;
        }
        // Released whether or not stop succeeded; a MediaRecorder cannot be reused after stop.
        releaseRecorder();
        if (recorded) {
            changeStatus(Status.RECORDED);
        } else {
            recordedFile.delete();
            recordedFile = null;
            changeStatus(Status.READY);
        }
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    private void discardRecording() {
        // Playback stops first, so the file being deleted is not still open in the player.
        stopPlaying();
        if (recordedFile != null) {
            recordedFile.delete();
            recordedFile = null;
        }
        changeStatus(Status.READY);
    }

    /*
     * Playback
     */

    private void togglePlaying() {
        if (player != null && player.isPlaying()) {
            stopPlaying();
            return;
        }
        // READ plays the note's stored path. Otherwise the file is the new recording, because Play
        // only shows in RECORDED or READ.
        String path = status == Status.READ ? currentNote.getData() : recordedFile.getAbsolutePath();
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
        } catch (IOException | RuntimeException e) {
            log.error("Could not play " + path, e);
            player.release();
            player = null;
            return;
        }
        // At the end of the file the player is released and the button and label go back to idle.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlaying();
            }
        });
        player.start();
        playButton.setText("Stop");
        // The updater starts only after start, so the first tick already reads a playing player.
        handler.post(timeUpdater);
    }

    private void stopPlaying() {
        handler.removeCallbacks(timeUpdater);
        if (player != null) {
            // stop is called only while playing; release runs in every case and drops the player.
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
        // These checks let onPause or showCurrentNote run before addContent has built the views.
        if (playButton != null) {
            playButton.setText("Play");
        }
        if (timeLabel != null) {
            updateTime();
        }
    }

    /*
     * Saving and deleting
     */

    @Override
    protected void save(boolean punctual) {
        stopPlaying();
        // The note's data is the file's absolute path; clearing recordedFile keeps onDestroy from
        // deleting a saved note's file.
        saveNew(recordedFile.getAbsolutePath(), punctual);
        // The file now belongs to the note.
        recordedFile = null;
    }

    @Override
    protected void deleteNote() {
        stopPlaying();
        super.deleteNote();
        // The stored data is the recording's path, so deleting the note also removes the audio
        // file.
        new File(currentNote.getData()).delete();
    }

    /**
     * Back while recording stops the recording; back from a new recording shows the existing
     * notes, if any.
     */
    @Override
    protected void goBack() {
        switch (status) {
            case RECORDING:
                // The dialog stays open; the recording becomes RECORDED, or READY when stop
                // captured nothing.
                stopRecording();
                break;
            case RECORDED:
            case READY:
                // In READY there is no file, so discardRecording only stops playback and resets
                // the state before readOrFinish.
                discardRecording();
                readOrFinish();
                break;
            case READ:
                finish();
                break;
        }
    }

    /*
     * Views
     */

    @Override
    protected void addContent(LinearLayout dialog) {
        titleLabel.setText(getString(R.string.vocal_note));
        timeLabel = new TextView(this);
        timeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        timeLabel.setTextColor(Color.BLACK);
        timeLabel.setGravity(Gravity.CENTER);
        timeLabel.setPadding(0, dp(16), 0, dp(16));
        dialog.addView(timeLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        // The row holds Record, Play and Discard in this order, followed by the delete and save
        // buttons.
        recordButton = createButton(buttons, "Record");
        playButton = createButton(buttons, "Play");
        discardButton = createButton(buttons, "Discard");
        addDeleteButton(buttons);
        addSaveButtons(buttons);
        dialog.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Record toggles between starting, after the permission check, and stopping, based on the
        // current state.
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRecording();
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlaying();
            }
        });
        discardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                discardRecording();
            }
        });
    }
}
