/*
 * Runs the shared part of the note flows: reading ids from the extras, the header with back button
 * and note counter, choosing the first note to show, saving, deleting and returning results.
 * onCreate builds the layout and lets the subclass add its body. It then loads the matching notes
 * and either opens the requested note or starts a new one. The list, the current note and its
 * index are shared with subclasses. They drive the body through the abstract hooks and call
 * saveNew, readOrFinish, changeCurrentNote and finishWithResult back. Every exit path leaves a
 * RESULT_OK intent with an ACTION extra.
 */
package com.selsaria.viewerplus.application.viewer.notes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.NoteWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteDisplayMode;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.utils.VPToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the flows on the notes of one content type of a page or an article (extras ISSUE_ID,
 * PAGE_ID or ARTICLE_ID, and NOTE_ID to show a note): a header with back, title and the counter
 * arrows to browse the notes, the body of the subclass below it.
 * <p>
 * Every result is RESULT_OK with an ACTION extra, because callers read it unconditionally:
 * ACTION_DRAG_NOTE + NOTE_ID for a new pinned note (the caller places it with a drag),
 * ACTION_DELETE + NOTE_ID + OBJECT_ID, ACTION_EDIT + NOTE_ID, otherwise ACTION_NONE.
 */
public abstract class AbstractNoteFlowActivity extends AbstractFlowActivity {

    /**
     * Values of the ACTION result extra; the result itself is always RESULT_OK.
     */
    public static final String ACTION = "action";
    public static final String ACTION_NONE = "none";
    public static final String ACTION_DRAG_NOTE = "drag_note";
    public static final String ACTION_EDIT = "edit_note";
    public static final String ACTION_DELETE = "delete_note";

    /**
     * Extra keys; an id of 0 means the id was not given.
     */
    public static final String ISSUE_ID = "issue_id";
    public static final String PAGE_ID = "page_id";
    public static final String ARTICLE_ID = "article_id";
    public static final String NOTE_ID = "extraNoteId";
    public static final String NOTE_CONTENT_TYPE = "note_content_type";
    public static final String OBJECT_ID = "object_id";
    public static final String NOTE_TYPE = "note_type";

    /** Page-relative top-left corner of a newly pinned note, before the user drags it. */
    private static final float NEW_NOTE_POSITION = 0.5f;

    /**
     * Uses getClass, so log lines carry the name of the concrete subclass.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * 0 stands for "not given"; onCreate finishes when there is no issue id, or neither a page id
     * nor an article id.
     */
    protected Long issueId = 0L;
    protected Long pageId = 0L;
    private Long articleId = 0L;
    /**
     * Id of the note to open at start; 0 or an id not among the loaded notes starts a new note
     * instead.
     */
    private int noteId;

    /**
     * Only the notes of this flow's content type, in the order set by loadNotes; counter indexes
     * refer to this list.
     */
    private List<INote> notes = new ArrayList<INote>();
    protected INote currentNote;
    protected int currentNoteIndex;

    protected TextView titleLabel;
    private LinearLayout counterContainer;
    private TextView counterLabel;
    private TextView previousButton;
    private TextView nextButton;
    protected Button deleteButton;
    protected Button saveButton;
    protected Button savePunctualButton;

    /**
     * Made once so the same toast can be shown on the first delete tap and cancelled on the
     * second.
     */
    private Toast removeToast;

    /** The content type of the notes of this flow. */
    protected abstract NoteContentType getContentType();

    /** Adds the views below the header, with the buttons of addDeleteButton and addSaveButtons. */
    protected abstract void addContent(LinearLayout dialog);

    /** Shows currentNote, just chosen. */
    protected abstract void showCurrentNote();

    /** Whether a saved note is shown (the counter is only then). */
    protected abstract boolean isReading();

    /** Shows currentNote as a saved note. */
    protected abstract void read();

    /** Starts a new note. */
    protected abstract void startNew();

    /**
     * Called for both the header back button and the system back key; each subclass chooses
     * between going to an earlier state and finishing.
     */
    protected abstract void goBack();

