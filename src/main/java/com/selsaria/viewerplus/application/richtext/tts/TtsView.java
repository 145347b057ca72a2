/*
 * Builds a reading panel in code and speaks a text through TextToSpeech one sentence (chunk) at a
 * time. setParams splits the text with a sentence BreakIterator into parallel start/end lists. It
 * then starts the engine or reuses it. Engine callbacks are posted to the UI thread. Each
 * utterance id is the chunk index, so onStart highlights that chunk and onDone moves to the next
 * one. mCurrentChunk and mSpeaking are shared by the buttons, the callbacks and the public calls.
 * buildViews must run before setParams, because setParams writes to the views.
 */
package com.selsaria.viewerplus.application.richtext.tts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Reads a text aloud with android.speech.tts.TextToSpeech and shows it, highlighting the sentence
 * being spoken. The text is spoken sentence by sentence, so it can be paused, resumed and skipped
 * back and forth.
 * <p>
 * Modes: "speakAll" reads a whole article and offers previous / next sentence; "speakSelection"
 * reads a selection. With isOneWord the text is one word, shown large and spoken as one piece.
 * <p>
 * The view fills its container with a panel at the top (text and controls); outsideArea covers
 * the rest and closeButton sits in the controls (the owner sets both listeners). The progress view given by the owner is hidden once speech
 * can start.
 */
public class TtsView extends LinearLayout {

    private static final Logger log = LoggerFactory.getLogger(TtsView.class);

    /**
     * This is the only mode value compared here. Any other mode hides the previous and next
     * buttons.
     */
    public static final String MODE_SPEAK_ALL = "speakAll";

    /**
     * ARGB with alpha 0x66 (about 40%), so the text under the highlight stays readable.
     */
    private static final int HIGHLIGHT_COLOR = 0x66ffeb3b;
    /** Height of the text area, as a share of the screen height. */
    private static final float TEXT_HEIGHT_SHARE = 0.35f;

    /** Dimmed area below the panel; tapping it is meant to close the view. */
    public View outsideArea;
    /**
     * The listener is not set in this class; the owner sets it.
     */
    public Button closeButton;

    private TextView mTextView;
    private ScrollView mScrollView;
    private Button mPlayButton;
    private Button mPreviousButton;
    private Button mNextButton;
    private View mProgressView;

    /**
     * The engine is null until initTts and again after releaseResources. mTtsReady becomes true
     * only after a successful onInit. play requires it.
     */
    private TextToSpeech mTts;
    private boolean mTtsReady;

    private String mLanguage;
    /**
     * Chunk bounds are offsets into this text. They fit the shown copy too, because the shown copy
     * is a SpannableString of the same characters.
     */
    private Spanned mText;
    private boolean mIsOneWord;
    /**
     * A one-shot play request kept while the engine starts. onReady uses it up, and stopSpeaking
     * clears it.
     */
    private boolean mPlayWhenReady;

    /** Sentence bounds in the text: chunk i spans [mChunkStarts[i], mChunkEnds[i]). */
    private final List<Integer> mChunkStarts = new ArrayList<Integer>();
    private final List<Integer> mChunkEnds = new ArrayList<Integer>();
    /**
     * The index of the chunk being spoken, or of the next one to speak. mFirstChunk is the chunk
     * holding startAt, where reset and the end of reading return.
     */
    private int mCurrentChunk;
    private int mFirstChunk;
    private boolean mSpeaking;

    /**
     * One span instance is reused, so removeSpan always drops the previous highlight before a new
     * one is set.
     */
    private final BackgroundColorSpan mHighlightSpan = new BackgroundColorSpan(HIGHLIGHT_COLOR);

    public TtsView(Context context, String language, String mode, Spanned text, Typeface typeface, int startAt, boolean play, boolean isOneWord) {
        super(context);
        buildViews();
        setParams(language, mode, text, typeface, startAt, play, isOneWord);
    }

