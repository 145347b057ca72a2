package com.selsaria.viewerplus.application.viewer.notes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPActivity;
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
 * Dialog-like flow to write, read, edit and delete the text or hyperlink notes (TEXT or HYPERLINK
 * in note_content_type) of a page or an article. The notes of that kind can be browsed with the
 * counter arrows.
 * <p>
 * A new note is saved either as a FLOAT note (listed only) or, for pages, as a PUNCTUAL note pinned
 * on the page. Every result is RESULT_OK with an ACTION extra, because callers read it
 * unconditionally: ACTION_DRAG_NOTE + NOTE_ID for a new pinned note (the caller places it with a
 * drag), ACTION_DELETE + NOTE_ID + OBJECT_ID, ACTION_EDIT + NOTE_ID, otherwise ACTION_NONE.
 */
public class NoteFlowActivity extends VPActivity {

    private static final Logger log = LoggerFactory.getLogger(NoteFlowActivity.class);

    public static final String ACTION = "action";
    public static final String ACTION_NONE = "none";
    public static final String ACTION_DRAG_NOTE = "drag_note";
    public static final String ACTION_EDIT = "edit_note";
    public static final String ACTION_DELETE = "delete_note";

    public static final String ISSUE_ID = "issue_id";
    public static final String PAGE_ID = "page_id";
    public static final String ARTICLE_ID = "article_id";
    public static final String NOTE_ID = "extraNoteId";
    public static final String NOTE_CONTENT_TYPE = "note_content_type";
    public static final String OBJECT_ID = "object_id";
    public static final String NOTE_TYPE = "note_type";

    /** Page-relative top-left corner of a newly pinned note, before the user drags it. */
    private static final float NEW_NOTE_POSITION = 0.5f;

    private enum Status {
        READ, WRITE, EDIT
    }

    private Status status = Status.WRITE;

    private Long issueId = 0L;
    private Long pageId = 0L;
    private Long articleId = 0L;
    private int noteId;
    private NoteContentType contentType;

    private List<INote> notes = new ArrayList<INote>();
    private INote currentNote;
    private int currentNoteIndex;

    private TextView titleLabel;
    private LinearLayout counterContainer;
    private TextView counterLabel;
    private TextView previousButton;
    private TextView nextButton;
    private EditText editText;
    private Button openLinkButton;
    private Button editButton;
    private Button deleteButton;
    private Button saveButton;
    private Button savePunctualButton;

    private Toast removeToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(createContentView());

        // Callers read ACTION from every OK result, also when the user just leaves.
        setResult(Activity.RESULT_OK, createResult(ACTION_NONE));

