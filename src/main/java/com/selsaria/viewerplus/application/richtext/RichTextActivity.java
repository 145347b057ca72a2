/*
 * Shows the text of an issue's articles as swipeable pages in a ViewPager, with a slider strip to
 * jump between them, and offers reading settings, text-to-speech, highlighting, notes, bookmarks
 * and sharing for the article on screen. onCreate reads the issue, page and article ids from the
 * launching Intent and loads the articles. It keeps those whose stored file is non-empty and hands
 * that one list to both the pager adapter and the slider adapter, so their positions match. The
 * field currentArticle is the shared state: it is set at startup, replaced on every page change,
 * and read by the tracking calls in onResume and onPause and by the action handlers. On finish the
 * activity returns the position of the shown article's first page to its caller.
 */
package com.selsaria.viewerplus.application.richtext;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.richtext.settings.RichTextSettingsPopup;
import com.selsaria.viewerplus.application.richtext.slider.RichTextSlider;
import com.selsaria.viewerplus.application.richtext.slider.RichtextSliderAdapter;
import com.selsaria.viewerplus.application.richtext.tts.TtsView;
import com.selsaria.viewerplus.application.viewer.notes.NoteFlowActivity;
import com.selsaria.viewerplus.application.viewer.vocalnotes.VocalNoteFlowActivity;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPLifeCycleActivity;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogManager;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.BookmarkWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.BookmarkType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses can react to article changes through onCurrentArticleChanged, and can reach the
 * pager, the TTS panel, the marker toolbar and the adapter through the protected fields.
 */
public class RichTextActivity extends VPLifeCycleActivity implements VPTrackerSectionInterface
{

  /**
   * Intent extra keys read in onCreate. The three id extras are longs and default to NO_ID when
   * absent; the fragment id is a string and is null when absent.
   */
  public static final String EXTRA_ARTICLE_ID = "RICHTEXT_ARTICLE_ID";
  public static final String EXTRA_PAGE_ID = "RICHTEXT_PAGE_ID";
  public static final String EXTRA_ISSUE_ID = "RICHTEXT_ISSUE_ID";
  public static final String EXTRA_ARTICLE_FRAGMENT_ID =  "RICHTEXT_ARTICLE_FRAGMENT_ID";

  private static final Logger log = LoggerFactory.getLogger(RichTextActivity.class, LogcatWrapper.LogcatWrapperMode.DEFAULT);
  /**
   * Sentinel for an id extra that was not supplied. onCreate compares pageId against it to choose
   * between loading one page's articles and loading the whole issue.
   */
  public static final Long NO_ID = -1L;


  protected ViewPager pager;
  protected TtsView mTtsView;
  protected LinearLayout markerToolbar;
  /**
   * Font loaded from assets in onCreate. It stays null if loading fails, and onTtsActivated then
   * does nothing, so it also gates text-to-speech.
   */
  protected Typeface typeface = null;
  /**
   * Language of the current issue from the catalog, or "it" when the catalog has no entry. It is
   * passed both to the TTS language check and to the TtsView.
   */
  protected String ttsLanguage;
  protected boolean isCheckedLanguage;
  protected IIssueManager mIssueManager;

  /**
   * Article on screen. It is set in onCreate to the requested article or else to the first one
   * kept, and replaced in onPageSelected. It is null only when no article survived the file
   * filter.
   */
  private IArticle currentArticle;
  private List<IArticle> articles;
  /**
   * Built from the filtered list, so its positions equal the slider's and the pager's.
   */
  protected RichTextAdapter richTextAdapter;
  private RichTextSlider slider;
  private Long issueId;
  private Long pageId;
  private Long firstArticleShowedId;
  private String fragmentId;
  private LinearLayout ttsContainer;
  private ImageButton toggleSliderButton;
  /**
   * Looked up again in init from the same view id as slider; the show/hide animation code uses
   * this reference.
   */
  private RichTextSlider richtextSlider;
  /**
   * Settings popup that holds the font and color choices; setVPRichTextWebViewSettings reads them
   * back for each page.
   */
  private RichTextSettingsPopup richTextTextOptions;
  /**
   * Progress overlay shown while TTS or sharing is being prepared; it is also handed to the
   * TtsView when that view is created.
   */
  protected View containerProgress;
  private LinearLayout sliderContainer;