    /**
     * Replaces the text and settings, shows the view again and, if play, starts speaking from the
     * sentence holding the character startAt.
     */
    public void setParams(String language, String mode, Spanned text, Typeface typeface, int startAt, boolean play, boolean isOneWord) {
        log.debug("setParams language: " + language + ", mode: " + mode + ", startAt: " + startAt + ", play: " + play);
        // This stops first, so the old text's utterance ends. With mSpeaking false, a late onDone
        // is also ignored by onChunkDone.
        stopSpeaking();
        // This is false on the first call. A new engine gets its language in onInit, so only a
        // change on a reused engine needs applyLanguage here.
        boolean languageChanged = mLanguage != null && !mLanguage.equals(language);
        mLanguage = language;
        mText = text;
        mIsOneWord = isOneWord;

        mTextView.setTypeface(typeface);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, isOneWord ? 32 : 18);
        mTextView.setGravity(isOneWord ? Gravity.CENTER : Gravity.START);
        // The copy is made spannable so highlightChunk can add spans without touching the caller's
        // Spanned.
        mTextView.setText(new SpannableString(text), TextView.BufferType.SPANNABLE);
        mScrollView.scrollTo(0, 0);

        splitIntoChunks();
        // Example: the text "Hi. Bye." splits into [0,4) and [4,8). startAt 5 is not below 4 but
        // is below 8, so reading starts at chunk 1.
        mFirstChunk = chunkAt(startAt);
        mCurrentChunk = mFirstChunk;

        boolean navigation = MODE_SPEAK_ALL.equals(mode) && !isOneWord;
        mPreviousButton.setVisibility(navigation ? View.VISIBLE : View.GONE);
        mNextButton.setVisibility(navigation ? View.VISIBLE : View.GONE);

