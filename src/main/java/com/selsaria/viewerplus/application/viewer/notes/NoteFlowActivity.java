/*
 * Handles the text and link notes as a three-state editor: WRITE for a new note, READ for a saved
 * one and EDIT for changing it. changeStatus is the single place that switches state, sets which
 * buttons show, handles the keyboard and refreshes the base class counter. The superclass builds
 * the body through addContent during its onCreate, and that is also where the content type comes
 * from the intent. It later calls read or startNew, and goBack and save depend on the current
 * state. Edits return ACTION_EDIT here, while new notes and deletes use the base class paths.
 */
package com.selsaria.viewerplus.application.viewer.notes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.utils.VPToastUtils;

/**
 * Dialog-like flow to write, read, edit and delete the text or hyperlink notes (TEXT or HYPERLINK
 * in note_content_type) of a page or an article. The notes of that kind can be browsed with the
 * counter arrows.
 * <p>
 * A new note is saved either as a FLOAT note (listed only) or, for pages, as a PUNCTUAL note pinned
 * on the page. The results are those of AbstractNoteFlowActivity.
 */
public class NoteFlowActivity extends AbstractNoteFlowActivity {

    /**
     * READ shows a saved note; WRITE starts a new one; EDIT changes the saved note on screen.
     */
    private enum Status {
        READ, WRITE, EDIT
    }

    /**
     * Starts as WRITE so isReading is false if the base class refreshes the counter before any
     * state is chosen.
     */
    private Status status = Status.WRITE;

    /**
     * Set in addContent, which the base onCreate calls before loadNotes reads getContentType.
     */
    private NoteContentType contentType;

    private EditText editText;
    private Button openLinkButton;
    private Button editButton;

    @Override
    protected NoteContentType getContentType() {
        return contentType;
    }

    @Override
    protected void showCurrentNote() {
        editText.setText(currentNote.getData());
        // Puts the cursor at the end of the loaded text.
        editText.setSelection(editText.getText().length());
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
        changeStatus(Status.WRITE);
    }

    private void changeStatus(Status newStatus) {
        status = newStatus;
        boolean isLink = contentType == NoteContentType.HYPERLINK;
        switch (newStatus) {
            case WRITE:
                // Clearing currentNote makes save take the new-note path.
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
        // Run after the status change so the counter uses the new isReading value.
        refreshCounter();
    }

    /**
     * Back from EDIT returns to READ; back from WRITE shows the existing notes, if any.
     */
    @Override
    protected void goBack() {
        switch (status) {
            case EDIT:
                // Reloads the saved text of the same note, discarding unsaved edits, before going
                // back to read mode.
                changeCurrentNote(currentNoteIndex);
                changeStatus(Status.READ);
                break;
            case WRITE:
                readOrFinish();
                break;
            case READ:
                finish();
                break;
        }
    }

    @Override
    protected void save(boolean punctual) {
        String text = editText.getText().toString().trim();
        // Empty or whitespace-only text saves nothing and the flow stays open.
        if (text.length() == 0) {
            return;
        }
        // Only EDIT with a note on screen updates in place; WRITE always creates a new note,
        // pinned or not according to the tapped button.
        if (status == Status.EDIT && currentNote != null) {
            currentNote.setData(text);
            int savedId = getIssue().saveNote(currentNote);
            VPToastUtils.showToast(getString(R.string.textoverlay_note_flow_note_edited));
            Intent result = createResult(ACTION_EDIT);
            result.putExtra(NOTE_ID, savedId);
            finishWithResult(result);
            return;
        }
        // The trimmed text becomes the data of the new note.
        saveNew(text, punctual);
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
            // Only logged; the user sees no message when nothing can open the link.
            log.warn("No activity can open " + url);
        }
    }

    @Override
    protected void finishWithResult(Intent result) {
        // The keyboard is hidden while the edit field still has its window, before the activity
        // finishes.
        hideKeyboard();
        super.finishWithResult(result);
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
        // Uses the field's window token, so the keyboard of this window is closed.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /*
     * Views
     */

    @Override
    protected void addContent(LinearLayout dialog) {
        // A missing or null extra falls back to TEXT; the content type is read here because this
        // runs inside the base onCreate, before the notes are loaded.
        contentType = (NoteContentType) getIntent().getSerializableExtra(NOTE_CONTENT_TYPE);
        if (contentType == null) {
            contentType = NoteContentType.TEXT;
        }
        boolean isLink = contentType == NoteContentType.HYPERLINK;
        titleLabel.setText(isLink ? "Link" : "Note");

        editText = new EditText(this);
        editText.setTextColor(Color.BLACK);
        // Links get a single-line URI keyboard; text notes get a multi-line box of at least five
        // lines, filled from the top.
        if (isLink) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            editText.setHint("http://");
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            editText.setMinLines(5);
            editText.setGravity(Gravity.TOP | Gravity.START);
        }
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        editParams.setMargins(0, dp(8), 0, dp(8));
        dialog.addView(editText, editParams);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        // Buttons are added in display order: open link, delete, edit, save, pin. The helpers set
        // the base class fields deleteButton, saveButton and savePunctualButton.
        openLinkButton = createButton(buttons, "Open link");
        addDeleteButton(buttons);
        editButton = createButton(buttons, "Edit");
        addSaveButtons(buttons);
        dialog.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        openLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink();
            }
        });
        // Edit keeps the note and its text on screen and only unlocks the field.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeStatus(Status.EDIT);
            }
        });
    }
}
