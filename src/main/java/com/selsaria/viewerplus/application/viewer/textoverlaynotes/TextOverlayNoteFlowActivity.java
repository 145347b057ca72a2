/*
 * Shows one text-overlay note of a page or article in a dialog, for reading, editing, deleting, or
 * writing a new one. onCreate wires the buttons, reads the issue, page, article and note ids from
 * the launching intent, and loads the matching notes; showRequestedNote then opens the requested
 * note in READ mode or a blank one in WRITE mode. The Status field holds the current mode:
 * changeStatus switches the visible buttons and the dialog animation, and the back button and the
 * saved toast read it. Each save or delete writes through the current issue, puts a result intent
 * with an ACTION_* value and the note id, and finishes.
 */
package com.selsaria.viewerplus.application.viewer.textoverlaynotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.viewer.textoverlaynotes.pojo.TextOverlayData;
import com.selsaria.viewerplus.core.VPActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.NoteWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteDisplayMode;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.graphic.ImageTextButton;
import com.selsaria.viewerplus.graphic.UnderlinedEditText;
import com.selsaria.viewerplus.graphic.VPDialogView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TextOverlayNoteFlowActivity extends VPActivity{
    /**
     * Keys and values for intent extras, both those read from the launching intent in onCreate and
     * those put into the result intent on save or delete.
     */
    public static final String OBJECT_ID = "object_id";
    public static final String ACTION = "action";

    public static final String ACTION_NONE = "none";
    public static final String ACTION_DRAG_TEXT_OVERLAY_NOTE = "drag_note";
    public static final String ACTION_EDIT = "edit_note";
    public static final String ACTION_DELETE = "delete_note";
    public static final String ISSUE_ID = "issue_id";
    public static final String PAGE_ID = "page_id";
    public static final String ARTICLE_ID = "article_id";
    public static final String TEXT_OVERLAY_NOTE_CONTENT_TYPE = "note_content_type";

    public static final String TEXT_OVERLAY_NOTE_DISPLAY_MODE = "display_mode";
    public static final String TEXT_OVERLAY_NOTE_TYPE = "note_type";

    public static final String TEXT_OVERLAY_NOTE_WIDTH = "note_width";
    public static final String TEXT_OVERLAY_NOTE_HEIGHT = "note_height";

    public static final String TEXT_OVERLAY_NOTE_ID = "extraNoteId";

    public static final int TEXT_OVERLAY_NOTE_REQUEST_CODE=1005;


    /**
     * Default width and height put into a new note's TextOverlayData when the launching intent has
     * no TEXT_OVERLAY_NOTE_WIDTH or TEXT_OVERLAY_NOTE_HEIGHT extra.
     */
    public static final float TEXT_OVERLAY_DEFAULT_SIZE = .1f;
    /**
     * Style given to notes created here, as an ARGB int: white with alpha 0xb3, so partly
     * transparent; edits keep the style already stored in the note.
     */
    private int mBackgroundColor = 0xb3ffffff;
    private int mFontColor = Color.BLACK;
    private float mFontSize = 14;




    private enum Status{
        READ, WRITE, EDIT, NONE
    }
    private static final int ANIMATION_DURATION = 600;

    private static final Logger log = LoggerFactory.getLogger(TextOverlayNoteFlowActivity.class, LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);

    /**
     * changeStatus compares the new mode with this value before overwriting it, so it starts as
     * WRITE.
     */
    Status status=Status.WRITE;

    VPDialogView notesDetailsDialog;
    ImageTextButton backButton;
    ImageTextButton deleteButton;
    ImageTextButton editButton;
    ImageTextButton saveButton;
    ImageTextButton savePunctualButton;

    /**
     * Built once so the delete handler can cancel the same toast it showed.
     */
    private Toast removeToast;

    View contentView;
    UnderlinedEditText editText;

    int currentNoteIndex;
    /**
     * Stays null while a new note is written; the save handlers create the NoteWrapper on demand.
     */
    INote currentNote;
    LinearLayout containerCounter;

    Long issueId;
    Long pageId;
    Long articleId;
    /**
     * pageNotes and punctualNotes hold what the issue returns for the page; notes is the filtered
     * and ordered list that changeCurrentNote indexes into.
     */
    List<INote> pageNotes;
    List<INote> punctualNotes;

    List<INote> notes;

    /**
     * Id of the note to open, from the launching intent; 0 or no extra means write a new note.
     */
    private int textOverlayNoteId;

    NoteContentType contentType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android rejects window features requested after
        // the content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_text_overlay_notes_flow);

        removeToast = VPToastUtils.getToastWithDuration(getString(R.string.note_flow_remove_note), Toast.LENGTH_LONG);
        containerCounter = (LinearLayout) findViewById(R.id.note_flow_counter);
        containerCounter.setVisibility(View.GONE);


        backButton = (ImageTextButton) findViewById(R.id.back_container);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                log.debug("Status: " + status);
                // EDIT backs out to READ without saving, and READ leaves the activity. In WRITE,
                // back leaves only when the loaded list is empty. NONE does nothing.
                switch (status){
                    case EDIT:
                        changeStatus(Status.READ);
                        break;
                    case WRITE:
                        if (notes.size()==0)
                            finish();
                        break;
                    case READ:
                        finish();
                        break;
                }
            }
        });

        contentView = (View) findViewById(R.id.textoverlay_activity_note_main_view);
        // A tap outside the dialog closes the activity without saving or setting a result.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        notesDetailsDialog = (VPDialogView) findViewById(R.id.textoverlay_note_view_edit_write);
        notesDetailsDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Hack to avoid finish activity
            }
        });

        editText = (UnderlinedEditText) findViewById(R.id.textoverlay_note_edit_text);

        editButton = (ImageTextButton) findViewById(R.id.note_edit_button);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeStatus(Status.EDIT);
            }
        });
        editButton.setVisibility(View.GONE);


        deleteButton = (ImageTextButton) findViewById(R.id.note_delete_button);
        deleteButton.setVisibility(View.GONE);
        // Delete needs two taps. The first stores a 3-second timer in the button's tag and shows
        // the remove toast. A second tap while the tag still holds that timer deletes the note.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object o = deleteButton.getTag();
                CountDownTimer pendingDeleteTimer=null;
                if ((o != null) && (o instanceof CountDownTimer)) {
                    pendingDeleteTimer = (CountDownTimer) o;
                }
                if (pendingDeleteTimer != null) {
                    pendingDeleteTimer.cancel();
                    deleteButton.setTag(null);
                    removeToast.cancel();
                    // The result carries the note id, object id and note type, so the caller can
                    // find and remove the matching view.
                    VPApplication.getInstance().getIssueManager().getIssue().deleteNote(currentNote);
                    Intent i= new Intent();
                    i.putExtra(TextOverlayNoteFlowActivity.ACTION, TextOverlayNoteFlowActivity.ACTION_DELETE);
                    i.putExtra(TextOverlayNoteFlowActivity.TEXT_OVERLAY_NOTE_ID, currentNote.getId());
                    i.putExtra(TextOverlayNoteFlowActivity.OBJECT_ID, currentNote.getObjectId());
                    i.putExtra(TextOverlayNoteFlowActivity.TEXT_OVERLAY_NOTE_TYPE, currentNote.getNoteType());
                    setResult(Activity.RESULT_OK, i);
                    TextOverlayNoteFlowActivity.this.finish();

                } else {
                    // 3000 ms total with a 3000 ms interval, so only onFinish matters: it ends the
                    // confirm window.
                    final CountDownTimer countDownTimer = new CountDownTimer(3000, 3000) {


                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            // Clearing the tag means the next tap starts a new confirm window
                            // instead of deleting.
                            deleteButton.setTag(null);
                        }
                    };
                    v.setTag(countDownTimer);
                    countDownTimer.start();
                    removeToast.show();
                }
            }
        });

        saveButton = (ImageTextButton) findViewById(R.id.note_save_button);
        // Initial save handler, used in WRITE mode; entering EDIT replaces it with one that keeps
        // the stored style.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTextOverlayNoteSavedToast();
                float noteWidth = getIntent().getFloatExtra(TextOverlayNoteFlowActivity.TEXT_OVERLAY_NOTE_WIDTH, TextOverlayNoteFlowActivity.TEXT_OVERLAY_DEFAULT_SIZE);
                float noteHeight = getIntent().getFloatExtra(TextOverlayNoteFlowActivity.TEXT_OVERLAY_NOTE_HEIGHT, TextOverlayNoteFlowActivity.TEXT_OVERLAY_DEFAULT_SIZE);
                final TextOverlayData data = new TextOverlayData(editText.getText().toString(), noteWidth, noteHeight, mBackgroundColor, mFontColor, mFontSize);
                if (currentNote == null) {
                    // The object id is the page id when one was given, or else the article id. For
                    // example, pageId 0 and articleId 42 give object 42 with type ARTICLE.
                    currentNote = new NoteWrapper(issueId, pageId == 0 ? articleId : pageId, VPApplication.getInstance().getVPConfiguration().getAppId(), pageId == 0 ? NoteType.ARTICLE : NoteType.PAGE, contentType, NoteDisplayMode.TEXTOVERLAY, "");
                }
                currentNote.setData(data.toJsonString());
                // New notes are placed at the page centre; the caller gets
                // ACTION_DRAG_TEXT_OVERLAY_NOTE and the new id so it can let the user move the
                // note.
                currentNote.setXY(0.5f, 0.5f);
                int noteId = VPApplication.getInstance().getIssueManager().getIssue().saveNote(currentNote);

                Intent i= new Intent();
                i.putExtra(TextOverlayNoteFlowActivity.ACTION, TextOverlayNoteFlowActivity.ACTION_DRAG_TEXT_OVERLAY_NOTE);
                i.putExtra(TextOverlayNoteFlowActivity.TEXT_OVERLAY_NOTE_ID, noteId);
                setResult(Activity.RESULT_OK, i);
                TextOverlayNoteFlowActivity.this.finish();

                // Hides the soft keyboard, which the focused edit text may have opened.
                final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        });


        savePunctualButton = (ImageTextButton) findViewById(R.id.note_savepunctual_button);
        savePunctualButton.setVisibility(View.GONE);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            issueId = bundle.getLong(ISSUE_ID, 0);
            pageId = bundle.getLong(PAGE_ID, 0);
            articleId = bundle.getLong(ARTICLE_ID, 0);
            textOverlayNoteId=bundle.getInt(TEXT_OVERLAY_NOTE_ID, 0);
            contentType = (NoteContentType) bundle.getSerializable(TEXT_OVERLAY_NOTE_CONTENT_TYPE);
        }
        // A page id takes priority over an article id; with an issue but neither id there is
        // nothing to show, so the activity closes.
        if (issueId != 0) {
            if (pageId !=0) {
                initPageNotes();
            }else if (articleId !=0){
                initArticleNotes();
            }else{
                finish();
            }
        }
    }



    /**
     * Makes the note at index current and puts its parsed text in the editor, with the caret at
     * the end. Index must be valid for notes.
     */
    void changeCurrentNote(int index){
        currentNote = notes.get(index);
        currentNoteIndex =index;
        final TextOverlayData data = TextOverlayData.parseData(currentNote.getData());
        setCurrentNoteText(data.text);
    }





    private void setCurrentNoteText(String text){
        editText.setText(text);
        editText.setSelection(editText.getText().length());
    }



    /**
     * The switch runs before status is updated, so each case can tell where it came from. The
     * dialog slides in only when it is not already up from READ.
     */
    private void changeStatus(Status newStatus){
        switch(newStatus){
            case EDIT:
                log.debug("EDIT");

                if (!status.equals(Status.READ)){
                    showViewFromBottom(notesDetailsDialog);
                }

                editButton.setVisibility(View.GONE);
                editText.requestFocus();
                editText.setEnabled(true);

                saveButton.setVisibility(View.VISIBLE);
                // Replaces the save listener. An existing note keeps its stored width, height and
                // colours and only its text changes. A null current note gets the defaults, as in
                // the WRITE save.
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTextOverlayNoteSavedToast();
                        TextOverlayData data;
                        if (currentNote == null) {
                            float noteWidth = getIntent().getFloatExtra(TextOverlayNoteFlowActivity.TEXT_OVERLAY_NOTE_WIDTH, TextOverlayNoteFlowActivity.TEXT_OVERLAY_DEFAULT_SIZE);
                            float noteHeight = getIntent().getFloatExtra(TextOverlayNoteFlowActivity.TEXT_OVERLAY_NOTE_HEIGHT, TextOverlayNoteFlowActivity.TEXT_OVERLAY_DEFAULT_SIZE);
                            data = new TextOverlayData(editText.getText().toString(), noteWidth, noteHeight, mBackgroundColor, mFontColor, mFontSize);
                            currentNote = new NoteWrapper(issueId, pageId == 0 ? articleId : pageId, VPApplication.getInstance().getVPConfiguration().getAppId(), pageId == 0 ? NoteType.ARTICLE : NoteType.PAGE, contentType, NoteDisplayMode.TEXTOVERLAY, "");
                        } else {
                            data = TextOverlayData.parseData(currentNote.getData());
                            data.text = editText.getText().toString();

                        }
                        currentNote.setData(data.toJsonString());

                        VPApplication.getInstance().getIssueManager().getIssue().saveNote(currentNote);
                        int textOverlayNoteId = VPApplication.getInstance().getIssueManager().getIssue().saveNote(currentNote);
                        // The result reports ACTION_EDIT and the id returned by the last saveNote
                        // call.
                        Intent i = new Intent();
                        i.putExtra(TextOverlayNoteFlowActivity.ACTION, TextOverlayNoteFlowActivity.ACTION_EDIT);
                        i.putExtra(TextOverlayNoteFlowActivity.TEXT_OVERLAY_NOTE_ID, textOverlayNoteId);
                        setResult(Activity.RESULT_OK, i);
                        TextOverlayNoteFlowActivity.this.finish();
                    }
                });
                savePunctualButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                break;
            case WRITE:
                log.debug("WRITE");



                if (!status.equals(Status.READ)){
                    showViewFromBottom(notesDetailsDialog);


                }

                // Unlike EDIT, this case does not hide the edit button.
                editText.setVisibility(View.VISIBLE);
                editText.requestFocus();
                editText.setEnabled(true);


                saveButton.setVisibility(View.VISIBLE);
                savePunctualButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);

                break;
            case READ:
                log.debug("READ");
                // READ always animates the dialog in, and it disables the edit text so it only
                // shows the note.
                showViewFromBottom(notesDetailsDialog);

                editButton.setVisibility(View.VISIBLE);
                editText.setEnabled(false);

                saveButton.setVisibility(View.GONE);
                savePunctualButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);



                break;

        }
        // Set last, so a save toast shown later reads the mode the user is actually in.
        status=newStatus;
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Keeps only the page's notes whose content type is TEXTOVERLAY, when that is the requested
     * type; any other requested type leaves the list empty. punctualNotes is fetched here only for
     * the log.
     */
    private void initPageNotes(){
        notes = new ArrayList<INote>();
        pageNotes = VPApplication.getInstance().getIssueManager().getIssue().getNotesForPageId(issueId, pageId);
        log.debug("Notes: " + pageNotes.size());
        punctualNotes = VPApplication.getInstance().getIssueManager().getIssue().getPunctualNotes(issueId, pageId);
        log.debug("PunctualNotes: " + punctualNotes.size());
        switch (contentType){

            case TEXTOVERLAY:
                for (INote note : pageNotes){
                    if (note.getNoteContentType().equals(NoteContentType.TEXTOVERLAY)){
                        notes.add(note);
                    }
                }
                break;
        }

        // Sorting by INote's own ordering and then reversing puts the list in descending order.
        Collections.sort(notes);
        Collections.reverse(notes);
        log.debug("All notes: " + notes.size());

        showRequestedNote();
    }




    /**
     * Article notes are used unfiltered and unsorted; a null list becomes empty, so later lookups
     * find nothing instead of failing.
     */
    private void initArticleNotes(){
        notes = VPApplication.getInstance().getIssueManager().getIssue().getNotesForArticleId(issueId, articleId);
        if (notes == null){
            notes = new ArrayList<INote>();
        }
        showRequestedNote();
    }

    /**
     * With a requested id, the matching note opens in READ mode. If no note matches, changeStatus
     * is not called and the buttons keep their onCreate state. Without an id, WRITE mode opens for
     * a new note.
     */
    private void showRequestedNote(){
        if (textOverlayNoteId > 0){
            for ( INote n : notes ){
                if (n.getId() == textOverlayNoteId){
                    int pos = notes.indexOf(n);
                    changeCurrentNote(pos);
                    changeStatus(Status.READ);
                    break;
                }
            }
        }
        else {
            changeStatus(Status.WRITE);
        }
    }


    private void showViewFromBottom(final View v){
        showViewFromBottom(v, null);
    }

    private void showViewFromBottom(final View v, Animation.AnimationListener animationListener){

        // Starts the view one full content height below its place and slides it up to zero offset
        // over ANIMATION_DURATION ms. It does not stay moved afterwards.
        final TranslateAnimation animation = new TranslateAnimation(0, 0, contentView.getHeight(), 0);
        animation.setDuration(ANIMATION_DURATION);
        animation.setFillAfter(false);
        if (animationListener==null) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Makes the view visible only once the slide starts; posting it runs the
                    // change on the view's UI thread after the current frame.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            v.setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }else{
            animation.setAnimationListener(animationListener);
        }
        v.startAnimation(animation);
    }

    /**
     * Picks the message from the mode at save time: EDIT means edited, WRITE means added. Other
     * modes show nothing.
     */
    private void showTextOverlayNoteSavedToast(){
        switch(status){
            case EDIT:
                VPToastUtils.showToast(getString(R.string.textoverlay_note_flow_note_edited));
                break;
            case WRITE:
                VPToastUtils.showToast(getString(R.string.textoverlay_note_flow_note_added));
                break;
        }
    }

}