  private ICatalogManager mCatalogManager;


  @Override protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);



    //Recupero gli extra
    Intent myIntent = getIntent();
    // Missing long extras fall back to NO_ID; fragmentId has no default and may be null.
    pageId = myIntent.getLongExtra(EXTRA_PAGE_ID, NO_ID);
    issueId = myIntent.getLongExtra(EXTRA_ISSUE_ID, NO_ID);
    fragmentId = myIntent.getStringExtra(EXTRA_ARTICLE_FRAGMENT_ID);
    firstArticleShowedId = myIntent.getLongExtra(EXTRA_ARTICLE_ID, NO_ID);

    //Imposto l'xml
    this.setContentView(R.layout.activity_richtext);

    ActionBar actionBar = getActionBar();
    if(actionBar!= null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    log.debug("pageId: %d | issueId: %d | firstArticleShowedId: %d | fragmentId: %s", pageId, issueId, firstArticleShowedId, fragmentId);

    // Both managers come from the application singleton and are reused by the lifecycle, tracking
    // and action methods below.
    mIssueManager = VPApplication.getInstance().getIssueManager();
    mCatalogManager = VPApplication.getInstance().getCatalogManager();

    pager = (ViewPager) findViewById(R.id.richtext_view_pager);

    slider = (RichTextSlider)  findViewById(R.id.richtext_slider);

    ttsContainer = (LinearLayout) findViewById(R.id.include_tts);

    //Recupero gli articoli per il pageId dato, altrimenti tutti quelli del numero

    if (pageId != NO_ID){
      log.debug("getting articles for pageId %s", pageId);
      // In page mode the page is resolved first, because articles are looked up by the page's
      // position rather than by its id.
      IPage page = mIssueManager.getIssue().getPageForId(issueId, pageId);
      this.articles = mIssueManager.getIssue().getArticlesForPagePosition(issueId, page.getPosition());
    }
    else {
      log.debug("getAllArticles");
     this.articles = mIssueManager.getIssue().getArticles(issueId);
    }


    // File.length returns 0 for a missing file as well as an empty one, so both kinds of article
    // are dropped here. Each file is located by the article's own issue id and article id.
    // goodArticles is the list that every later index refers to.
    List<IArticle> goodArticles = new ArrayList<IArticle>();
    for (IArticle article : articles) {
      // Tengo solo gli articoli con file non vuoto
      VPApplication vpApplication = VPApplication.getInstance();
      File richtextArticleFile = vpApplication.getFileManager().getIssueArticleFile(article.getIssueId(), article.getId());
      if (richtextArticleFile.length() > 0) {
        goodArticles.add(article);
      }
    }

    richTextAdapter = new RichTextAdapter(goodArticles, fragmentId);

    pager.setAdapter(richTextAdapter);

    TextView emptyView = new TextView(this);

    // Gets the same list as the pager adapter, so a slider position is also a pager position; the
    // listener below relies on that.
    RichtextSliderAdapter sliderAdapter = new RichtextSliderAdapter(this, emptyView.getId(), goodArticles);
    slider.setAdapter(sliderAdapter);

    AdapterView.OnItemSelectedListener selectedListener = new AdapterView.OnItemSelectedListener()
    {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Animated jump to the same index. Once init has installed the page listener, ViewPager
        // reports the change there, which updates currentArticle and tracking.
        pager.setCurrentItem(position, true);
      }

      @Override public void onNothingSelected(AdapterView<?> parent) {

      }
    };

    slider.setOnItemSelectedListener(selectedListener);


    for (IArticle a:articles){
      log.debug("article %s", a.getId());
    }

    log.debug("goodArticles:" + goodArticles);
    //Recupero il primo articolo, la prima pagina che deve essere mostrata
    int count = 0;
    // count ends as the index of the matching article in goodArticles. Example: kept ids 7, 9 and
    // 12 with firstArticleShowedId 12 skip two articles, so pager and slider both move to position
    // 2. When nothing matches, including the NO_ID default, the loop runs out without moving the
    // pager.
    for (IArticle a : goodArticles){
      log.debug("CURRENT ARTICLE ID: %s, FirstArticleShowedId: %s", String.valueOf(a.getId()), firstArticleShowedId);
      if (! firstArticleShowedId.equals(a.getId())){
        count++;
        continue;
      }
      pager.setCurrentItem(count);
      slider.setSelectedItem(count);
      currentArticle = a;
      // The subclass hook runs here only for a matched article; the fallback below sets
      // currentArticle without calling it.
      onCurrentArticleChanged(currentArticle);
      log.debug("NEW ARTICLE: " + currentArticle.getTitle());
      break;
    }

    // Without a matching article the pager shows its first item, so that article is the current one.
    if (currentArticle == null && !goodArticles.isEmpty()) {
      currentArticle = goodArticles.get(0);
    }
    log.debug("CatalogItem: %s, CurrentArticle: %s", mCatalogManager, currentArticle);
    //recupero il catalogitem per recuperare la lingua
    if (currentArticle != null){
      // The lookup uses the issue id stored on the article rather than the issueId extra.
      ICatalogItem catalogItem = mCatalogManager.getCatalog().getIssue(mCatalogManager.getCurrentAppId(), currentArticle.getIssueId());
      if (catalogItem != null) {
        this.ttsLanguage = catalogItem.getLanguage();
      }
      else {
        // workaround per catalogItem nullo
        ttsLanguage = "it";
      }
      log.debug("ISSUE LANGUAGE: " + this.ttsLanguage);
    }

    String typefaceAssetPath = "richText/fonts/EasyReading.ttf";
    try {
      // Any failure, such as a missing asset, is only logged. typeface then stays null, which
      // later disables text-to-speech.
      typeface = Typeface.createFromAsset(getAssets(), typefaceAssetPath);
    } catch (Exception e) {
      log.warn("Could not get typeface '"+typefaceAssetPath+"' because "+e);
    }

    //Inizializza l'activity
    init();
  }


  /**
   * Opens a START tracking event for currentArticle that onPause closes with END, so each visible
   * period is bracketed. The catalog item is looked up from the issueId extra.
   */
  @Override protected void onResume() {
    super.onResume();
    log.verb("onResume");

    // Tracking
    ICatalogItem catalogItem = mCatalogManager.getCatalog().getIssue(mCatalogManager.getCurrentAppId(), issueId, true);
    VPTrackerInterface2 trackerInterface2 = VPApplication.getInstance().getVPTracker2();
    trackerInterface2.trackArticleTextView(catalogItem, currentArticle, VPTrackerInterface2.EventState.START);

    // Reports the rich text section as opened on every resume, not only on the first.
    VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(VPAppSection.VIEWER_RICH_TEXT, catalogItem);


    // The keyboard is closed only when the TTS panel is on screen.
    if (mTtsView != null && mTtsView.isShown()) {
      mTtsView.closeKeyboard();
    }
  }

  /**
   * Closes the tracking event opened in onResume and stops speech if the panel is showing. Both
   * steps run before the superclass pause.
   */
  @Override protected void onPause() {
    log.verb("onPause");

    ICatalogItem catalogItem = mCatalogManager.getCatalog().getIssue(mCatalogManager.getCurrentAppId(), issueId, true);
    VPTrackerInterface2 trackerInterface2 = VPApplication.getInstance().getVPTracker2();
    trackerInterface2.trackArticleTextView(catalogItem, currentArticle, VPTrackerInterface2.EventState.END);

    if (mTtsView != null && mTtsView.isShown()) {
      mTtsView.stop();
    }
    super.onPause();
  }

  @Override protected void onStop() {
    log.verb("onStop");
    super.onStop();
  }

  @Override protected void onDestroy() {
    log.verb("onDestroy");
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Results from the note and vocal note flows arrive with request code 100, the code they are
    // started with below. Every result, whatever its code, then reaches the superclass.
    switch (requestCode) {
      case 100:
        if (resultCode == RESULT_OK && data.getExtras().getString("action").equals("drag_note")) {

        }
        break;
      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Binds the slider toggle, the settings popup callbacks and the page listener. It must run after
   * richTextAdapter exists in onCreate, because it installs the load listener on it.
   */
  private void init(){

    sliderContainer = (LinearLayout) findViewById(R.id.container_slider);

    richtextSlider = (RichTextSlider) findViewById(R.id.richtext_slider);

    toggleSliderButton = (ImageButton) findViewById(R.id.show_rt_slider);

    richTextTextOptions = (RichTextSettingsPopup) findViewById(R.id.richtext_text_view);

    containerProgress = findViewById(R.id.container_progress);

    toggleSliderButton.setOnClickListener(new View.OnClickListener()
    {
      @Override public void onClick(View v)
      {
          log.debug("showSlider onClick");
          toggleSliderAnimated();
      }
    });

    // Settings font popup
    richTextTextOptions.setController(new RichTextSettingsPopup.Controller()
    {
      // Font family, size and style changes each reapply every setting to every attached page, via
      // setAllWebViewsSettings, rather than only the setting that changed.
      @Override public void onFontFamilyChanged(RichTextSettingsPopup.FontFamily fontFamily)
      {
        setAllWebViewsSettings();
      }

      @Override public void onFontSizeChanged(RichTextSettingsPopup.FontSizeLevel fontSizeLevel)
      {
        setAllWebViewsSettings();
      }
      @Override public void onFontStyleChanged(RichTextSettingsPopup.FontStyle fontStyle)
      {
        setAllWebViewsSettings();
      }
      @Override public void onClosed() {}

      @Override public void onOpened() {}

      @Override
      public void onFontAndBackgroundColorChange(String fontColor, String backgroundColor) {
        // Only pages the ViewPager currently holds as children are updated here. Pages created
        // later get the colors when they finish loading, through the listener below.
        for(int j = 0; j < pager.getChildCount(); j++) {
          RichTextWebView richTextWebView = ((RichTextWebView)pager.getChildAt(j));
          richTextWebView.setFontAndBackgroundColor(fontColor, backgroundColor);
        }
      }

      @Override public void onTtsSelected() {
        // Same path as the toolbar TTS button in actionTts.
        onTtsActivated(currentArticle);
      }
    }, "richtext_txt_opt_prefs");

    // Load Configurations
    RichTextWebView.LoadConfigurationsListener loadConfigurationsListener = new RichTextWebView.LoadConfigurationsListener()
    {
      @Override public void loadConfigurationOnPageStart(RichTextWebView richTextWebView)
      {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so the
        // popup's background value must be a color it accepts, such as #RRGGBB. The call is made
        // only on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          richTextWebView.setBackgroundColor(Color.parseColor(richTextTextOptions.getBackgroundColor()));
        }
      }

      @Override public void loadConfigurationOnPageFinished(RichTextWebView richTextWebView)
      {
        // Each page that finishes loading reapplies the settings to all attached pages. This is
        // how a newly created page picks up the current font, size, style and colors.
        setAllWebViewsSettings();
      }
    };
    richTextAdapter.setLoadConfigurationsListener(loadConfigurationsListener);

    pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageScrolled(int arg0, float arg1, int arg2) {
      }

      @Override
      public void onPageSelected(int position) {
        log.debug("onPageSelected");
        // The catalog item comes from the previous article's issue, or from issueId when there was
        // none. The same item is used for both the END and START events below.
        ICatalogItem catalogItem = mCatalogManager.getCatalog().getIssue(mCatalogManager.getCurrentAppId(),
            currentArticle != null ? currentArticle.getIssueId() : issueId);

        if(currentArticle != null) {
          log.debug("PREVIOUS ARTICLE: " + currentArticle.getTitle());

          // Tracking
          VPApplication.getInstance().getVPTracker2().trackArticleTextView(catalogItem, currentArticle, VPTrackerInterface2.EventState.END);
        }
        // The position indexes the same filtered list the slider uses, so setSelectedItem below
        // keeps the two in step.
        currentArticle = richTextAdapter.getArticle(position);
        log.debug("NEW ARTICLE: " + currentArticle.getTitle());

        // Tracking
        VPApplication.getInstance().getVPTracker2().trackArticleTextView(catalogItem, currentArticle, VPTrackerInterface2.EventState.START);
        slider.setSelectedItem(position);
        onCurrentArticleChanged(currentArticle);
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    });

  }



  /**
   * When the adapter is empty the activity finishes without setting a result. Otherwise the
   * article is read from the pager's current item, not from the currentArticle field, and the
   * position of its first page goes back as pagePosition.
   */
  @Override
  public void finish() {
    if (richTextAdapter.getCount() == 0) {
      super.finish();
      return;
    }
    IArticle currentArticle = richTextAdapter.getArticle(pager.getCurrentItem());

    long articleId = currentArticle.getId();

    List<IPage> pages = mIssueManager.getIssue().getPagesForArticleId(issueId, articleId);

    IPage page = pages.get(0);

    Intent dataIntent = new Intent();
    // The value is the page position minus one: a first page whose getPosition is 3 is returned as
    // 2.
    dataIntent.putExtra("pagePosition", page.getPosition() - 1);


    setResult(RESULT_OK, dataIntent);
    super.finish();

  }


  @Override public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.activity_richtext_actionbar_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    log.verb("onOptionItemSelected");

    int id = item.getItemId();

    // Up navigation goes through the overridden finish, so the page position is returned in this
    // case too.
    if (id == android.R.id.home) {
      finish();
    } else if (id == R.id.action_font_settings) {
      log.verb("actionFontSettings");
      richTextTextOptions.toggle();
    } else {
      return super.onOptionsItemSelected(item);
    }

    return true;
  }

  public void actionTts(View v) {
    log.debug("actionTts");
    onTtsActivated(currentArticle);
  }

  /**
   * Nothing happens unless the typeface loaded and VPUtilities.checkTtsLanguage accepts
   * ttsLanguage. The text is taken from the page that holds focus, which is why focus is requested
   * first and the page is then read back through getFocusedChild. The HTML arrives through a
   * callback and is handled on the UI thread.
   */
  public void onTtsActivated(IArticle article) {
    pager.requestFocus();

    // Parso l'html per estrarre i dati
    // Passo il testo formattato

    if (typeface != null) {
      log.info("typeface != null");
      isCheckedLanguage = VPUtilities.checkTtsLanguage(this, ttsLanguage);

      if (isCheckedLanguage) {
        log.info("is checked language");
        final RichTextWebView currentWebView = (RichTextWebView) pager.getFocusedChild();
        log.debug("currentWebView: " + currentWebView);
        log.debug("pager.getCurrentItem: " + pager.getCurrentItem());


        currentWebView.onGetAllHtml(new RichTextWebView.RichTextTTSAllTextListener() {
          @Override public void onRichTextTTSAllTextListener(final String allHtmlText)
          {
            RichTextActivity.this.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                if (allHtmlText != null && allHtmlText.length() > 0) {
                  // Rimuovo le immagini dal testo da leggere
                  String htmlText = allHtmlText.replaceAll("<img.+?>", "");

                  log.debug("onGetAllHtml: onRichTextString text: " + htmlText);
                  // Html.fromHtml turns the markup into styled text, which is what TtsView
                  // receives.
                  Spanned result = Html.fromHtml(htmlText);

                  containerProgress.setVisibility(View.VISIBLE);

                  // Reads the whole text from offset 0 in speakAll mode, with playback starting at
                  // once.
                  createTtsView(ttsLanguage, "speakAll", result, typeface, 0, true, false);
                }
              }
            });
          }
        });
      }
    }

  }

  /**
   * Protected entry point for speaking a selection. It follows the full-text path but uses
   * speakSelection mode and passes isOneWord through.
   */
  protected void ttsWordSelectionMode(String text, boolean isOneWord) {

    if(isOneWord) {
      log.debug("one word: " + text);
    }
    else {
      log.debug("more words: " + text);
    }

    Spanned result = Html.fromHtml(text);

    containerProgress.setVisibility(View.VISIBLE);
    createTtsView(ttsLanguage, "speakSelection", result, typeface, 0, true, isOneWord);
  }

  /**
   * Keeps a single TtsView. The first call builds it, registers the progress view, adds it to
   * ttsContainer and wires its close controls; later calls only pass the new parameters to the
   * existing view.
   */
  protected void createTtsView(String language, String mode, Spanned text, Typeface typeface, int startAt, boolean play, boolean isOneWord) {
    if (mTtsView != null) {
      log.debug("startAt: " + startAt);
      mTtsView.setParams(language, mode, text, typeface, startAt, play, isOneWord);
    } else {
        mTtsView = new TtsView(this, language, mode, text, typeface, startAt, play, isOneWord);

        mTtsView.setProgressView(containerProgress);
        ttsContainer.addView(mTtsView);
        // Both the close button and the area outside the panel hide it and reset the speech state.
        mTtsView.closeButton.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            log.debug("entering mTtsView.closeButton");
            hideTts();
            mTtsView.resetTts();
          }
        });

        mTtsView.outsideArea.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            log.debug("entering mTtsView.outsideArea");
            hideTts();
            mTtsView.resetTts();
          }
        });
    }
  }


  /**
   * Returns whether the panel was visible before this call, then hides it and releases its
   * resources; with no panel it returns false. The view is made INVISIBLE rather than GONE, so it
   * keeps its place in the layout.
   */
  private boolean hideTts() {
    boolean ttsVisible = false;

    if (mTtsView != null) {
      ttsVisible = (mTtsView.getVisibility() == View.VISIBLE);
      mTtsView.setVisibility(View.INVISIBLE);
      mTtsView.releaseResources();
    }
    return ttsVisible;
  }

  public void actionNote(View v) {
    log.debug("actionNote");
    if (currentArticle == null) {
      return;
    }
    onNoteActivated(currentArticle);
  }

  /**
   * Opens the text note flow for the article; its result comes back to onActivityResult under
   * request code 100.
   */
  public void onNoteActivated(IArticle article) {
    Intent i = new Intent(RichTextActivity.this, NoteFlowActivity.class);
    i.putExtra("issue_id", article.getIssueId());
    i.putExtra("article_id", article.getId());
    i.putExtra("note_content_type", NoteContentType.TEXT);

    startActivityForResult(i, 100);
  }

  public void actionVocalNote(View v) {
    log.debug("actionVocalNote");
    if (currentArticle == null) {
      return;
    }
    onVocalNoteActivated(currentArticle);
  }

  public void onVocalNoteActivated(IArticle article) {
    Intent i = new Intent(RichTextActivity.this, VocalNoteFlowActivity.class);
    i.putExtra("issue_id", article.getIssueId());
    i.putExtra("article_id", article.getId());
    i.putExtra("note_content_type", NoteContentType.AUDIO);
    startActivityForResult(i, 100);
  }

  public void actionBookmark(View v) {
    log.debug("actionBookmark");
    if (currentArticle == null) {
      return;
    }
    onBookmarkArticle(currentArticle);
  }

  /**
   * Toggles the bookmark. When none is stored for the article, one is saved using the app id from
   * VPConfiguration; otherwise the stored one is deleted. Each outcome shows its own toast.
   */
  protected void onBookmarkArticle(IArticle article){
    IBookmark bookmark = mIssueManager.getIssue().getBookmarkForArticleId(article.getIssueId(), article.getId());
    // Add bookmark
    if (bookmark == null) {
      String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
      IBookmark bookmarkToSave = new BookmarkWrapper(appId, article.getIssueId(), article.getId(), BookmarkType.ARTICLE, "");
      mIssueManager.getIssue().saveBookmark(bookmarkToSave);
      VPToastUtils.showToast(getString(R.string.bookmark_added_msg));
    }
    // Delete bookmark
    else {
      mIssueManager.getIssue().deleteBookmark(bookmark);
      VPToastUtils.showToast(getString(R.string.bookmark_removed_msg));
    }
  }

  public void actionShare(View v) {
    log.debug("actionShare");
    if (currentArticle == null) {
      return;
    }

    VPConfiguration vpConfiguration = VPConfiguration.getInstance();

    ICatalogItem currentIssue = mCatalogManager.getCatalog().getIssue(vpConfiguration.getAppId(), currentArticle.getIssueId());

    // The overlay is hidden again in onShareActivated just before the share intent starts.
    containerProgress.setVisibility(View.VISIBLE);


    onShareActivated(currentIssue, currentArticle);


  }

  /**
   * Shares a raster of the article's first page as an image stream. The subject and body are built
   * from the article title and from the app name joined with the issue label. Nothing happens when
   * issue is null.
   */
  public void onShareActivated(ICatalogItem issue, IArticle article) {
    log.debug("onShareActivated");

    if (issue != null) {
      final Intent shareIntent = new Intent(Intent.ACTION_SEND);
      List<IPage> pages = mIssueManager.getIssue().getPagesForArticleId(article.getIssueId(), article.getId());
      File img = VPApplication.getInstance().getFileManager().getIssuePageRaster(article.getIssueId(), "30", pages.get(0).getPosition());


      String share_subject = getResources().getString(R.string.share_article_email_subject, "" + article.getTitle(), getResources().getString(R.string.app_name) + " - " + issue.getLabel());
      String share_body = getResources().getString(R.string.share_page_facebook_body, "" + article.getTitle(), getResources().getString(R.string.app_name) + " - " + issue.getLabel());

      shareIntent.setType("image/jpg");
      shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(img));

      shareIntent.putExtra(Intent.EXTRA_SUBJECT, share_subject);
      shareIntent.putExtra(Intent.EXTRA_TEXT, share_body);

      containerProgress.setVisibility(View.GONE);

      startActivity(shareIntent);
    }
  }

  private void toggleSliderAnimated(){
    // A selected button sends the slider down out of view; an unselected one brings it back.
    // animateSlider flips the selection, so successive taps alternate.
    boolean isSliderHidden= toggleSliderButton.isSelected();
    Animation.AnimationListener listener;
    if (isSliderHidden){
      int start = 0;
      int end = richtextSlider.getHeight();
      log.verb("HIDE - BOTTOM FROM "+start+" TO "+end);
      listener = new Animation.AnimationListener()
      {
        @Override public void onAnimationStart(Animation animation)
        {
        }

        @Override public void onAnimationEnd(Animation animation)
        {
          // GONE is set only after the slide ends, so the motion stays visible; clearAnimation
          // then drops the offset that fillAfter kept.
          richtextSlider.setVisibility(View.GONE);
          sliderContainer.clearAnimation();
        }

        @Override public void onAnimationRepeat(Animation animation)
        {

        }
      };
      animateSlider(listener, start, end, isSliderHidden);
    }
    else {
      int start = richtextSlider.getHeight();
      int end = 0;
      log.verb("SHOW - BOTTOM FROM "+start+" TO "+end);
      listener = new Animation.AnimationListener()
      {
        @Override public void onAnimationStart(Animation animation)
        {
          // Made visible as the slide starts, so the slider is drawn while it moves from its
          // height back to offset 0.
          RichTextActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              richtextSlider.setVisibility(View.VISIBLE);
            }
          });

        }

        @Override public void onAnimationEnd(Animation animation)
        {
          // The end offset is 0 here, so clearing the animation does not move the container.
          sliderContainer.clearAnimation();
        }

        @Override public void onAnimationRepeat(Animation animation)
        {

        }
      };
      animateSlider(listener, start, end, isSliderHidden);
    }
  }

  /**
   * Moves sliderContainer vertically by absolute pixels from start to end over 300 ms, and
   * fillAfter holds the end offset afterwards. Example: a 120 px slider hides with 0 to 120 and
   * shows with 120 to 0. The button's selected state changes at once, before the animation ends.
   */
  private void animateSlider(Animation.AnimationListener listener, int start, int end, boolean isHidden){
    TranslateAnimation sliderAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE , 0, Animation.ABSOLUTE,  start, Animation.ABSOLUTE, end);

    sliderAnimation.setFillAfter(true);
    sliderAnimation.setDuration(300);
    sliderAnimation.setAnimationListener(listener);

    sliderContainer.startAnimation(sliderAnimation);

    toggleSliderButton.setSelected(!isHidden);
  }

  /**
   * Covers only the pages currently attached to the pager. Each child is cast to RichTextWebView,
   * so the pager must hold only such views.
   */
  private void setAllWebViewsSettings() {
    for(int i = 0; i < pager.getChildCount(); i++) {
      RichTextWebView richTextWebView = (RichTextWebView) pager.getChildAt(i);
      setVPRichTextWebViewSettings(richTextWebView);
    }
  }

  /**
   * Copies the popup's current font family, zoom percentage, text transform and colors into a
   * single page.
   */
  private void setVPRichTextWebViewSettings(RichTextWebView webView) {

    // Set font family
    webView.setFontFamily(richTextTextOptions.getFontFamily().getValue());

    //Set font zoom
    RichTextSettingsPopup.FontSizeLevel l =  richTextTextOptions.getFontSizeLevel();
    int percentage =  l.getZoomLevel();
    webView.setFontSize(percentage);

    //Set font style
    RichTextSettingsPopup.FontStyle fontStyle = richTextTextOptions.getFontStyle();
    // A style other than these three leaves the page's text transform as it was.
    switch (fontStyle)
    {
      case NORMAL:
        webView.setTextTransformToDefault();
        break;

      case UPPERCASE:
        webView.setTextTransformToUpperCase();
        break;

      case LOWERCASE:
        webView.setTextTransformToLowerCase();
        break;
    }


    // Set font and background color
    webView.setFontAndBackgroundColor(richTextTextOptions.getFontColor(), richTextTextOptions.getBackgroundColor());
  }

  /**
   * Empty hook for subclasses. It is called after currentArticle changes in onPageSelected, and
   * once in onCreate when the requested article is found.
   */
  protected void onCurrentArticleChanged(IArticle article) {
    // Override
  }


  @Override public ActionMode onWindowStartingActionMode(ActionMode.Callback callback)
  {
    log.debug("onWindowStartingActionMode");
    return super.onWindowStartingActionMode(callback);
  }

  @Override public void onActionModeStarted(ActionMode mode)
  {
    log.debug("onActionModeStarted");
    // On API 16 and later every stock selection menu item is hidden and the marker toolbar takes
    // their place; older versions keep the default action mode.
    if (Build.VERSION.SDK_INT >= 16) {
      log.verb("compatible");

      int size = mode.getMenu().size();
      for (int i = 0; i < size; i++) {
        mode.getMenu().getItem(i).setVisible(false);
      }

      // A fresh toolbar is inflated for each action mode and kept in markerToolbar.
      markerToolbar = (LinearLayout) RichTextActivity.this.getLayoutInflater().inflate(R.layout.widget_richtext_highlight, null);

      // Each color button passes its own hex color string to markSelection; the erase button
      // passes an empty string instead.
      ImageButton markerButton = (ImageButton) markerToolbar.findViewById(R.id.marker_yellow_button);
      markerButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          log.debug("markSelection YELLOW");
          markSelection("FFFF00");
        }
      });

      markerButton = (ImageButton) markerToolbar.findViewById(R.id.marker_green_button);
      markerButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          log.debug("markSelection GREEN");
          markSelection("00FF00");
        }
      });

      markerButton = (ImageButton) markerToolbar.findViewById(R.id.marker_blue_button);
      markerButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          log.debug("markSelection BLUE");
          markSelection("00AAEE");
        }
      });

      markerButton = (ImageButton) markerToolbar.findViewById(R.id.marker_red_button);
      markerButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          log.debug("markSelection RED");
          markSelection("FF0000");
        }
      });

      markerButton = (ImageButton) markerToolbar.findViewById(R.id.marker_erase_button);
      markerButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          log.debug("markSelection ERASE");
          markSelection("");
        }
      });

      mode.setCustomView(markerToolbar);
    }

    super.onActionModeStarted(mode);
  }

  @Override public void onActionModeFinished(ActionMode mode)
  {
    log.verb("onActionModeFinished");
    super.onActionModeFinished(mode);
  }


  private void markSelection(String color) {
    log.verb("markSelection");
    // Acts on whichever web view holds focus inside the pager.
    final RichTextWebView currentWebView = (RichTextWebView) pager.getFocusedChild();
    currentWebView.markSelection(color);



  }

  @Override public VPAppSection getSectionName()
  {
    return VPAppSection.VIEWER_RICH_TEXT;
  }

  public IArticle getCurrentArticle(){
    return this.currentArticle;
  }


  /**
   * A back press first closes a visible TTS panel. Normal back navigation happens only when the
   * panel was already hidden or absent.
   */
  @Override
  public void onBackPressed ()
  {

    boolean ttsVisible = hideTts();

    if (!ttsVisible) {
      super.onBackPressed();
    }

  }
}
