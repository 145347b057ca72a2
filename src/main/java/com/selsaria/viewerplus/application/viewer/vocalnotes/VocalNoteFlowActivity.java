package com.selsaria.viewerplus.application.viewer.vocalnotes;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.viewer.notes.NoteFlowActivity;
import com.selsaria.viewerplus.core.VPActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.NoteWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteDisplayMode;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.utils.VPToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dialog-like flow to record, play back and delete the vocal (AUDIO) notes of a page or an
 * article. It takes the extras of NoteFlowActivity and gives the same results: every result is
 * RESULT_OK with NoteFlowActivity.ACTION (ACTION_DRAG_NOTE for a new note pinned on a page,
 * ACTION_DELETE with the note and object ids, otherwise ACTION_NONE).
 * <p>
 * A recording is an AAC file in the app's files dir ("vocalnotes"); the note data is its absolute
 * path. Deleting the note deletes the file.
 */
public class VocalNoteFlowActivity extends VPActivity {

    private static final Logger log = LoggerFactory.getLogger(VocalNoteFlowActivity.class);

    private static final String VOCAL_NOTES_DIR = "vocalnotes";
    private static final int REQUEST_RECORD_AUDIO = 1;
    private static final float NEW_NOTE_POSITION = 0.5f;

    private enum Status {
        /** Nothing recorded yet. */
        READY,
        RECORDING,
        /** A new recording waits to be saved or discarded. */
        RECORDED,
        /** An existing note is shown. */
        READ
    }

    private Status status = Status.READY;

    private Long issueId = 0L;
    private Long pageId = 0L;
    private Long articleId = 0L;
    private int noteId;

    private List<INote> notes = new ArrayList<INote>();
    private INote currentNote;
    private int currentNoteIndex;

    /** The recording of the new note, until it is saved or discarded. */
    private File recordedFile;

    private MediaRecorder recorder;
    private MediaPlayer player;
    private long recordingStartedAt;
    private final Handler handler = new Handler();

    private LinearLayout counterContainer;
    private TextView counterLabel;
    private TextView previousButton;
    private TextView nextButton;
    private TextView timeLabel;
    private Button recordButton;
    private Button playButton;
    private Button discardButton;
    private Button deleteButton;
    private Button saveButton;
    private Button savePunctualButton;

    private Toast removeToast;

    private final Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            updateTime();
            handler.postDelayed(this, 250);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(createContentView());

        // Callers read ACTION from every OK result, also when the user just leaves.
        setResult(Activity.RESULT_OK, createResult(NoteFlowActivity.ACTION_NONE));