        setVisibility(View.VISIBLE);
        mPlayWhenReady = play;
        // While a new engine is starting, onReady does nothing. The play request then waits for
        // onInit.
        if (mTts == null) {
            initTts();
        } else {
            if (languageChanged) {
                applyLanguage();
            }
            onReady();
        }
        refreshButtons();
    }

    /**
     * Shown by the owner while the speech engine starts; hidden here once it is ready.
     */
    public void setProgressView(View progressView) {
        mProgressView = progressView;
        // If the engine is already ready, onReady will not run for this view, so it is hidden
        // here.
        if (mTtsReady && mProgressView != null) {
            mProgressView.setVisibility(View.GONE);
        }
    }

    /** Stops speaking; play resumes from the current sentence. */
    public void stop() {
        stopSpeaking();
        refreshButtons();
    }

    /** Stops speaking and goes back to the first sentence. */
    public void resetTts() {
        stopSpeaking();
        mCurrentChunk = mFirstChunk;
        clearHighlight();
        refreshButtons();
    }

    /** Stops and shuts the speech engine down. setParams starts a new one. */
    public void releaseResources() {
        stopSpeaking();
        if (mTts != null) {
            // With mTts set to null, an onInit that arrives after this returns without marking the
            // engine ready.
            mTts.shutdown();
            mTts = null;
        }
        mTtsReady = false;
        refreshButtons();
    }

    public void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /*
     * Speech
     */

    private void initTts() {
        mTtsReady = false;
        // onInit runs when the engine has started, not during this constructor. Until then
        // mTtsReady stays false.
        mTts = new TextToSpeech(getContext().getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(final int status) {
                // Engine callbacks are posted so all reads and writes of the fields and views
                // happen on the UI thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mTts == null) {
                            return;
                        }
                        // On failure the spinner is hidden but mTtsReady stays false, so play and
                        // the buttons do nothing.
                        if (status != TextToSpeech.SUCCESS) {
                            log.error("TextToSpeech init failed: " + status);
                            hideProgress();
                            return;
                        }
                        mTtsReady = true;
                        applyLanguage();
                        onReady();
                    }
                });
            }
        });
        mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(final String utteranceId) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The id is the chunk index that speakChunk turned into a string.
                        highlightChunk(Integer.parseInt(utteranceId));
                    }
                });
            }

            @Override
            public void onDone(final String utteranceId) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        onChunkDone(Integer.parseInt(utteranceId));
                    }
                });
            }

            @Override
            public void onError(String utteranceId) {
                log.warn("TextToSpeech error on sentence " + utteranceId);
                post(new Runnable() {
                    @Override
                    public void run() {
                        // An error stops reading. mCurrentChunk is kept, so play retries the same
                        // sentence.
                        stop();
                    }
                });
            }
        });
    }

    private void applyLanguage() {
        // A null language uses the device locale. An unavailable language is only logged; speaking
        // is not blocked.
        int result = mTts.setLanguage(mLanguage != null ? new Locale(mLanguage) : Locale.getDefault());
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            log.warn("TextToSpeech language not available: " + mLanguage);
        }
    }

    private void onReady() {
        if (!mTtsReady) {
            return;
        }
        hideProgress();
        if (mPlayWhenReady) {
            // The flag is cleared before play so the request runs once.
            mPlayWhenReady = false;
            play();
        }
    }

    private void hideProgress() {
        if (mProgressView != null) {
            mProgressView.setVisibility(View.GONE);
        }
    }

    private void play() {
        // Blank text gives no chunks, so there is nothing to speak.
        if (!mTtsReady || mChunkStarts.isEmpty()) {
            return;
        }
        // An index past the last chunk is reset to the first chunk before speaking.
        if (mCurrentChunk >= mChunkStarts.size()) {
            mCurrentChunk = mFirstChunk;
        }
        mSpeaking = true;
        speakChunk(mCurrentChunk);
        refreshButtons();
    }

    /**
     * One sentence at a time, so stop keeps the place. The utterance id is the sentence index.
     */
    @SuppressWarnings("deprecation")
    private void speakChunk(int index) {
        String chunk = mText.subSequence(mChunkStarts.get(index), mChunkEnds.get(index)).toString();
        String utteranceId = String.valueOf(index);
        if (Build.VERSION.SDK_INT >= 21) {
            // QUEUE_FLUSH drops anything still queued or playing, so speaking a skipped-to
            // sentence replaces the current one. API 21 and later take a Bundle plus the id; older
            // versions take the id in the params map.
            mTts.speak(chunk, TextToSpeech.QUEUE_FLUSH, new Bundle(), utteranceId);
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
            mTts.speak(chunk, TextToSpeech.QUEUE_FLUSH, params);
        }
    }

    private void onChunkDone(int index) {
        // onDone for any index other than mCurrentChunk, or after a stop, is ignored, so an
        // interrupted utterance cannot move the position.
        if (!mSpeaking || index != mCurrentChunk) {
            return;
        }
        // Example: with 3 chunks, onDone for index 2 raises the index to 3, which equals the size,
        // so reading ends.
        mCurrentChunk++;
        if (mCurrentChunk < mChunkStarts.size()) {
            speakChunk(mCurrentChunk);
        } else {
            // Finished: the next play starts over.
            mSpeaking = false;
            mCurrentChunk = mFirstChunk;
            clearHighlight();
            refreshButtons();
        }
    }

    private void stopSpeaking() {
        mSpeaking = false;
        mPlayWhenReady = false;
        if (mTts != null) {
            mTts.stop();
        }
    }

    private void skip(int delta) {
        // The target is clamped to 0..size-1. Example: 5 chunks, current 4, delta +1 stays at 4.
        // With no chunks the result is 0, and highlightChunk then ignores it.
        int target = Math.max(0, Math.min(mChunkStarts.size() - 1, mCurrentChunk + delta));
        mCurrentChunk = target;
        if (mSpeaking) {
            speakChunk(target);
        } else {
            // When not speaking, only the highlight moves. The next play starts from the target.
            highlightChunk(target);
        }
    }

    /*
     * Text
     */

    private void splitIntoChunks() {
        mChunkStarts.clear();
        mChunkEnds.clear();
        String text = mText.toString();
        // A single word is one chunk, whatever punctuation it holds. A blank word still gives no
        // chunk.
        if (mIsOneWord) {
            addChunk(text, 0, text.length());
            return;
        }
        BreakIterator iterator = BreakIterator.getSentenceInstance(mLanguage != null ? new Locale(mLanguage) : Locale.getDefault());
        iterator.setText(text);
        int start = iterator.first();
        // Each pair of neighbouring boundaries is one chunk. Example: boundaries 0, 4, 8 give
        // [0,4) and [4,8).
        for (int end = iterator.next(); end != BreakIterator.DONE; start = end, end = iterator.next()) {
            addChunk(text, start, end);
        }
    }

    /** Adds [start, end) unless it is blank. */
    private void addChunk(String text, int start, int end) {
        // Blank ranges are left out, so nothing empty is sent to the engine. Kept ranges can still
        // include whitespace at their ends.
        if (text.substring(start, end).trim().length() > 0) {
            mChunkStarts.add(start);
            mChunkEnds.add(end);
        }
    }

    /**
     * Returns the first chunk whose end is past offset. An offset past every chunk, or an empty
     * list, gives 0.
     */
    private int chunkAt(int offset) {
        for (int i = 0; i < mChunkStarts.size(); i++) {
            if (offset < mChunkEnds.get(i)) {
                return i;
            }
        }
        return 0;
    }

    private void highlightChunk(int index) {
        if (index < 0 || index >= mChunkStarts.size()) {
            return;
        }
        CharSequence shown = mTextView.getText();
        if (!(shown instanceof Spannable)) {
            return;
        }
        Spannable spannable = (Spannable) shown;
        spannable.removeSpan(mHighlightSpan);
        spannable.setSpan(mHighlightSpan, mChunkStarts.get(index), mChunkEnds.get(index), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Before the first layout pass there is no Layout, so the highlight is set but the view
        // does not scroll.
        if (mTextView.getLayout() != null) {
            int line = mTextView.getLayout().getLineForOffset(mChunkStarts.get(index));
            mScrollView.smoothScrollTo(0, mTextView.getLayout().getLineTop(line));
        }
    }

    private void clearHighlight() {
        CharSequence shown = mTextView.getText();
        if (shown instanceof Spannable) {
            ((Spannable) shown).removeSpan(mHighlightSpan);
        }
    }

    /*
     * Views
     */

    private void buildViews() {
        setOrientation(VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        // Touches on the panel must not fall through to the article.
        panel.setClickable(true);
        addView(panel, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mScrollView = new ScrollView(getContext());
        mTextView = new TextView(getContext());
        mTextView.setTextColor(Color.BLACK);
        int pad = dp(16);
        mTextView.setPadding(pad, pad, pad, pad);
        mScrollView.addView(mTextView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Computed once when built. Example: a 2000 px high screen gives a 700 px text area.
        int textHeight = (int) (getResources().getDisplayMetrics().heightPixels * TEXT_HEIGHT_SHARE);
        panel.addView(mScrollView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, textHeight));

        LinearLayout controls = new LinearLayout(getContext());
        controls.setOrientation(HORIZONTAL);
        controls.setGravity(Gravity.CENTER);
        mPreviousButton = createButton(controls, "\u25c0\u25c0");
        mPlayButton = createButton(controls, "\u25b6");
        mNextButton = createButton(controls, "\u25b6\u25b6");
        closeButton = createButton(controls, "\u2715");
        panel.addView(controls, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        outsideArea = new View(getContext());
        outsideArea.setBackgroundColor(0x44000000);
        // Height 0 with weight 1 makes this area take all the height left below the panel.
        addView(outsideArea, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        mPlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The play button toggles between stop, which keeps the position, and play.
                if (mSpeaking) {
                    stop();
                } else {
                    play();
                }
            }
        });
        mPreviousButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                skip(-1);
            }
        });
        mNextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                skip(1);
            }
        });
    }

    private void refreshButtons() {
        // Pause sign while speaking, play sign otherwise.
        mPlayButton.setText(mSpeaking ? "\u275a\u275a" : "\u25b6");
    }

    private Button createButton(LinearLayout parent, String text) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // Width 0 with weight 1 gives each button an equal share of the row.
        parent.addView(button, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