    /** Saves the note; punctual pins a new note on the page. */
    protected abstract void save(boolean punctual);

    /**
     * The order matters: the extras are read before the views are built, and the header is built
     * before addContent so subclasses can use titleLabel. The default result is set before the id
     * check, so even an early finish returns ACTION_NONE.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            issueId = bundle.getLong(ISSUE_ID, 0);
            pageId = bundle.getLong(PAGE_ID, 0);
            articleId = bundle.getLong(ARTICLE_ID, 0);
            noteId = bundle.getInt(NOTE_ID, 0);
        }
        LinearLayout dialog = setDialogContentView();
        dialog.setPadding(dp(12), dp(12), dp(12), dp(12));
        dialog.addView(createHeader());
        // Runs before loadNotes, so a subclass may set up what getContentType returns here.
        addContent(dialog);

        // Callers read ACTION from every OK result, also when the user just leaves.
        setResult(Activity.RESULT_OK, createResult(ACTION_NONE));

        removeToast = Toast.makeText(this, getString(R.string.note_flow_remove_note), Toast.LENGTH_LONG);

        log.debug("issueId: %s, pageId: %s, articleId: %s, noteId: %s, type: %s", issueId, pageId, articleId, noteId, getContentType());
        // Without an issue id, or without both page and article ids, there is nothing to load;
        // return skips the note lookup.
        if (issueId == 0 || (pageId == 0 && articleId == 0)) {
            finish();
            return;
        }

        loadNotes();
        // Finds the requested note by id among the filtered notes. Example: noteId 7 at index 2
        // opens that note in read mode. A note of another content type is not in the list, so a
        // new note starts instead.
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
            read();
        } else {
            startNew();
        }
    }

    /**
     * Notes of the page (or of the article when there is no page) with this flow's content type,
     * newest first.
     */
    private void loadNotes() {
        // The page id wins when both ids are set; the article is used only when pageId is 0.
        IIssue issue = getIssue();
        List<INote> objectNotes = pageId != 0
                ? issue.getNotesForPageId(issueId, pageId)
                : issue.getNotesForArticleId(issueId, articleId);
        notes = new ArrayList<INote>();
        // A null list from the issue is treated as no notes.
        if (objectNotes != null) {
            for (INote note : objectNotes) {
                if (note.getNoteContentType() == getContentType()) {
                    notes.add(note);
                }
            }
        }
        // Sorted by INote's natural order, then reversed, so the list is in descending natural
        // order.
        Collections.sort(notes);
        Collections.reverse(notes);
        log.debug("notes: " + notes.size());
    }

    /**
     * The index and note are set before showCurrentNote so the subclass sees the new note; the
     * counter is refreshed last so it shows the new position.
     */
    protected void changeCurrentNote(int index) {
        currentNoteIndex = index;
        currentNote = notes.get(index);
        showCurrentNote();
        refreshCounter();
    }

    protected void refreshCounter() {
        // The counter appears only when reading and with at least two notes. Example: index 0 of 3
        // shows "1/3", with previous disabled and next enabled.
        boolean browsing = isReading() && notes.size() > 1;
        counterContainer.setVisibility(browsing ? View.VISIBLE : View.GONE);
        if (browsing) {
            counterLabel.setText((currentNoteIndex + 1) + "/" + notes.size());
            previousButton.setEnabled(currentNoteIndex > 0);
            nextButton.setEnabled(currentNoteIndex < notes.size() - 1);
        }
    }

    /**
     * Back from a new note shows the existing notes, if any.
     */
    protected void readOrFinish() {
        // With notes present, the first one in list order is opened in read mode.
        if (notes.isEmpty()) {
            finish();
        } else {
            changeCurrentNote(0);
            read();
        }
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so the system back key never finishes directly; goBack decides.
        goBack();
    }

    protected IIssue getIssue() {
        return VPApplication.getInstance().getIssueManager().getIssue();
    }