        removeToast = Toast.makeText(this, getString(R.string.note_flow_remove_note), Toast.LENGTH_LONG);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            issueId = bundle.getLong(NoteFlowActivity.ISSUE_ID, 0);
            pageId = bundle.getLong(NoteFlowActivity.PAGE_ID, 0);
            articleId = bundle.getLong(NoteFlowActivity.ARTICLE_ID, 0);
            noteId = bundle.getInt(NoteFlowActivity.NOTE_ID, 0);
        }
        log.debug("issueId: %s, pageId: %s, articleId: %s, noteId: %s", issueId, pageId, articleId, noteId);
        if (issueId == 0 || (pageId == 0 && articleId == 0)) {
            finish();
            return;
        }

        loadNotes();
        int index = -1;
        if (noteId > 0) {
            for (int i = 0; i < notes.size(); i++) {
                if (notes.get(i).getId() == noteId) {
                    index = i;
                    break;
                }
            }
        }
        if (index >= 0) {
            changeCurrentNote(index);
            changeStatus(Status.READ);
        } else {
            changeStatus(Status.READY);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (status == Status.RECORDING) {
            stopRecording();
        }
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

    /**
     * AUDIO notes of the page (or of the article when there is no page), newest first.
     */
    private void loadNotes() {
        IIssue issue = VPApplication.getInstance().getIssueManager().getIssue();
        List<INote> objectNotes = pageId != 0
                ? issue.getNotesForPageId(issueId, pageId)
                : issue.getNotesForArticleId(issueId, articleId);
        notes = new ArrayList<INote>();
        if (objectNotes != null) {
            for (INote note : objectNotes) {
                if (note.getNoteContentType() == NoteContentType.AUDIO) {
                    notes.add(note);
                }
            }
        }
        Collections.sort(notes);
        Collections.reverse(notes);
    }

    private void changeCurrentNote(int index) {
        stopPlaying();
        currentNoteIndex = index;
        currentNote = notes.get(index);
        refreshCounter();
        updateTime();
    }

    private void changeStatus(Status newStatus) {
        status = newStatus;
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

    private void refreshCounter() {
        boolean browsing = status == Status.READ && notes.size() > 1;
        counterContainer.setVisibility(browsing ? View.VISIBLE : View.GONE);
        if (browsing) {
            counterLabel.setText((currentNoteIndex + 1) + "/" + notes.size());
            previousButton.setEnabled(currentNoteIndex > 0);
            nextButton.setEnabled(currentNoteIndex < notes.size() - 1);
        }
    }

    private void updateTime() {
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
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        } else {
            startRecording();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_AUDIO && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        }
    }

    private void startRecording() {
        File dir = new File(getFilesDir(), VOCAL_NOTES_DIR);
        dir.mkdirs();
        recordedFile = new File(dir, "VN_" + issueId + "_" + System.currentTimeMillis() + ".m4a");
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(recordedFile.getAbsolutePath());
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
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlaying();
            }
        });
        player.start();
        playButton.setText("Stop");
        handler.post(timeUpdater);
    }

    private void stopPlaying() {
        handler.removeCallbacks(timeUpdater);
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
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

    private void save(boolean punctual) {
        stopPlaying();
        INote note = new NoteWrapper(issueId, pageId != 0 ? pageId : articleId,
                VPApplication.getInstance().getVPConfiguration().getAppId(),
                pageId != 0 ? NoteType.PAGE : NoteType.ARTICLE, NoteContentType.AUDIO,
                punctual ? NoteDisplayMode.PUNCTUAL : NoteDisplayMode.FLOAT, recordedFile.getAbsolutePath());
        if (punctual) {
            note.setXY(NEW_NOTE_POSITION, NEW_NOTE_POSITION);
        }
        int savedId = VPApplication.getInstance().getIssueManager().getIssue().saveNote(note);
        log.debug("saved vocal note " + savedId + " punctual: " + punctual);
        // The file now belongs to the note.
        recordedFile = null;
        VPToastUtils.showToast(getString(R.string.textoverlay_note_flow_note_added));
        Intent result = createResult(punctual ? NoteFlowActivity.ACTION_DRAG_NOTE : NoteFlowActivity.ACTION_NONE);
        result.putExtra(NoteFlowActivity.NOTE_ID, savedId);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * The first tap arms the delete for 3 seconds and warns; a second tap within them deletes.
     */
    private void delete() {
        Object tag = deleteButton.getTag();
        if (tag instanceof CountDownTimer) {
            ((CountDownTimer) tag).cancel();
            deleteButton.setTag(null);
            removeToast.cancel();
            stopPlaying();

            VPApplication.getInstance().getIssueManager().getIssue().deleteNote(currentNote);
            new File(currentNote.getData()).delete();
            Intent result = createResult(NoteFlowActivity.ACTION_DELETE);
            result.putExtra(NoteFlowActivity.NOTE_ID, currentNote.getId());
            result.putExtra(NoteFlowActivity.OBJECT_ID, currentNote.getObjectId().longValue());
            result.putExtra(NoteFlowActivity.NOTE_TYPE, currentNote.getNoteType());
            setResult(Activity.RESULT_OK, result);
            finish();
        } else {
            CountDownTimer timer = new CountDownTimer(3000, 3000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    deleteButton.setTag(null);
                }
            };
            deleteButton.setTag(timer);
            timer.start();
            removeToast.show();
        }
    }

    private Intent createResult(String action) {
        Intent intent = new Intent();
        intent.putExtra(NoteFlowActivity.ACTION, action);
        return intent;
    }

    /**
     * Back while recording stops the recording; back from a new recording shows the existing
     * notes, if any.
     */
    private void goBack() {
        switch (status) {
            case RECORDING:
                stopRecording();
                break;
            case RECORDED:
            case READY:
                if (notes.isEmpty()) {
                    finish();
                } else {
                    discardRecording();
                    changeCurrentNote(0);
                    changeStatus(Status.READ);
                }
                break;
            case READ:
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /*
     * Views
     */

    private View createContentView() {
        // Tapping around the dialog closes the flow.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0x99000000);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayout dialog = new LinearLayout(this);
        dialog.setOrientation(LinearLayout.VERTICAL);
        dialog.setBackgroundColor(Color.WHITE);
        dialog.setPadding(dp(12), dp(12), dp(12), dp(12));
        dialog.setClickable(true);
        int width = Math.min(getResources().getDisplayMetrics().widthPixels - dp(32), dp(480));
        root.addView(dialog, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView backButton = createHeaderButton("\u2039 Back");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        header.addView(backButton);
        TextView title = new TextView(this);
        title.setText(getString(R.string.vocal_note));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTextColor(Color.BLACK);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        counterContainer = new LinearLayout(this);
        counterContainer.setGravity(Gravity.CENTER_VERTICAL);
        previousButton = createHeaderButton("\u2039");
        counterLabel = new TextView(this);
        counterLabel.setTextColor(Color.DKGRAY);
        nextButton = createHeaderButton("\u203a");
        counterContainer.addView(previousButton);
        counterContainer.addView(counterLabel);
        counterContainer.addView(nextButton);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentNoteIndex > 0) {
                    changeCurrentNote(currentNoteIndex - 1);
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentNoteIndex < notes.size() - 1) {
                    changeCurrentNote(currentNoteIndex + 1);
                }
            }
        });
        header.addView(counterContainer);
        dialog.addView(header);

        timeLabel = new TextView(this);
        timeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        timeLabel.setTextColor(Color.BLACK);
        timeLabel.setGravity(Gravity.CENTER);
        timeLabel.setPadding(0, dp(16), 0, dp(16));
        dialog.addView(timeLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        recordButton = createButton(buttons, "Record");
        playButton = createButton(buttons, "Play");
        discardButton = createButton(buttons, "Discard");
        deleteButton = createButton(buttons, "Delete");
        saveButton = createButton(buttons, "Save");
        savePunctualButton = createButton(buttons, "Pin on page");
        dialog.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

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
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(false);
            }
        });
        savePunctualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(true);
            }
        });
        return root;
    }

    private TextView createHeaderButton(String text) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setTextColor(0xff1e88e5);
        button.setPadding(dp(8), dp(8), dp(8), dp(8));
        return button;
    }

    private Button createButton(LinearLayout parent, String text) {
        Button button = new Button(this);
        button.setText(text);
        parent.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