        removeToast = Toast.makeText(this, getString(R.string.note_flow_remove_note), Toast.LENGTH_LONG);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            issueId = bundle.getLong(ISSUE_ID, 0);
            pageId = bundle.getLong(PAGE_ID, 0);
            articleId = bundle.getLong(ARTICLE_ID, 0);
            noteId = bundle.getInt(NOTE_ID, 0);
            contentType = (NoteContentType) bundle.getSerializable(NOTE_CONTENT_TYPE);
        }
        if (contentType == null) {
            contentType = NoteContentType.TEXT;
        }
        log.debug("issueId: %s, pageId: %s, articleId: %s, noteId: %s, type: %s", issueId, pageId, articleId, noteId, contentType);

        if (issueId == 0 || (pageId == 0 && articleId == 0)) {
            finish();
            return;
        }

        boolean isLink = contentType == NoteContentType.HYPERLINK;
        titleLabel.setText(isLink ? "Link" : "Note");
        if (isLink) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            editText.setHint("http://");
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            editText.setMinLines(5);
            editText.setGravity(Gravity.TOP | Gravity.START);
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
            changeStatus(Status.WRITE);
        }
    }

    /**
     * Notes of the page (or of the article when there is no page) with this flow's content type,
     * newest first.
     */
    private void loadNotes() {
        IIssue issue = VPApplication.getInstance().getIssueManager().getIssue();
        List<INote> objectNotes = pageId != 0
                ? issue.getNotesForPageId(issueId, pageId)
                : issue.getNotesForArticleId(issueId, articleId);
        notes = new ArrayList<INote>();
        if (objectNotes != null) {
            for (INote note : objectNotes) {
                if (note.getNoteContentType() == contentType) {
                    notes.add(note);
                }
            }
        }
        Collections.sort(notes);
        Collections.reverse(notes);
        log.debug("notes: " + notes.size());
    }

    private void changeCurrentNote(int index) {
        currentNoteIndex = index;
        currentNote = notes.get(index);
        editText.setText(currentNote.getData());
        editText.setSelection(editText.getText().length());
        refreshCounter();
    }

    private void changeStatus(Status newStatus) {
        status = newStatus;
        boolean isLink = contentType == NoteContentType.HYPERLINK;
        switch (newStatus) {
            case WRITE:
                currentNote = null;
                editText.setText("");
                editText.setEnabled(true);
                editText.requestFocus();
                showKeyboard();
                saveButton.setVisibility(View.VISIBLE);
                // Only a page has a place to pin a note on.
                savePunctualButton.setVisibility(pageId != 0 ? View.VISIBLE : View.GONE);
                editButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                openLinkButton.setVisibility(View.GONE);
                break;
            case READ:
                hideKeyboard();
                editText.setEnabled(false);
                saveButton.setVisibility(View.GONE);
                savePunctualButton.setVisibility(View.GONE);
                editButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                openLinkButton.setVisibility(isLink ? View.VISIBLE : View.GONE);
                break;
            case EDIT:
                editText.setEnabled(true);
                editText.requestFocus();
                editText.setSelection(editText.getText().length());
                showKeyboard();
                saveButton.setVisibility(View.VISIBLE);
                savePunctualButton.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                openLinkButton.setVisibility(View.GONE);
                break;
        }
        refreshCounter();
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

    /**
     * Back from EDIT returns to READ; back from WRITE shows the existing notes, if any.
     */
    private void goBack() {
        switch (status) {
            case EDIT:
                changeCurrentNote(currentNoteIndex);
                changeStatus(Status.READ);
                break;
            case WRITE:
                if (notes.isEmpty()) {
                    finish();
                } else {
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

    private void save(boolean punctual) {
        String text = editText.getText().toString().trim();
        if (text.length() == 0) {
            return;
        }
        IIssue issue = VPApplication.getInstance().getIssueManager().getIssue();
        if (status == Status.EDIT && currentNote != null) {
            currentNote.setData(text);
            int savedId = issue.saveNote(currentNote);
            VPToastUtils.showToast(getString(R.string.textoverlay_note_flow_note_edited));
            Intent result = createResult(ACTION_EDIT);
            result.putExtra(NOTE_ID, savedId);
            finishWithResult(result);
            return;
        }

        // A pageId of 0 means the note belongs to the article.
        INote note = new NoteWrapper(issueId, pageId != 0 ? pageId : articleId,
                VPApplication.getInstance().getVPConfiguration().getAppId(),
                pageId != 0 ? NoteType.PAGE : NoteType.ARTICLE, contentType,
                punctual ? NoteDisplayMode.PUNCTUAL : NoteDisplayMode.FLOAT, text);
        if (punctual) {
            note.setXY(NEW_NOTE_POSITION, NEW_NOTE_POSITION);
        }
        int savedId = issue.saveNote(note);
        log.debug("saved note " + savedId + " punctual: " + punctual);
        VPToastUtils.showToast(getString(R.string.textoverlay_note_flow_note_added));
        Intent result = createResult(punctual ? ACTION_DRAG_NOTE : ACTION_NONE);
        result.putExtra(NOTE_ID, savedId);
        finishWithResult(result);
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

            VPApplication.getInstance().getIssueManager().getIssue().deleteNote(currentNote);
            Intent result = createResult(ACTION_DELETE);
            result.putExtra(NOTE_ID, currentNote.getId());
            result.putExtra(OBJECT_ID, currentNote.getObjectId().longValue());
            result.putExtra(NOTE_TYPE, currentNote.getNoteType());
            finishWithResult(result);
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

    private void openLink() {
        String url = editText.getText().toString().trim();
        if (url.length() == 0) {
            return;
        }
        if (Uri.parse(url).getScheme() == null) {
            url = "http://" + url;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (android.content.ActivityNotFoundException e) {
            log.warn("No activity can open " + url);
        }
    }

    private Intent createResult(String action) {
        Intent intent = new Intent();
        intent.putExtra(ACTION, action);
        return intent;
    }

    private void finishWithResult(Intent result) {
        hideKeyboard();
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * The soft input mode covers the window's first focus; showSoftInput covers later changes.
     */
    private void showKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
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
        // Consumes its own clicks so they do not close the flow.
        dialog.setClickable(true);
        int width = Math.min(getResources().getDisplayMetrics().widthPixels - dp(32), dp(480));
        root.addView(dialog, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Header: back, title, counter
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

        editText = new EditText(this);
        editText.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        editParams.setMargins(0, dp(8), 0, dp(8));
        dialog.addView(editText, editParams);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        openLinkButton = createButton(buttons, "Open link");
        deleteButton = createButton(buttons, "Delete");
        editButton = createButton(buttons, "Edit");
        saveButton = createButton(buttons, "Save");
        savePunctualButton = createButton(buttons, "Pin on page");
        dialog.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        openLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete();
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeStatus(Status.EDIT);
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