    /**
     * Saves a new note of this flow's content type, pinned on the page when punctual, and
     * finishes.
     */
    protected void saveNew(String data, boolean punctual) {
        // A pageId of 0 means the note belongs to the article.
        INote note = new NoteWrapper(issueId, pageId != 0 ? pageId : articleId,
                VPApplication.getInstance().getVPConfiguration().getAppId(),
                pageId != 0 ? NoteType.PAGE : NoteType.ARTICLE, getContentType(),
                punctual ? NoteDisplayMode.PUNCTUAL : NoteDisplayMode.FLOAT, data);
        // A pinned note starts at the page-relative point (0.5, 0.5) until the caller's drag moves
        // it.
        if (punctual) {
            note.setXY(NEW_NOTE_POSITION, NEW_NOTE_POSITION);
        }
        // The id returned by saveNote goes into the result so the caller can find the new note.
        int savedId = getIssue().saveNote(note);
        log.debug("saved note " + savedId + " punctual: " + punctual);
        VPToastUtils.showToast(getString(R.string.textoverlay_note_flow_note_added));
        // Only a pinned note asks the caller for a drag; a listed note returns ACTION_NONE, but
        // still with its NOTE_ID.
        Intent result = createResult(punctual ? ACTION_DRAG_NOTE : ACTION_NONE);
        result.putExtra(NOTE_ID, savedId);
        finishWithResult(result);
    }

    /**
     * The first tap arms the delete for 3 seconds and warns; a second tap within them deletes.
     */
    private void delete() {
        // The button tag holds the arming state: a running timer means armed, and null means idle.
        Object tag = deleteButton.getTag();
        if (tag instanceof CountDownTimer) {
            ((CountDownTimer) tag).cancel();
            deleteButton.setTag(null);
            removeToast.cancel();

            // The note is deleted before the result is built; the result then carries the deleted
            // note's id, object id and note type for the caller.
            deleteNote();
            Intent result = createResult(ACTION_DELETE);
            result.putExtra(NOTE_ID, currentNote.getId());
            result.putExtra(OBJECT_ID, currentNote.getObjectId().longValue());
            result.putExtra(NOTE_TYPE, currentNote.getNoteType());
            finishWithResult(result);
        } else {
            // A single 3000 ms interval with no ticks; onFinish clears the tag, so a second tap
            // after 3 seconds only arms again.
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

    /**
     * Kept separate so a subclass can replace how the note is removed.
     */
    protected void deleteNote() {
        getIssue().deleteNote(currentNote);
    }

    protected Intent createResult(String action) {
        Intent intent = new Intent();
        intent.putExtra(ACTION, action);
        return intent;
    }

    /**
     * Replaces the ACTION_NONE result set in onCreate.
     */
    protected void finishWithResult(Intent result) {
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /*
     * Views
     */

    private View createHeader() {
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
        titleLabel = new TextView(this);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleLabel.setTextColor(Color.BLACK);
        titleLabel.setGravity(Gravity.CENTER);
        // Weight 1 with zero width lets the title take the space between the back button and the
        // counter.
        header.addView(titleLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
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
                // The index checks repeat the enabled state of the arrows, so a tap never moves
                // past either end of the list.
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
        return header;
    }

    private TextView createHeaderButton(String text) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setTextColor(0xff1e88e5);
        button.setPadding(dp(8), dp(8), dp(8), dp(8));
        return button;
    }

    /**
     * Subclasses call this from addContent; the delete button field stays null until they do.
     */
    protected void addDeleteButton(LinearLayout parent) {
        deleteButton = createButton(parent, "Delete");
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete();
            }
        });
    }

    /**
     * Both save buttons go into the given parent; save receives true only from the pin button.
     */
    protected void addSaveButtons(LinearLayout parent) {
        saveButton = createButton(parent, "Save");
        savePunctualButton = createButton(parent, "Pin on page");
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
    }

    protected Button createButton(LinearLayout parent, String text) {
        Button button = new Button(this);
        button.setText(text);
        parent.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }
}
