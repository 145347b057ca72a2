/*
 * Hosts the page reader: it turns the intent extras into a ReaderConfiguration, builds the
 * toolbars and an anonymous Reader subclass, and uses that reader's page-change callbacks to
 * update labels, tracking, background audio, rich-text availability and advertising. Navigation
 * comes in through gotoPage, from saved state, broadcast receivers and the results of the index,
 * mosaic, search and rich-text screens. It goes back out as self-generated GotoPage broadcasts.
 * Tool actions open the note, overlay, share, bookmark, binder, marker and screen-capture flows;
 * in a landscape spread they first ask which page to use through the shared selection overlay.
 * onResume registers the receivers and onPause unregisters them, so createUI must already have
 * created extraPageLinkReceiver.
 */
package com.selsaria.viewerplus.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.viewer.help.HelpActivity;
import com.selsaria.viewerplus.application.viewer.index.IndexActivity;
import com.selsaria.viewerplus.application.viewer.mosaic.MosaicActivity;
import com.selsaria.viewerplus.application.viewer.notes.NoteFlowActivity;
import com.selsaria.viewerplus.application.viewer.richtext.ReadArticleFlowActivity;
import com.selsaria.viewerplus.application.viewer.screencaptures.SaveScreenCaptureActivity;
import com.selsaria.viewerplus.application.viewer.textoverlaynotes.TextOverlayNoteFlowActivity;
import com.selsaria.viewerplus.application.viewer.textoverlaynotes.TextOverlayNoteView;
import com.selsaria.viewerplus.application.viewer.tools.IssueToolsParser;
import com.selsaria.viewerplus.application.viewer.tools.Tool;
import com.selsaria.viewerplus.application.viewer.vocalnotes.VocalNoteFlowActivity;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPLifeCycleActivity;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.advertising.BannerOrientation;
import com.selsaria.viewerplus.core.data.advertising.BannerPosition;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.receivers.AdvertisingReceiver;
import com.selsaria.viewerplus.core.data.receivers.AdvertisingViewSpaceChangedReceiver;
import com.selsaria.viewerplus.core.data.receivers.BindedPageStatusReceiver;
import com.selsaria.viewerplus.core.data.receivers.BookmarkPageStatusReceiver;
import com.selsaria.viewerplus.core.data.receivers.ExtraPageLinkReceiver;
import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadPauseReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadProgressReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadStartedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssuePageDownloadedReceiver;
import com.selsaria.viewerplus.core.data.receivers.PunctualNoteEditRequestReceiver;
import com.selsaria.viewerplus.core.data.receivers.StartLinkPageReceiver;
import com.selsaria.viewerplus.core.data.receivers.TextOverlayRequestReceiver;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.BookmarkWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.BookmarkType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IIssueReaderProperties;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2.EventState;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2.ViewerTool;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.ui.ads.BannerView;
import com.selsaria.viewerplus.ui.ads.FooterExpandableBannerView;
import com.selsaria.viewerplus.ui.ads.InterstitialBannerView;
import com.selsaria.viewerplus.ui.extras.audio.VPAudioPlayer.AudioPlayerState;
import com.selsaria.viewerplus.ui.extras.audio.VPAudioPlayerWidget;
import com.selsaria.viewerplus.ui.popup.Popup;
import com.selsaria.viewerplus.ui.popup.PopupContainer;
import com.selsaria.viewerplus.ui.popup.PopupContainer.OnHidingPopupListener;
import com.selsaria.viewerplus.ui.popup.PopupContainer.OnShowingPopupListener;
import com.selsaria.viewerplus.ui.popup.PopupContainer.PopupPosition;
import com.selsaria.viewerplus.ui.popup.slider.SliderPopup;
import com.selsaria.viewerplus.ui.search.SearchActivity;
import com.selsaria.viewerplus.ui.toolbar.ToolbarImageButton;
import com.selsaria.viewerplus.ui.toolbar.ToolbarImageButtonSelectable;
import com.selsaria.viewerplus.viewer.marker.VPMarkerToolbar;
import com.selsaria.viewerplus.viewer.marker.VPMarkerToolbar.MarkerMode;
import com.selsaria.viewerplus.viewer.marker.VPMarkerToolbar.OnDoneClickListener;
import com.selsaria.viewerplus.viewer.screencapture.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reports mAppSection through getSectionName, so the tracker sees either the normal viewer section
 * or the preview section that onCreate chose.
 */
public class ReaderActivity extends VPLifeCycleActivity implements VPTrackerSectionInterface{
	

	private static final Logger log = LoggerFactory.getLogger(ReaderActivity.class);

	/**
	 * Bundle keys for the crop aspect ratio: onSaveInstanceState writes mAspectRatioX and
	 * mAspectRatioY under them and onRestoreInstanceState reads them back.
	 */
	private static final String ASPECT_RATIO_X = "ASPECT_RATIO_X";
	private static final String ASPECT_RATIO_Y = "ASPECT_RATIO_Y";

	protected VPConfiguration mConfig;
	protected LinearLayout mInsterstitialBannerContainer;
	/**
	 * The interstitial currently on screen. Null means none is shown, and showSquaredBannerView
	 * only builds a new one while it is null, so at most one is attached at a time.
	 */
	private InterstitialBannerView mInsterstitialBannerView = null;
	protected LinearLayout mViewerFooterExpandableBannerViewContainer;
	private FooterExpandableBannerView footerExpandableBannerView ;
	private LinearLayout mReaderContainer;
	private ReaderPageAdapter mReaderAdapter;

	protected IIssueManager mIssueManager;
	protected VPAudioPlayerWidget mAudioPlayerView;
	/**
	 * Pages that were on screen just before a rotation. onConfigurationChanged fills it, the next
	 * onMoveToChild compares the new pages with it so that only the difference gets START or END
	 * events, and then onMoveToChild replaces it with an empty list.
	 */
	private ArrayList<IPage> lastPagesShown = new ArrayList<IPage>();
	private Bitmap bmScreen;

	/**
	 * Counts page moves since the last interstitial; showBannerInterstitial compares it with
	 * mNumberOfSwipesForInsterstitial.
	 */
	protected int pageChangeCount;
	protected RelativeLayout mainContainer;
	/**
	 * Page position recorded by mStartLinkPageReceiver when a link jump begins; -1 means nothing
	 * is recorded, and actionBack then does nothing.
	 */
	private int previousPageDiplayed = -1;

	public void setPreviousPageDiplayed(int previousPageDiplayed) {
		this.previousPageDiplayed = previousPageDiplayed;
	}

	protected RelativeLayout mProgressBarContainer;
	protected ReaderConfiguration mReaderConf;

	protected Reader mReaderView;
	/**
	 * Left and right pages of the spread on screen, replaced on each onMoveToChild. Either side
	 * may be null. The pair itself stays null until the first move, which is why the lifecycle
	 * methods check it before use.
	 */
	public Pair<IPage, IPage> mCurrentPages;

	private boolean mIsAdvertisingEnabled;

	/*
	 * Toolbar
	 */
	protected View mToolbarTop;
	protected View mToolbarBottom;
	protected ImageButton mToggleToolbarsButton;

	// Bottom toolbars
	protected LinearLayout mToolbarBottomLeft;
	protected LinearLayout mToolbarBottomRight;
	// Top right toolbar
	protected LinearLayout mToolbarTopRight;

	protected PopupContainer mPopupContainer;
	protected View selectionView;

	protected ToolbarImageButton mBackButton;
	protected ToolbarImageButton mRichTextButton;
	protected ToolbarImageButton mHomeButton;
	protected TextView mPagesCountLabel;

	protected TextView mIssueTitleLabel;

	protected ToolbarImageButtonSelectable mSearchButton;
	protected ToolbarImageButton mHelpButton;
	protected ToolbarImageButton mIndexButton;
	protected ToolbarImageButton mMosaicButton;
	protected ToolbarImageButtonSelectable mSliderButton;
	protected ToolbarImageButton mBinderButton;
	protected ToolbarImageButton mShareButton;
	protected ToolbarImageButton mMarkerButton;
	protected ToolbarImageButton mPenButton;
	protected ToolbarImageButton mNoteButton;
	protected ToolbarImageButton mBookmarkButton;
	private Button saveMarker;
	private Button closeMarker;
	private LinearLayout saveMarkerContainer;
	private LinearLayout closeMarkerContainer;
	protected ImageView pageLinkBack;
	private TextView pageSelectionNumberLeft;
	private TextView pageSelectionNumberRight;
	/**
	 * When set from the "pageLink.disappear" key, onLeaveChild hides the link-back arrow as soon
	 * as the reader moves off the page.
	 */
	private boolean isPageLinkDisappear;



	// Smartphone View
	protected PopupWindow smartphoneToolsPopup;
	protected ToolbarImageButton smartphoneToolsButton;
	
	//Issue Tools
	protected PopupMenu issueToolsPopup;
	private ToolbarImageButton issueToolsButton;

	protected ToolbarImageButtonSelectable mMarkAreasButton;

	/**
	 * Read from "linkMarker.enabled"; onChildSetup needs it before it shows the areas layer on
	 * newly set-up pages.
	 */
	private boolean isLinkMarkerEnabled;

	/**
	 * Read from "linkMarker.showButton"; without it the mark-areas button is hidden and the areas
	 * layer is shown without user control.
	 */
	private boolean isLinkMarkerShowButton;

	protected ICatalogItem mCatalogItem;

	protected VPTrackerInterface2 mTracker;

	private VPAppSection mAppSection;

	protected ExtraPageLinkReceiver extraPageLinkReceiver;

	/**
	 * Read once when the activity object is built; pageDownloadedReceiver compares it with the
	 * catalog item's magazine id to decide whether preview downloads show progress.
	 */
	String previewMagazineId = VPApplication.getInstance().getVPConfiguration().getPreviewMagazineId();

	/**
	 * Opens the editor that matches the stored note's content type. TEXT and HYPERLINK go to
	 * NoteFlowActivity with that type, and AUDIO goes to VocalNoteFlowActivity. Request code 100
	 * sends the result to the note branch of onActivityResult; any other type starts nothing.
	 */
	PunctualNoteEditRequestReceiver editNoteRequestReceiver= new PunctualNoteEditRequestReceiver() {
		
		@Override
		public void onPunctualNoteEditRequested(long issueId, long pageId,int noteId) {
			log.info("Edit note!!");
			NoteContentType type = mIssueManager.getIssue().getNoteForId(noteId).getNoteContentType();

			switch (type){
			case TEXT:
				Intent intent = new Intent(ReaderActivity.this, NoteFlowActivity.class);
				intent.putExtra("issue_id", issueId);
				intent.putExtra("page_id", pageId);
				intent.putExtra("extraNoteId", noteId);
				intent.putExtra("note_content_type", NoteContentType.TEXT);
				startActivityForResult(intent, 100);
				break;
			case AUDIO:
				Intent intent2 = new Intent(ReaderActivity.this, VocalNoteFlowActivity.class);
				intent2.putExtra("issue_id", issueId);
				intent2.putExtra("page_id", pageId);
				intent2.putExtra("extraNoteId", noteId);
				startActivityForResult(intent2, 100);
				break;
			case HYPERLINK:
				Intent i = new Intent(ReaderActivity.this, NoteFlowActivity.class);
				i.putExtra("issue_id", issueId);
				i.putExtra("page_id", pageId);
				i.putExtra("extraNoteId", noteId);
				i.putExtra("note_content_type", NoteContentType.HYPERLINK);
				startActivityForResult(i, 100);
				break;
			}
		}
		
	};

	TextOverlayRequestReceiver textOverlayRequestReceiver = new TextOverlayRequestReceiver() {

		@Override
		public void onTextOverlayRequested(long issueId, long pageId,
				int textOverlayId, float width, float height) {
			log.info("Edit textoverlay!!");
			// Only TEXTOVERLAY notes open the overlay editor; the width and height from the
			// broadcast are passed on unchanged as note_width and note_height.
			NoteContentType type = mIssueManager.getIssue().getNoteForId(textOverlayId).getNoteContentType();
			switch (type){
			case TEXTOVERLAY:
				Intent intent1 = new Intent(ReaderActivity.this, TextOverlayNoteFlowActivity.class);
				intent1.putExtra("issue_id", issueId);
				intent1.putExtra("page_id", pageId);
				intent1.putExtra("extraNoteId", textOverlayId);
				intent1.putExtra("note_content_type", NoteContentType.TEXTOVERLAY);
				intent1.putExtra("note_width", width);
				intent1.putExtra("note_height", height);
				// This request code routes the result to the text-overlay branch of
				// onActivityResult.
				startActivityForResult(intent1, TextOverlayNoteFlowActivity.TEXT_OVERLAY_NOTE_REQUEST_CODE);
				break;
			}
			
			
		}

	};

	/**
	 * This is a receiver that handles GOTO page intents sent whenever user is
	 * interacting with a ReaderPageView
	 */
	private final GotoPageReceiver mGotoPageReceiver = new GotoPageReceiver() {

		@Override
		public void onGotoPage(String appId, Long issueId, Long pageId,
				int pagePosition, boolean selfGenerated) {
			// onMoveToChild broadcasts the new page with selfGenerated true, and skipping those
			// here keeps that broadcast from jumping the reader again. External positions are
			// shifted down by one before gotoPage, so a request for position 5 calls gotoPage(4).
			if (!selfGenerated) {
				gotoPage(pagePosition - 1);
			}
		}

	};

	/**
	 * Stores where a page link was followed from, so that actionBack can broadcast a jump back to
	 * it.
	 */
	private final StartLinkPageReceiver mStartLinkPageReceiver = new StartLinkPageReceiver() {

		@Override
		public void onStartLinkPage(String appId, Long issueId, Long pageId,
				int pagePosition) {
			log.debug("onStartLinkPage - pagePosition: " + pagePosition);
			setPreviousPageDiplayed(pagePosition);
		}
	};



	/*
	 * Download indicator
	 */
	private ProgressBar mDownloadProgressBar;
	private TextView mDownloadProgressLabel;

	/**
	 * This is a receiver that handles Issue download pause intent.
	 */
	private final IssueDownloadPauseReceiver downloadPauseReceiver = new IssueDownloadPauseReceiver() {

		@Override
		public void onIssueDownloadPaused(String appId, Long issueId, boolean downloadingPreview) {

			log.debug("DownloadPause received: " + issueId);
			if (issueId.longValue() == mReaderConf.issueId) {

			} else {

			}
		}
	};

	/**
	 * This is a receiver that handles Issue download progress intent.
	 */
	private final IssueDownloadProgressReceiver downloadProgressReceiver = new IssueDownloadProgressReceiver() {

		@Override
		public void onIssueDownloadProgress(int progress, String appId,
				Long issueId, boolean downloadingPreview) {
			log.debug("DownloadProgress received: " + issueId + " - "
					+ progress + "%");
			if (issueId.longValue() == mReaderConf.issueId) {

			} else {

			}

		}
	};

	/**
	 * This is a receiver that handles Issue download started intent.
	 */
	private final IssueDownloadStartedReceiver downloadStartedReceiver = new IssueDownloadStartedReceiver() {

		@Override
		public void onIssueDownloadStarted(String appId, Long issueId, boolean downloadingPreview) {
			log.debug("DownloadStart received: " + issueId);
			if (issueId.longValue() == mReaderConf.issueId) {

			} else {

			}
		}
	};

	/**
	 * This is a receiver that handles Issue download finished intent.
	 */
	private final IssueDownloadResultReceiver downloadResultReceiver = new IssueDownloadResultReceiver() {

		@Override
		public void onIssueDownloadResult(String appId, Long issueId, IssueDownloadService.IssueDownloadResult result, boolean downloadingPreview) {
			log.debug("DownloadResult received: " + result + " issueDownloaded:" + issueId + " local issue:"
							+ mReaderConf.issueId);
			// Long.compareTo against the autoboxed configured id; 0 means the finished download
			// belongs to the issue being read, and only then is the progress indicator reset to
			// hidden and indeterminate.
			if (issueId.compareTo(mReaderConf.issueId) == 0) {
				mDownloadProgressBar.setIndeterminate(true);
				mDownloadProgressBar.setVisibility(View.GONE);
				mDownloadProgressLabel.setText("");
				mDownloadProgressLabel.setVisibility(View.GONE);
			} else {

			}
		}
	};

	/**
	 * Shows per-page download progress for the issue being read. The catalog item is fetched again
	 * on every page event rather than taken from mCatalogItem.
	 */
	private final IssuePageDownloadedReceiver pageDownloadedReceiver = new IssuePageDownloadedReceiver() {

		@Override
		public void onIssuePageDownloaded(long issueId, long pageId,
				int pageNumber, int downloadedPages, int numPages, int progress) {
			ICatalogItem currentCatalogItem = VPApplication.getInstance()
					.getCatalogManager().getCatalog()
					.getIssue(mReaderConf.appId, mReaderConf.issueId, true);
			// Progress is shown only for this issue. In preview mode it is shown only when the
			// item's magazine id equals previewMagazineId, so other previews download without an
			// indicator.
			if (mReaderConf.issueId == issueId
					&& (!mReaderConf.previewModeEnabled || currentCatalogItem
							.getMagazineId().equals(previewMagazineId))) {
				mDownloadProgressBar.setVisibility(View.VISIBLE);
				mDownloadProgressBar.setIndeterminate(false);
				mDownloadProgressBar.setProgress(progress);
				mDownloadProgressLabel.setVisibility(View.VISIBLE);
				mDownloadProgressLabel.setText(progress + "%");
				// At 100 percent the bar and label stay on screen for 500 ms, then are hidden and
				// reset, so the final value is briefly visible.
				if (progress == 100) {
					mDownloadProgressBar.postDelayed(new Runnable() {

						@Override
						public void run() {
							mDownloadProgressBar.setIndeterminate(true);
							mDownloadProgressBar.setVisibility(View.GONE);
							mDownloadProgressLabel.setText("");
							mDownloadProgressLabel.setVisibility(View.GONE);
						}
					}, 500);
				}
			}
		}
	};

	/**
	 * Called from onResume; each receiver here has its match in unregisterReceivers, which onPause
	 * calls. extraPageLinkReceiver is created in createUI, so that method must have run first.
	 */
	private void registerReceivers() {

		downloadPauseReceiver.registerReceiver(this);
		downloadProgressReceiver.registerReceiver(this);
		downloadStartedReceiver.registerReceiver(this);
		downloadResultReceiver.registerReceiver(this);
		pageDownloadedReceiver.registerReceiver(this);
		mGotoPageReceiver.registerReceiver(this);
		mStartLinkPageReceiver.registerReceiver(this);
		mAdvertisingReceiver.registerReceiver(this);
		log.info("register receivers");
		editNoteRequestReceiver.registerReceiver(this);
		textOverlayRequestReceiver.registerReceiver(this);
		extraPageLinkReceiver.registerReceiver(this);

	}
	
	/**
	 * Mirrors registerReceivers from onPause, so no broadcast reaches the activity while it is
	 * paused.
	 */
	private void unregisterReceivers() {

		downloadPauseReceiver.unregisterReceiver(this);
		downloadProgressReceiver.unregisterReceiver(this);
		downloadStartedReceiver.unregisterReceiver(this);
		downloadResultReceiver.unregisterReceiver(this);
		pageDownloadedReceiver.unregisterReceiver(this);
		mGotoPageReceiver.unregisterReceiver(this);
		mStartLinkPageReceiver.unregisterReceiver(this);
		editNoteRequestReceiver.unregisterReceiver(this);
		textOverlayRequestReceiver.unregisterReceiver(this);
		extraPageLinkReceiver.unregisterReceiver(this);
		mAdvertisingReceiver.unregisterReceiver(this);

	}

	/**
	 * This is a receiver that handles banners changed notifications.
	 */
	AdvertisingReceiver mAdvertisingReceiver = new AdvertisingReceiver() {
		@Override
		public void onReceiveBannerSetChanged() {
		}

		@Override
		public void onReceiveSingleBannerChangedNotification(
				BannerPosition position) {

			// Only a change to the expandable footer position is acted on; other positions and
			// whole-set changes are ignored.
			if (BannerPosition.VIEWER_FOOTER_EXPANDABLE.equals(position)){
				log.info("received singleBannerChanged: " + position);
				showViewerFooterExpandable();
			}
		}
		@Override
		public void onReceiveBannerDownloadedNotification(
				String bannerSetName, BannerPosition position,
				BannerOrientation orientation, DownloadResult downloadResult) {

		}
	};

	/**
	 * Builds the configuration and shared services before createUI, because createUI and the
	 * Reader callbacks read mReaderConf, mConfig and mTracker. It then starts the issue or preview
	 * download and picks the tracking section.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		log.info("onCreate");
		pageChangeCount = 0;

		// mOnResumeFirstTime keeps the first onResume from sending page START events, since the
		// first onMoveToChild sends them. mIsLaunchingActivity is false because no child screen
		// has been opened yet.
		mOnResumeFirstTime = true;
		mIsLaunchingActivity = false;

		mReaderConf = new ReaderConfiguration(getIntent().getExtras(), this);
		mIssueManager = VPApplication.getInstance().getIssueManager();
		mConfig = VPApplication.getInstance().getVPConfiguration();
		mTracker = VPApplication.getInstance().getVPTracker2();
		mIsAdvertisingEnabled = mConfig.isAdvertisingEnabled();
		// With the default of 0, showBannerInterstitial shows a banner on the first page move
		// only, because the counter then grows past 0 and never matches again.
		mNumberOfSwipesForInsterstitial = mConfig.getIntForKey("banner.numberOfSwipeForInterstitial", 0);

		createUI(savedInstanceState);

		// -1 means no single issue was passed. The catalog item, summary check and download only
		// apply when an issue id is present, and an appId is then required.
		if (mReaderConf.issueId != -1L) {
			String currentAppId = mReaderConf.appId;
			if(currentAppId == null){
				throw new IllegalStateException("appId cannot be null");
			}
			ICatalog catalog = VPApplication.getInstance().getCatalogManager()
					.getCatalog();
			mCatalogItem = catalog.getIssue(currentAppId, mReaderConf.issueId,
					true);
			// Issues without a summary lose the index button here, even if indexEnabled left it
			// visible in createUI.
			hasSummary = mCatalogItem.hasSummary();
			log.debug("hasSummary: " + hasSummary);
			if (!hasSummary) {
				mIndexButton.setVisibility(View.GONE);
			}
			// Preview mode downloads only the preview content of the catalog item; otherwise the
			// full issue is requested.
			if (mReaderConf.previewModeEnabled) {
				IssueDownloadService.downloadIssuePreview(
						VPApplication.getInstance(), currentAppId, mCatalogItem);
			} else {
				IssueDownloadService.downloadIssue(
						VPApplication.getInstance(), currentAppId, mCatalogItem);
			}
		}
		
		// Any preview flag switches the section to VIEWER_PREVIEW. onResume and onPause send
		// issue-view events only for VIEWER.
		if(!mReaderConf.previewIssue && !mReaderConf.previewModeEnabled){
			mAppSection = VPAppSection.VIEWER;
		} else{
			mAppSection = VPAppSection.VIEWER_PREVIEW;
		}
		
		if(mCatalogItem != null){
			mTracker.trackAppSectionOpen(mAppSection, mCatalogItem);
		}
		
	}

	/**
	 * This viewer has been created from some other class. This method will set
	 * the right layout (the base one) and has to initialize all the UI in a way
	 * that is compatible with the features enabled or not enabled in this
	 * viewer
	 */
	public void createUI(Bundle savedInstanceState) {

		log.debug("create UI");
		// Everything below depends on this layout. Views are looked up first, then buttons for
		// disabled features are hidden, the Reader is built and positioned, and listeners are
		// attached last.
		setContentView(R.layout.activity_reader);

		mainContainer = (RelativeLayout) findViewById(R.id.main_reader_container);
		// ADVERTISING

		mInsterstitialBannerContainer = (LinearLayout) findViewById(R.id.squared_banner_container);
		mViewerFooterExpandableBannerViewContainer = (LinearLayout) findViewById(R.id.footer_expandable_container);


		/*
		 * Progress Bar
		 */
		mDownloadProgressBar = (ProgressBar) findViewById(R.id.progress_bar_viewer);
		mDownloadProgressLabel = (TextView) findViewById(R.id.progress_text_view_viewer);

		footerExpandableBannerView = (FooterExpandableBannerView) findViewById(R.id.reader_banner_footer_expandable);

		// Toolbar containers
		mToolbarBottomLeft = (LinearLayout) findViewById(R.id.toolbar_bottom_left_container);
		mToolbarBottomRight = (LinearLayout) findViewById(R.id.toolbar_bottom_right_container);
		mToolbarTopRight = (LinearLayout) findViewById(R.id.toolbar_top_right_container);
		pageLinkBack = (ImageView) findViewById(R.id.back_button);
		
		mAudioPlayerView = (VPAudioPlayerWidget) findViewById(R.id.audio_player_view);
		mMarkerToolbar = (VPMarkerToolbar) findViewById(R.id.marker_toolbar);

		// Bottom toolbars
		mHomeButton = (ToolbarImageButton) findViewById(R.id.homeButton);
		mBackButton = (ToolbarImageButton) findViewById(R.id.backButton);
		mRichTextButton = (ToolbarImageButton) findViewById(R.id.richTextButton);
		mSearchButton = (ToolbarImageButtonSelectable) findViewById(R.id.searchButton);
		mHelpButton = (ToolbarImageButton) findViewById(R.id.helpButton);
		mIndexButton = (ToolbarImageButton) findViewById(R.id.indexButton);
		mMosaicButton = (ToolbarImageButton) findViewById(R.id.mosaicButton);
		mSliderButton = (ToolbarImageButtonSelectable) findViewById(R.id.sliderButton);
		mBinderButton = (ToolbarImageButton) findViewById(R.id.binderButton);
		mShareButton = (ToolbarImageButton) findViewById(R.id.shareButton);
		mMarkerButton = (ToolbarImageButton) findViewById(R.id.markerButton );
		mPenButton = (ToolbarImageButton) findViewById(R.id.penButton);
		mNoteButton = (ToolbarImageButton) findViewById(R.id.noteButton);
		mBookmarkButton = (ToolbarImageButton) findViewById(R.id.bookmarkButton);
		mMarkAreasButton =(ToolbarImageButtonSelectable)findViewById(R.id.markAreasButton);

		mProgressBarContainer = (RelativeLayout) findViewById(R.id.container_progress);

		// Hide the buttons of disabled features

		if (mBackButton != null && !mReaderConf.backButtonEnabled) {
			mBackButton.setVisibility(View.GONE);
		}
		if (mRichTextButton != null && !mReaderConf.richTextEnabled) {
			mRichTextButton.setVisibility(View.GONE);
		}
		if (mBinderButton != null && !mReaderConf.binderEnabled) {
			mBinderButton.setVisibility(View.GONE);
		}
		if (mSearchButton != null && !mReaderConf.searchEnabled) {
			mSearchButton.setVisibility(View.GONE);
		}
		if (mShareButton != null && !mReaderConf.shareEnabled) {
			mShareButton.setVisibility(View.GONE);
		}
		if (mMarkerButton != null && !mReaderConf.markerEnabled) {
			mMarkerButton.setVisibility(View.GONE);
		}
		if (mPenButton != null && !mReaderConf.penEnabled) {
			mPenButton.setVisibility(View.GONE);
		}

		if (mNoteButton != null && !mReaderConf.notesEnabled) {
			mNoteButton.setVisibility(View.GONE);
		}
		if (mHelpButton != null && !mReaderConf.helpEnabled) {
			mHelpButton.setVisibility(View.GONE);
		}
		if (mBookmarkButton != null && !mReaderConf.bookmarkEnabled) {
			mBookmarkButton.setVisibility(View.GONE);
		}

		if (mIndexButton != null && !mReaderConf.indexEnabled) {
			mIndexButton.setVisibility(View.GONE);
		}
		if (mMosaicButton != null && !mReaderConf.mosaicEnabled) {
			mMosaicButton.setVisibility(View.GONE);
		}
		if (mSliderButton != null && !mReaderConf.sliderEnabled) {
			mSliderButton.setVisibility(View.GONE);
		}

		// Link-marker and page-link flags come from the global configuration, not from the intent
		// extras.
		isLinkMarkerEnabled = VPConfiguration.getInstance().getBooleanForKey("linkMarker.enabled",false);
		isLinkMarkerShowButton = VPConfiguration.getInstance().getBooleanForKey("linkMarker.showButton",false);
		isPageLinkDisappear = VPConfiguration.getInstance().getBooleanForKey("pageLink.disappear",false);
		log.debug("isLinkMarkerEnabled: " + isLinkMarkerEnabled + " isLinkMarkerShowButton: " + isLinkMarkerShowButton);
		
		// The mark-areas button stays visible only when link markers are enabled, the show-button
		// key is set and the intent enabled mark areas. If any one of these is missing, it is
		// hidden.
		if (mMarkAreasButton != null && (!isLinkMarkerEnabled || !isLinkMarkerShowButton || !mReaderConf.markAreasEnabled) ) {
			mMarkAreasButton.setVisibility(View.GONE);
		}

		// An anonymous Reader subclass. Its overrides connect page-change, settle and drawing
		// events to this activity; the touch and gesture overrides only delegate to Reader.
		mReaderView = new Reader(this) {
			
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return super.onSingleTapUp(e);
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				return super.onScroll(e1, e2, distanceX, distanceY);
			}
			
			@Override
			public boolean onScaleBegin(ScaleGestureDetector d) {
				return super.onScaleBegin(d);
			}
			
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				return super.onTouchEvent(event);
			}
			
			@Override
			protected void onChildSetup(int i, View v) {
				
				// && binds tighter than ||, so the areas layer is shown when link markers are
				// enabled and the button is either GONE or VISIBLE and selected. An INVISIBLE
				// button matches neither case.
				if (isLinkMarkerEnabled && mMarkAreasButton.getVisibility() == View.GONE || isLinkMarkerEnabled && (mMarkAreasButton.getVisibility() == View.VISIBLE && mMarkAreasButton.isSelected())) {	
					ReaderView readerView = ((ReaderView)v);
					if (readerView.pageViewLeft != null ) 
						readerView.pageViewLeft.showAreasLayer();
					if (readerView.pageViewRight != null ) 
						readerView.pageViewRight.showAreasLayer();
				}
			}
			
			// Runs when a new spread becomes current. It updates labels, the issue id, the ad view
			// space, page tracking, audio, the marker toolbar and the rich-text button, then
			// broadcasts the new left page and calls the activity's own onMoveToChild hook.
			@Override
			protected void onMoveToChild(int childIndex) {
				
				log.info("onMoveToChild " + childIndex);

				// Each move counts toward the interstitial. When advertising is on and the
				// landscape reader is at child 0, a precover banner tagged "preCover" fills the
				// left page view; onLeaveChild later finds it by that tag and removes it.
				if (mIsAdvertisingEnabled) {
					showBannerInterstitial();
					if(childIndex == 0 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && mIsAdvertisingEnabled){
						log.debug("PRECOVER SHOW");
						ViewGroup grp = mReaderView.getCurrentReaderView().pageViewLeft;
						BannerView viewerBannerPreCover = (BannerView)inflate(ReaderActivity.this, R.layout.view_banner_precover, null);
						viewerBannerPreCover.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
						viewerBannerPreCover.setTag("preCover");
						grp.addView(viewerBannerPreCover);
					}
				}
				mCurrentPages = mReaderView.getCurrentIPages();
				currentPagesChanged(mCurrentPages);
				
				// The issue id is reset, then taken from whichever page exists. When both exist
				// the right page wins, so a spread is assumed to hold pages of one issue.
				mIssueId = null;
				ArrayList<IPage> currentPages = new ArrayList<IPage>();
				IPage leftPage = mCurrentPages.first;
				IPage rightPage = mCurrentPages.second;
				List<Integer> pagesList = new ArrayList<Integer>();	
				if(leftPage != null){
					mIssueId = leftPage.getIssueId();
					currentPages.add(leftPage);
					pagesList.add(leftPage.getPosition());
				}
				if(rightPage != null){
					mIssueId = rightPage.getIssueId();
					currentPages.add(rightPage);
					pagesList.add(rightPage.getPosition());
				}
				// With a configured issue, the catalog item is that issue. Without one (-1), it is
				// looked up from the displayed page's issue, and the title label follows it.
				ICatalogItem currentCatalogItem = null;
				if(mReaderConf.issueId != -1){
					currentCatalogItem = VPApplication.getInstance().getCatalogManager().getCatalog().getIssue(
							mReaderConf.appId, mReaderConf.issueId, true);
				}
				if(mReaderConf.issueId == -1){
					currentCatalogItem = VPApplication.getInstance().getCatalogManager().getCatalog().getIssue(
							mReaderConf.appId, mIssueId, true);
					mIssueTitleLabel.setText(currentCatalogItem.getLabel());
				}
				// ADVERTISING
				Integer[] pages = pagesList.toArray(new Integer[0]);
				if(mReaderConf.issueId != -1){
					AdvertisingViewSpaceChangedReceiver.sendBroadcast(
							ReaderActivity.this, currentCatalogItem.getMagazineId(),
							currentCatalogItem.getIssueCode(), pages);
				}
				
				// Normally lastPagesShown is empty, so every visible page gets START. After a
				// rotation from a [3] portrait view to a [3, 4] spread, the new list is larger, 3
				// is removed, and only page 4 gets START. Going from [3, 4] back to [3] takes the
				// else branch, leaving 4 in lastPagesShown, and 4 gets END.
				if(currentPages.size() > lastPagesShown.size()){//show
					currentPages.removeAll(lastPagesShown);
					for(IPage p : currentPages){
						log.info("show page " + p);
						mTracker.trackPageView(mAppSection, currentCatalogItem, p, EventState.START);
					}

					mTracker.trackReaderView(mAppSection, currentCatalogItem, currentPages, EventState.START);
				}else{//leave
					lastPagesShown.removeAll(currentPages);
					for(IPage p : lastPagesShown){
						log.info("leave page " + p);
						mTracker.trackPageView(mAppSection, currentCatalogItem, p, EventState.END);
					}
					mTracker.trackReaderView(mAppSection, currentCatalogItem, currentPages, EventState.END);
				}
				
				// The rotation snapshot is used only once; later moves compare against an empty
				// list again.
				lastPagesShown = new ArrayList<IPage>();
				//Audio
				if (mAudioPlayerView != null && mAudioPlayerView.getCurrentState() != AudioPlayerState.IDLE) {
					mAudioPlayerView.reset();
					mAudioPlayerView.setVisibility(View.GONE);
				}
				//Marker
				if (mMarkerToolbar != null) {
					mMarkerToolbar.setVisibility(View.GONE);
				}
				//Audio Background
				PageView pageView = mReaderView.getCurrentReaderView().getPageViewLeft();
				if (pageView != null) {
					String backgroundAudioResourcePath = pageView.getBackgroundAudioResourcePath();
					IExtra backgroundAudioExtra = pageView.getExtraAudioBackground();
					if (backgroundAudioResourcePath != null && backgroundAudioExtra != null) {
						playAudioResource(backgroundAudioResourcePath, backgroundAudioExtra);
					}
				}
				//RichText
				if (mIssueId != null && mRichTextButton != null) {
					List<IArticle> articles = new ArrayList<IArticle>();
					List<IArticle> goodArticles = new ArrayList<IArticle>();
					if (leftPage != null) {
						articles.addAll(mIssueManager.getIssue().getArticlesForPagePosition(mIssueId, leftPage.getPosition()));
					}
					if (rightPage != null) {
						articles.addAll(mIssueManager.getIssue().getArticlesForPagePosition(mIssueId, rightPage.getPosition()));
					}
					for (IArticle a : articles) {
						File richtextArticleFile = VPApplication.getInstance().getFileManager().getIssueArticleFile(a.getIssueId(), a.getId());
						if (richtextArticleFile.length() > 0) {
							goodArticles.add(a);
						}
					}
					if (goodArticles != null && goodArticles.size() > 0) {
						mRichTextButton.setEnabled(true);
					} else {
						mRichTextButton.setEnabled(false);
					}
				}
				// If the left slot is empty, the right page is used for the broadcast, so a spread
				// that shows only a right page still reports its position.
				if(leftPage == null) {
					if (rightPage != null)
						leftPage = rightPage;
					else leftPage = null;
				}
				
				// selfGenerated is true, so mGotoPageReceiver ignores this broadcast and the
				// reader is not moved again by its own notification.
				if(leftPage != null){
					GotoPageReceiver.sendBroadcast(ReaderActivity.this, mReaderConf.appId, mIssueId, leftPage.getId(),leftPage.getPosition(),true);
				}
				ReaderActivity.this.onMoveToChild(childIndex);
			}
			
			// Runs when a spread stops being current. It hides the link-back arrow if configured,
			// removes the precover banner from child 0, and sends END for pages that are not in
			// the rotation snapshot.
			@Override
			protected void onLeaveChild(int childIndex) {
				super.onLeaveChild(childIndex);
				
				log.info("onLeaveChild " + childIndex);
				
				if(pageLinkBack.isShown() && isPageLinkDisappear)
					pageLinkBack.setVisibility(View.GONE);
				
				// Child 0 is where onMoveToChild may have added the precover banner; it is looked
				// up by tag and removed.
				if(childIndex == 0){
					log.debug("PRECOVER REMOVE");
					ViewGroup grp = mReaderView.getCurrentReaderView().pageViewLeft;
					BannerView viewerBannerPreCover = (BannerView) grp.findViewWithTag("preCover");
					grp.removeView(viewerBannerPreCover);
				}
				
				ICatalogItem currentCatalogItem;
				IPage leftPage = mCurrentPages.first;
				IPage rightPage = mCurrentPages.second;
				
				ArrayList<IPage> trackPage = new ArrayList<IPage>();
				
				// Pages listed in lastPagesShown were just carried over a rotation, so they get no
				// END here; the next onMoveToChild decides their tracking.
				if (leftPage != null) {
					Long leftPageId = leftPage.getId();
					if(!lastPagesShown.contains(leftPage)){
						log.info("leave page " + leftPageId);
						currentCatalogItem = VPApplication.getInstance().getCatalogManager().getCatalog().getIssue(
								mReaderConf.appId, leftPage.getIssueId(), true);
						mTracker.trackPageView(mAppSection, currentCatalogItem, leftPage, EventState.END);
						trackPage.add(leftPage);
					}
				}
				if (rightPage != null) {
					Long rightPageId = rightPage.getId();
					if(!lastPagesShown.contains(rightPage)){
						log.info("leave right page " + rightPageId);
						currentCatalogItem = VPApplication.getInstance().getCatalogManager().getCatalog().getIssue(
								mReaderConf.appId, rightPage.getIssueId(), true);
						mTracker.trackPageView(mAppSection, currentCatalogItem, rightPage, EventState.END);
						trackPage.add(rightPage);
					}
				}
				ReaderActivity.this.onLeaveChild(childIndex);
			}
			
			@Override
			protected void onSettle(View v) {
				log.info("onSettle called");
				// When the layout has settled down, and not flipping, add the
				// hq to ReaderView
				((ReaderView) v).addHq();
			}

			@Override
			protected void onUnsettle(View v) {
				log.info("onUnsettle called");
				// When something else has changed but has not yet called
				// onSettle,
				// remove the hq from ReaderView
				((ReaderView) v).removeHq();
			}

			// Called for views the reader no longer uses, so their page resources are freed before
			// the view is reused or dropped.
			@Override
			protected void onNotInUse(View v) {
				((ReaderView) v).releaseResources();
			}
			
			// Before each stroke the marker toolbar's current mode, delete state, colour, alpha
			// and thickness are pushed to the reader and page, so toolbar changes apply from the
			// next stroke on.
			@Override
			protected void onStartDraw(PageView pageView) {
				
				super.onStartDraw(pageView);
				
				mReaderView.setManhattanMode(ReaderActivity.this.mMarkerToolbar.isManhattanMode());
				mReaderView.setDeleteMode(ReaderActivity.this.mMarkerToolbar.isDeleteActive());
				pageView.prepareDraw(mMarkerToolbar.getSelectedColor().getColor(), mMarkerToolbar.getSelectedAlpha(), mMarkerToolbar.getSelectedThickness().getThickness());
			}
			@Override
			public boolean onInterceptTouchEvent(MotionEvent event) {
				return super.onInterceptTouchEvent(event);
			}
		};

		// Continuous mode is on unless "viewer.enableContinuousMode" is set to false.
		boolean continuousMode = mConfig.getBooleanForKey("viewer.enableContinuousMode", true);
		mReaderView.setContinuousMode(continuousMode);

		mReaderAdapter = new ReaderPageAdapter(this, mReaderView, mReaderConf);
		mReaderView.setAdapter(mReaderAdapter);
		// A saved position, which onSaveInstanceState stores already shifted down by one,
		// overrides the position from the intent.
		int pagePosition = mReaderConf.pagePosition;
		if (savedInstanceState != null) {
			pagePosition = savedInstanceState.getInt(SAVE_INSTANCE_PAGE_POSITION, mReaderConf.pagePosition);
			log.debug("restore saved page position: " + pagePosition);
		}
		// Positions the reader before it is attached to the container, so the first layout already
		// shows the requested page.
		gotoPage(pagePosition);

		mReaderContainer = (LinearLayout) findViewById(R.id.reader_container);
		mReaderContainer.addView(mReaderView);
		
		mPopupContainer = (PopupContainer) findViewById(R.id.popup_container);
		// Popup ids are PopupIdentifier ordinals. The range check skips popups whose id is not one
		// of them, such as -1.
		mPopupContainer.setOnHidePopupListener(new OnHidingPopupListener() {
			
			@Override
			public void onHidingPopup(Popup popup) {
				log.debug("onHidePopup");
				int popupId = popup.getId();
				if(popupId > -1 && popupId < PopupIdentifier.values().length){
					PopupIdentifier popupIdentifier = PopupIdentifier.values()[popupId];
					// Closing the slider popup any way, including by tapping outside, clears the
					// slider button's selected state so actionSlider will open it again on the
					// next tap.
					if(popupIdentifier == PopupIdentifier.SLIDER){
						mSliderButton.setSelected(false);
					}
				}
			}
		});
		mPopupContainer.setOnShowPopupListener(new OnShowingPopupListener() {
			
			@Override
			public void onShowingPopup(Popup popup) {
				log.debug("onShowPopup");
				// Showing any popup first ends a drawing session without committing it.
				hideMarker(false);
				int popupId = popup.getId();
				if(popupId > -1 && popupId < PopupIdentifier.values().length){
					PopupIdentifier popupIdentifier = PopupIdentifier.values()[popupId];
					if(popupIdentifier == PopupIdentifier.SLIDER && mCatalogItem != null){
						mTracker.trackAppSectionOpen(mAppSection, mCatalogItem);
					}
				}
			}
		});

		// Clears the drawn paths on each page of the current spread that has a page object; null
		// pages are skipped.
		mMarkerToolbar.setOnDeleteAllClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Pair<IPage, IPage> pages = mReaderView.getCurrentIPages();

				IPage leftPage = pages.first;
				IPage rightPage = pages.second;
				if (leftPage != null) {
					mReaderView.getCurrentReaderView().getPageViewLeft()
					.cancelPathsAndInvalidate();

				}
				if (rightPage != null) {
					mReaderView.getCurrentReaderView().getPageViewRight()
					.cancelPathsAndInvalidate();
				}
			}
		});
		
		mToolbarTop = findViewById(R.id.toolbar_top);
		mToolbarBottom = findViewById(R.id.toolbar_bottom);
		mToggleToolbarsButton = (ImageButton) findViewById(R.id.toggle_toolbars_button);
		// Lifts the toggle button by half the toolbar height.
		RelativeLayout.LayoutParams params = (LayoutParams) mToggleToolbarsButton.getLayoutParams();
		params.setMargins(0, 0, 0, (int) (getResources().getDimension(R.dimen.toolbar_size)/2));
		mToggleToolbarsButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleToolbarsAnimated();
			}
		});

		// The marker toolbar's done button commits the drawing, like the save button below.
		mMarkerToolbar.setOnDoneClickListener(new OnDoneClickListener() {

			@Override
			public void onDone() {
				log.debug("mMarkerToolbar onDone");
				closeMarker(true);

			}
		});

		selectionView = (View) findViewById(R.id.selection_view);
		// Tapping the selection overlay dismisses it without choosing a page.
		selectionView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				selectionView.setVisibility(View.GONE);

			}
		});

		closeMarkerContainer = (LinearLayout) findViewById(R.id.close_marker_container);
		closeMarker = (Button) findViewById(R.id.close_marker_btn);
		// The close button discards the drawing (commit false); the save button below keeps it
		// (commit true).
		closeMarker.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				log.debug("closeMarker()");
				closeMarker(false);

			}
		});

		saveMarkerContainer = (LinearLayout) findViewById(R.id.save_marker_container);
		saveMarker = (Button) findViewById(R.id.save_marker_btn);
		saveMarker.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				log.debug("saveMarker()");
				closeMarker(true);

			}
		});

		pageSelectionNumberLeft = (TextView) findViewById(R.id.label_page_left);
		pageSelectionNumberRight = (TextView) findViewById(R.id.label_page_right);		
		mPagesCountLabel = (TextView) findViewById(R.id.page_count_txt);
		
		mIssueTitleLabel = (TextView) findViewById(R.id.book_name_txt);
		// Looks for the catalog item in the issue manager first, otherwise in the catalog
		ICatalogItem currentCatalogItem = mIssueManager.getIssue().getCatalogItem();
		long currentCatalogItemId = mReaderConf.issueId;
		// The catalog is consulted only when the issue manager has no item and an issue id is
		// configured; the label is set only if it is not null.
		if(currentCatalogItem == null && currentCatalogItemId != -1){
			currentCatalogItem = VPApplication.getInstance().getCatalogManager()
					.getCatalog().getIssue(mReaderConf.appId, Long.valueOf(currentCatalogItemId));		
		}
		if(currentCatalogItem != null){
			String bookNameLabel = currentCatalogItem.getLabel();
			if(bookNameLabel != null){
				mIssueTitleLabel.setText(bookNameLabel);
			}
		}

		//Tools Popup of Smartphone and Tablet
		smartphoneToolsButton = (ToolbarImageButton) findViewById(R.id.toolsButton);
		// Preview mode hides the smartphone tools button.
		if (smartphoneToolsButton != null && mReaderConf.previewModeEnabled) {
			smartphoneToolsButton.setVisibility(View.GONE);
		}
		//Issue Tools
		issueToolsButton = (ToolbarImageButton) findViewById(R.id.issueToolsButton);
		// The issue tools button is hidden when there is no single issue, or when the issue's
		// "tools.json" does not parse to a tool list.
		if (mReaderConf.issueId == -1 ||
				(issueToolsButton != null && (IssueToolsParser.parse(
						VPApplication.getInstance().getFileManager().getIssueToolsFile(mReaderConf.issueId, "tools.json").toString()) == null) ) ) {
			issueToolsButton.setVisibility(View.GONE);
		}
		
		// The expandable footer container is made visible at creation as well as whenever the
		// footer banner changes.
		showViewerFooterExpandable();

		// Created here rather than as a field initializer; registerReceivers needs it to exist
		// when onResume runs.
		extraPageLinkReceiver = new ExtraPageLinkReceiver() {

			@Override
			public void onReceive() {
				log.debug("extraPageLinkReceiver");
				pageLinkBack.setVisibility(View.VISIBLE);
			}
		};
	}
	
	/**
	 * The counter is checked before it is incremented. With N = 3 it goes 0, 1, 2, 3; the fourth
	 * move matches, shows the banner, resets to 0 and increments to 1, and after that every third
	 * move shows one.
	 */
	protected void showBannerInterstitial() {

		if (pageChangeCount == mNumberOfSwipesForInsterstitial) {
			showSquaredBannerView();
			pageChangeCount = 0;
		}

		pageChangeCount++;
	}

	/**
	 * mOnResumeFirstTime is true only until the first onResume ends. mIsLaunchingActivity is set
	 * by the startActivity overrides and cleared at the end of onResume, so issue-view tracking
	 * continues while a child screen is open.
	 */
	private boolean mOnResumeFirstTime;
	private boolean mIsLaunchingActivity;
	
	/**
	 * Marking the toggle as selected makes the following toggle take the hide branch, so the
	 * reader opens with both toolbars hidden and the button unselected.
	 */
	@Override
	public void onAttachedToWindow() {
		
		super.onAttachedToWindow();

		mToggleToolbarsButton.setSelected(true);
		toggleToolbarsAnimated();
		
	}
	
	/**
	 * The toggle button's selected state means the toolbars are shown. Visibility changes at once,
	 * a 300 ms slide animates the change, and the button's state is flipped at the end.
	 */
	protected void toggleToolbarsAnimated() {
		
		log.debug("toggleToolbarsAnimated");
		final boolean isSelected = mToggleToolbarsButton.isSelected();
		int topBarFromY, topBarToY;
		int bottomBarFromY, bottomBarToY;
		// Hiding slides the top bar from its top offset to minus its height, for example from 0 to
		// -56 for a 56 px bar. The bottom bar goes from 0 down by its own height. Open popups are
		// closed.
		if(isSelected){
			
			topBarFromY = mToolbarTop.getTop();
			topBarToY = -mToolbarTop.getHeight();
			mToolbarTop.setVisibility(View.GONE);
			
			bottomBarFromY = 0;
			bottomBarToY = mToolbarBottom.getHeight();
			mToolbarBottom.setVisibility(View.GONE);
			
			log.debug("HIDE - TOP FROM " + topBarFromY + " TO " + topBarToY);
			log.debug("HIDE - BOTTOM FROM " + bottomBarFromY + " TO " + bottomBarToY);
			
			mPopupContainer.hide();
			
		}else{
			
			topBarFromY = -mToolbarTop.getHeight();
			topBarToY = mToolbarTop.getTop();
			mToolbarTop.setVisibility(View.VISIBLE);
			
			bottomBarFromY = mToolbarBottom.getHeight();
			bottomBarToY = 0;
			mToolbarBottom.setVisibility(View.VISIBLE);
			
			log.debug("SHOW - TOP FROM " + topBarFromY + " TO " + topBarToY);
			log.debug("SHOW - BOTTOM FROM " + bottomBarFromY + " TO " + bottomBarToY);
			
		}
		
		// ABSOLUTE offsets are pixels relative to the view's own position. setFillAfter keeps the
		// final offset until the end listener clears the animation.
		TranslateAnimation toolbarTopAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, topBarFromY, Animation.ABSOLUTE, topBarToY);
		toolbarTopAnimation.setDuration(300);
		toolbarTopAnimation.setFillAfter(true);
		
		TranslateAnimation toolbarBottomAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, bottomBarFromY, Animation.ABSOLUTE, bottomBarToY);
		
		toolbarBottomAnimation.setFillAfter(true);
		toolbarBottomAnimation.setDuration(300);
		// Clearing the animation at the end drops the fill-after offset, so visibility alone then
		// decides what is seen.
		toolbarBottomAnimation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				mToolbarBottom.clearAnimation();
			}
		});
		
		toolbarTopAnimation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			// The visibility set before the animation decides which hook runs; hiding also
			// dismisses the selection overlay through onToolbarsHide.
			@Override
			public void onAnimationEnd(Animation animation) {
				mToolbarTop.clearAnimation();
				if(mToolbarTop.getVisibility() == View.GONE){
					onToolbarsHide();
				}else{
					onToolbarsShow();
				}
			}
		});
		mToolbarTop.startAnimation(toolbarTopAnimation);
		mToolbarBottom.startAnimation(toolbarBottomAnimation);
		mToggleToolbarsButton.setSelected(!isSelected);
	}
	/*
	 * HELPERS
	 */	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are routed by request code. REQUEST_CODE_GOTO_PAGE and 170 carry a page position
		// to jump to, 100 carries note actions, and the overlay request code carries text-overlay
		// actions. Each note action updates only a page view that is part of the current spread.
		super.onActivityResult(requestCode, resultCode, data);
		log.debug("onActivityResult requestCode: " + requestCode
				+ ", resultCode: " + resultCode);

		// 170: the rich text activity (actionRichText) returns its article's page the same way.
		if(requestCode == REQUEST_CODE_GOTO_PAGE || requestCode == 170){
			// A missing position extra gives -1; the value goes to gotoPage without the shift by
			// one that mGotoPageReceiver applies.
			if (resultCode == RESULT_OK && data != null) {
				int pagePosition = data.getIntExtra(EXTRA_INTENT_PAGE_POSITION, -1);
				gotoPage(pagePosition);
			}
		}
		else if(requestCode == 100){
			// The note editors return "action" and "extraNoteId". A new note is found again
			// through the issue, while a deleted note's page id comes from the "object_id" extra.
			if(resultCode == RESULT_OK){
				Bundle extras = data.getExtras();
				String action = extras.getString("action");
				int noteId = extras.getInt("extraNoteId");
				if(action.equals("drag_note")){
					IIssue issue = mIssueManager.getIssue();
					INote note = issue.getNoteForId(noteId);
					Long pageId = note.getObjectId();
					PageView pageView = null;
					log.debug("Handling new note Drag&Drop, pageId:" + pageId + " - pagesFirst: "+(mCurrentPages.first!=null ? mCurrentPages.first.getId() : null)+" pagesSecond:"+(mCurrentPages.second!=null ? mCurrentPages.second.getId(): null));
					// A page id is matched against both sides of the spread. When it matches
					// neither, pageView stays null and the change shows only after the page is
					// rebuilt.
					if (mCurrentPages.first != null && mCurrentPages.first.getId().compareTo(pageId)==0) {
						pageView = getReader().getCurrentReaderView().getPageViewLeft();
					} else if (mCurrentPages.second != null && mCurrentPages.second.getId().compareTo(pageId)==0) {
						pageView = getReader().getCurrentReaderView().getPageViewRight();
					}
					
					if (pageView != null) {
						log.debug("note added");
						// The new note view is put into drag mode at once so it can be placed on
						// the page; a tracking event follows only when a catalog item exists.
						PunctualNoteView noteView = pageView.addNote(note);
						noteView.prepareForDrag();
						if(mCatalogItem != null){
							mTracker.trackPageNote(mCatalogItem, pageView.mPdfPage.pageData);
						}
					}
					
				} else if(action.equals("delete_note")){
					PageView pageView = null;
					Long pageId = extras.getLong("object_id");
					log.debug("Handling new note Drag&Drop, pageId:" + pageId + " - pagesFirst: "+(mCurrentPages.first!=null ? mCurrentPages.first.getId() : null)+" pagesSecond:"+(mCurrentPages.second!=null ? mCurrentPages.second.getId(): null));
					if (mCurrentPages.first != null && mCurrentPages.first.getId().compareTo(pageId)==0) {
						pageView = getReader().getCurrentReaderView().getPageViewLeft();
					} else if (mCurrentPages.second != null && mCurrentPages.second.getId().compareTo(pageId)==0) {
						pageView = getReader().getCurrentReaderView().getPageViewRight();
					}
					
					if (pageView != null) {
						log.debug("note removed");
						pageView.removeNote(noteId);
					}
				}
			}
		}else if(requestCode == TextOverlayNoteFlowActivity.TEXT_OVERLAY_NOTE_REQUEST_CODE && resultCode == RESULT_OK) {
			// Text overlays follow the same pattern with three actions: drag adds a view ready to
			// drag, delete removes it by id, and edit refreshes an existing view from the stored
			// note.
			Bundle extras = data.getExtras();
			String action = extras.getString("action");
			if(action.equals("drag_note")){
				int textOverlayNoteId = extras.getInt("extraNoteId");
				IIssue issue = VPApplication.getInstance().getIssueManager().getIssue();
				INote note = issue.getNoteForId(textOverlayNoteId);
				Long pageId = note.getObjectId();
				PageView pageView = null;
				log.debug("Handling new note Drag&Drop, pageId:" + pageId + " - pagesFirst: "+(mCurrentPages.first!=null ? mCurrentPages.first.getId() : null)+" pagesSecond:"+(mCurrentPages.second!=null ? mCurrentPages.second.getId(): null));
				if (mCurrentPages.first != null && mCurrentPages.first.getId().compareTo(pageId)==0) {
					pageView = getReader().getCurrentReaderView().getPageViewLeft();
				} else if (mCurrentPages.second != null && mCurrentPages.second.getId().compareTo(pageId)==0) {
					pageView = getReader().getCurrentReaderView().getPageViewRight();
				}
				if (pageView != null) {
					TextOverlayNoteView textOverlayNoteView = pageView.addTextOvelayNote(note);
					textOverlayNoteView.prepareForDrag();
				}
			}
			else if(action.equals("delete_note")){
				// For deletion the page id comes from the "object_id" extra rather than from the
				// note, which the flow has already deleted.
				int textOverlayNoteId = extras.getInt("extraNoteId");
				PageView pageView = null;
				Long pageId = extras.getLong("object_id");
				log.debug("Handling new note Drag&Drop, pageId:" + pageId + " - pagesFirst: "+(mCurrentPages.first!=null ? mCurrentPages.first.getId() : null)+" pagesSecond:"+(mCurrentPages.second!=null ? mCurrentPages.second.getId(): null));
				if (mCurrentPages.first != null && mCurrentPages.first.getId().compareTo(pageId)==0) {
					pageView = getReader().getCurrentReaderView().getPageViewLeft();
				} else if (mCurrentPages.second != null && mCurrentPages.second.getId().compareTo(pageId)==0) {
					pageView = getReader().getCurrentReaderView().getPageViewRight();
				}
				if (pageView != null) {
					pageView.removeTextOverlayNote(textOverlayNoteId);
				}
			}
			else if(action.equals("edit_note")){
				// Edit reloads the stored note and hands it to the page view, so the view shows
				// the saved text.
				int textOverlayNoteId = extras.getInt("extraNoteId");
				IIssue issue = VPApplication.getInstance().getIssueManager().getIssue();
				INote note = issue.getNoteForId(textOverlayNoteId);
				Long pageId = note.getObjectId();
				PageView pageView = null;
				log.debug("Handling new note Drag&Drop, pageId:" + pageId + " - pagesFirst: "+(mCurrentPages.first!=null ? mCurrentPages.first.getId() : null)+" pagesSecond:"+(mCurrentPages.second!=null ? mCurrentPages.second.getId(): null));
				if (mCurrentPages.first != null && mCurrentPages.first.getId().compareTo(pageId)==0) {
					pageView = getReader().getCurrentReaderView().getPageViewLeft();
				} else if (mCurrentPages.second != null && mCurrentPages.second.getId().compareTo(pageId)==0) {
					pageView = getReader().getCurrentReaderView().getPageViewRight();
				}
				if (pageView != null) {
					pageView.editTextOvelayNote(textOverlayNoteId,note);
				}
			}
		}
	}

	/*
	 * ACTIVITY Cycle
	 */
	@Override
	protected void onResume() {
		 // The progress overlay that share and rich text show before launching another screen is
		 // hidden on return.
		 mProgressBarContainer.setVisibility(View.GONE);
		super.onResume();
		log.info("onResume");
		// Issue-view START is skipped when returning from a child screen, because onPause skipped
		// the matching END when that screen was launched.
		if(!mIsLaunchingActivity && mAppSection == VPAppSection.VIEWER && mCatalogItem != null){
			mTracker.trackIssueView(mAppSection, mCatalogItem, "1", EventState.START);
		}
		// On every resume except the first, the pages still on screen get START again, matching
		// the END events onPause sent.
		if(!mOnResumeFirstTime && (mCurrentPages != null && mCatalogItem != null) ){
			IPage firstPage = mCurrentPages.first;
			IPage secondPage = mCurrentPages.second;
			ArrayList<IPage> trackPage = new ArrayList<IPage>();
			if(firstPage != null){
				mTracker.trackPageView(mAppSection, mCatalogItem, firstPage, EventState.START);
				trackPage.add(firstPage);
			}
			if(secondPage != null){
				mTracker.trackPageView(mAppSection, mCatalogItem, secondPage, EventState.START);
				trackPage.add(secondPage);
			}
			if(trackPage != null) {
				mTracker.trackReaderView(mAppSection, mCatalogItem, trackPage, EventState.START);
			}
		}
		registerReceivers();
		
		// Both flags are cleared only after tracking and registration, so the checks above see the
		// values from before this resume.
		mOnResumeFirstTime = false;
		mIsLaunchingActivity = false;
	}

	/**
	 * Ends page tracking for the visible spread, ends issue-view tracking unless a child screen is
	 * being launched, unregisters the receivers and stores the reading position.
	 */
	@Override
	protected void onPause() {
		log.info("onPause");
		
		// The left page is preferred for the stored position; the right page is used only when
		// there is no left page.
		IPage persistPage = null;

		if(mCurrentPages != null && mCatalogItem != null){
			IPage leftPage = mCurrentPages.first;
			IPage rightPage = mCurrentPages.second;				
			ArrayList<IPage> trackPage = new ArrayList<IPage>();
			if (leftPage != null) {
				log.info("leave left page " + leftPage.getId());

				mTracker.trackPageView(mAppSection, mCatalogItem, leftPage, EventState.END);
				trackPage.add(leftPage);
				persistPage = leftPage;
			} 
			if (rightPage != null) {
				log.info("leave right page " + rightPage.getId());

				mTracker.trackPageView(mAppSection, mCatalogItem, rightPage, EventState.END);
				trackPage.add(rightPage);
				if(persistPage == null){
					persistPage = rightPage;
				}
			}
			if(trackPage != null) {
				mTracker.trackReaderView(mAppSection, mCatalogItem, trackPage, EventState.END);
			}
		}
		if(!mIsLaunchingActivity && mAppSection == VPAppSection.VIEWER && mCatalogItem != null){
			mTracker.trackIssueView(mAppSection, mCatalogItem, "1", EventState.END);
		}
		unregisterReceivers();
		if (persistPage != null) {
			persistPagePosition(persistPage);
		}
		super.onPause();
	}

	/**
	 * Stores the page position in the "viewer_pages" preferences under the issue id as a string,
	 * for example key "42" with value 7. A later entry for the same issue overwrites it.
	 */
	private void persistPagePosition(IPage page) {
		log.info("persist page position: " + page.getPosition());
		SharedPreferences prefs = VPApplication.getInstance()
				.getSharedPreferences(PAGES_PREFERENCES, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putInt(String.valueOf(page.getIssueId()), page.getPosition());
		// commit writes synchronously, so the position is stored before onPause finishes.
		editor.commit();
	}
	
	@Override
	protected void onStop() {
		log.info("onStop");
		super.onStop();
	}
	
	/**
	 * Stops audio, frees each ReaderView child's resources and clears the shared issue manager
	 * before the activity goes away.
	 */
	@Override
	public void onDestroy() {
		log.info("onDestroy");
		if (mAudioPlayerView != null) {
			stopAudioResource();
		}
		for (int i = 0; i < mReaderView.getChildCount(); i++) {
			View v = mReaderView.getChildAt(i);
			if (v instanceof ReaderView) {
				ReaderView rv = (ReaderView) v;
				rv.releaseResources();
			}
		}
		VPApplication.getInstance().getIssueManager().clear();
		super.onDestroy();
	}
	
	@Override
	public void finish() {
		log.info("finish");
		super.finish();
	}
	
	@Override
	public void onBackPressed() {
		log.info("onBackPressed");
		super.onBackPressed();
	}
	/**
	 * Before the layout changes, the visible pages are copied into lastPagesShown for
	 * onMoveToChild. An open marker is committed and closed, and the selection overlay and tool
	 * popups are closed. An open screen capture is discarded and the toolbars come back.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		log.info("onConfigurationChanged");
		
		if(mCurrentPages != null){
			IPage leftPage = mCurrentPages.first;
			IPage rightPage = mCurrentPages.second;
			lastPagesShown = new ArrayList<IPage>();
			if(leftPage != null){
				log.info("current page "+leftPage.getId());
				lastPagesShown.add(leftPage);
			}
			if(rightPage != null){
				log.info("current right page "+rightPage.getId());
				lastPagesShown.add(rightPage);
			}
			
			// A rotated layout would not fit the drawing overlay, so the drawing is saved and the
			// normal toolbars return.
			if(mMarkerToolbar.getVisibility() == View.VISIBLE){
				closeMarker(true);
				mToolbarBottomLeft.setVisibility(View.VISIBLE);

			}
			if(selectionView != null){
				selectionView.setVisibility(View.GONE);
			}
			hideSmartphoneToolsPopup();
			hideCancelSaveButton();
		}
		if(screenCaptureMode){
			log.debug("onConfigurationChanged: screenCaptureMode true");
			closeScreenCapture();
			showToolbar();
		}
		if(mCatalogItem != null){
			if(mCatalogItem != null){
				mTracker.trackDeviceRotation(mAppSection, mCatalogItem);				
			}
		}
		
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * The same string as EXTRA_INTENT_PAGE_POSITION and READER_PAGE_POSITION.
	 */
	private static final String SAVE_INSTANCE_PAGE_POSITION = "pagePosition";
	/**
	 * Saves the left page's position minus one, so that createUI's gotoPage matches the shift
	 * mGotoPageReceiver applies. A left page at position 7 is saved as 6; with no left page, 0 is
	 * saved.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		log.info("onSaveInstanceState");
		IPage page = mCurrentPages.first;
		int pagePosition = 0;
		if (page != null) {
			pagePosition = page.getPosition()-1;
		}
		log.debug("save Page Position: " + pagePosition);
		outState.putInt(SAVE_INSTANCE_PAGE_POSITION, pagePosition);
		outState.putInt(ASPECT_RATIO_X, mAspectRatioX);
		outState.putInt(ASPECT_RATIO_Y, mAspectRatioY);
		super.onSaveInstanceState(outState);
	}
	/**
	 * Restores the crop aspect ratio; a missing key gives 0.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		log.info("onRestoreInstanceState");
		
		mAspectRatioX = savedInstanceState.getInt(ASPECT_RATIO_X);
		mAspectRatioY = savedInstanceState.getInt(ASPECT_RATIO_Y);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		log.warn("****** WARNING!!! onLowMemory!!!!");
	}

	/*
	 * ACTIVITY Cycle HELPERS
	 */
	protected void trackShowPage() {
		// noop
	}

	protected void trackLeavePage() {
		// noop
	}

	protected void onToolbarsShow() {
			
		// noop
	}

	/**
	 * Hiding the toolbars also dismisses the page selection overlay, which belongs to the tool
	 * actions.
	 */
	protected void onToolbarsHide() {
		if(selectionView != null){
			selectionView.setVisibility(View.GONE);
		}
	}

	/**
	 * The popup is only dismissed on phones; on tablets this does nothing.
	 */
	protected void hideSmartphoneToolsPopup() {
		if (!VPUtilities.isTablet() && smartphoneToolsPopup != null
				&& smartphoneToolsPopup.isShowing()) {
			smartphoneToolsPopup.dismiss();
		}
	}
	
	protected void hideIssueToolsPopup() {
		issueToolsPopup.dismiss();
	}

	/*
	 * BOTTOM TOOLBAR LEFT
	 */
	public void actionHome(View v) {
		// Leaving the reader goes through finish, so onPause stores the reading position.
		log.debug("actionHome");
		if(mCatalogItem != null){
			mTracker.trackViewerToolInteraction(mCatalogItem, ViewerTool.HOME);
		}
		finish();
	}
	
	public void actionBack(View v) {
		log.debug("actionBack");
		// Only a recorded link start triggers the jump, and the back arrow is hidden once it is
		// used.
		if(previousPageDiplayed != -1){
			log.debug("previousPageDiplayed: "+ previousPageDiplayed);
			GotoPageReceiver.sendBroadcast(ReaderActivity.this, mReaderConf.appId, mIssueId, null, previousPageDiplayed);
			pageLinkBack.setVisibility(View.GONE);
		}
	}

	public void actionHelp(View v) {
		log.debug("actionHelp");
		if(mCatalogItem != null){
			mTracker.trackViewerToolInteraction(mCatalogItem, ViewerTool.HELP);
		}
		Intent i = new Intent(this, HelpActivity.class);
		startActivity(i);
	}

	/**
	 * Index, mosaic and search all return through REQUEST_CODE_GOTO_PAGE, and onActivityResult
	 * jumps to the page position they return.
	 */
	public void actionIndex(View v) {
		log.info("actionIndex");
		if(mCatalogItem != null){
			mTracker.trackViewerToolInteraction(mCatalogItem, ViewerTool.INDEX);
		}
		Intent i = new Intent(this, IndexActivity.class);
		startActivityForResult(i, REQUEST_CODE_GOTO_PAGE);
	}

	public void actionMosaic(View v) {
		log.info("actionMosaic");
		if(mCatalogItem != null){
			mTracker.trackViewerToolInteraction(mCatalogItem, ViewerTool.MOSAIC);
		}
		IPage leftPage = mCurrentPages.first;
		IPage rightPage = mCurrentPages.second;
		// The mosaic opens at the left page's position, otherwise at the right page's, or at -1
		// when neither exists.
		int pagePosition = -1;
		if (leftPage != null) {
			pagePosition = leftPage.getPosition();
		} else if (rightPage != null) {
			pagePosition = rightPage.getPosition();
		}
		log.info("pagePosition " + pagePosition);
		Intent i = new Intent(this, MosaicActivity.class);
		i.putExtra(ReaderActivity.EXTRA_INTENT_PAGE_POSITION, pagePosition);
		startActivityForResult(i, REQUEST_CODE_GOTO_PAGE);
	}

	public void actionSearch(View v) {
		log.info("actionSearch");
		if(mCatalogItem != null){
			mTracker.trackViewerToolInteraction(mCatalogItem, ViewerTool.SEARCH);
		}
		Intent i = new Intent(this, SearchActivity.class);
		// Passes mIssueId, which is null until the first onMoveToChild has run.
		i.putExtra("issueId", mIssueId);
		startActivityForResult(i, REQUEST_CODE_GOTO_PAGE);
	}

	/**
	 * Toggles the slider button and opens or closes the slider popup. The popup's id is the SLIDER
	 * ordinal, so the popup container listeners can recognise it.
	 */
	public void actionSlider(View v) {
		log.info("actionSlider");
		
		if(mCatalogItem != null){
			mTracker.trackViewerToolInteraction(mCatalogItem, ViewerTool.SLIDER);
		}
		
		boolean isSelected = ((ToolbarImageButtonSelectable) v).isSelected();
		((ToolbarImageButtonSelectable) v).setSelected(!isSelected);
		
		if(!isSelected){
			IPage leftPage = mCurrentPages.first;
			IPage rightPage = mCurrentPages.second;
			SliderPopup sliderView = new SliderPopup(this,((ToolbarImageButtonSelectable)v));
			sliderView.setId(PopupIdentifier.SLIDER.ordinal());
			int pagePosition = -1;
			if (leftPage != null) {
				pagePosition = leftPage.getPosition();
			} else if (rightPage != null) {
				pagePosition = rightPage.getPosition();
			}
			// Integer division gives the slider item, so positions 6 and 7 both open item 3.
			sliderView.getViewPager().setCurrentItem(pagePosition/2);
			mPopupContainer.addPopup(sliderView, PopupPosition.CENTER_HORIZONTAL_ALIGN_BOTTOM);
		}else{
			mPopupContainer.hide();
		}
		
	}

	/**
	 * Ordinals of this enum are used as popup ids; the container listeners reject ids outside 0 to
	 * values().length - 1.
	 */
	private static enum PopupIdentifier {
		SLIDER;
	}	

	/*
	 * 
	 * SMARTPHONE TOOLS
	 */
	public void actionSmartphoneTools(View view) {
		log.debug("actionTools");
		// The popup is rebuilt each time it opens, so it always matches the current orientation
		// and feature flags.
		if (smartphoneToolsPopup != null && smartphoneToolsPopup.isShowing()) {
			hideSmartphoneToolsPopup();
		} else {
			createSmartphoneTools();
			smartphoneToolsPopup.showAsDropDown(smartphoneToolsButton, 0, VPUtilities.dpToPx(smartphoneToolsButton.getContext(), 2));
		}
	}

	/*
	 * BOTTOM TOOLBAR RIGHT
	 */
	public void actionRichText(View v) {
		// Collects the articles on the visible pages, keeps those with a non-empty file, and opens
		// one article directly or several in the article flow. Both paths use request 170, so a
		// page position in the result moves the reader.
		log.debug("actionRichText");
		if(mCatalogItem != null){
			mTracker.trackViewerToolInteraction(mCatalogItem, ViewerTool.RICHTEXT);
		}
		// The progress overlay is shown only in portrait; onResume hides it again on return.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
		   mProgressBarContainer.setVisibility(View.VISIBLE);
		}else{
			mProgressBarContainer.setVisibility(View.GONE);
		}
		IPage leftPage = mCurrentPages.first;
		IPage rightPage = mCurrentPages.second;
		// The HashSet merges articles that appear on both pages. articlesIds then also drops any
		// article whose id is already accepted, and the LinkedHashSet keeps the order in which
		// articles were accepted.
		Set<IArticle> unfilteredArticles = new HashSet<IArticle>();
		Set<IArticle> goodArticles = new LinkedHashSet<IArticle>();
		Long issueId = mIssueManager.getIssue().getCatalogItem().getId();
		if (leftPage != null) {
			unfilteredArticles.addAll(mIssueManager.getIssue().getArticlesForPagePosition(issueId, leftPage.getPosition()));
		}
		if (rightPage != null) {
			unfilteredArticles.addAll(mIssueManager.getIssue().getArticlesForPagePosition(issueId, rightPage.getPosition()));
		}
		ArrayList<Long> articlesIds = new ArrayList<Long>();
		for (IArticle a : unfilteredArticles) {
			File richtextArticleFile = VPApplication.getInstance().getFileManager().getIssueArticleFile(a.getIssueId(), a.getId());
			if (richtextArticleFile.length() > 0 && !articlesIds.contains(a.getId())) {
				goodArticles.add(a);
				articlesIds.add(a.getId());
			}
		}
		for (IArticle a : unfilteredArticles) {
			log.info("actionRichText unfilteredArticle %s", a.getId());
		}
		for (IArticle a : goodArticles) {
			log.info("actionRichText goodArticle %s", a.getId());
		}
		// Exactly one article opens the rich-text class supplied by the class loader. Zero or
		// several articles go to ReadArticleFlowActivity with an id array, which is empty when
		// there are none.
		if (goodArticles.size() == 1) {
			Intent i = new Intent(this, VPApplication.getInstance()
					.getVPClassLoader().getRichTextActivityClass());
			i.putExtra("RICHTEXT_ISSUE_ID", issueId);
			i.putExtra("RICHTEXT_ARTICLE_ID", goodArticles.iterator().next().getId());
			startActivityForResult(i, 170);
		} else {
			long[] articleIds = new long[goodArticles.size()];
			int count = 0;
			for (IArticle article : goodArticles) {
				articleIds[count] = article.getId();
				count++;
			}
			Intent i = new Intent(this, ReadArticleFlowActivity.class); 
			i.putExtra("issueId", issueId);
			i.putExtra("articleIds", articleIds);
			startActivityForResult(i, 170);
		}
	}

	/**
	 * In portrait only the left page is bookmarked. A landscape spread with two pages shows the
	 * selection overlay, and the button backgrounds are inverted for pages that already have a
	 * bookmark. A single page in landscape is bookmarked at once.
	 */
	public void actionBookmark(View v) {
		log.debug("actionBookmark");
		if(mCatalogItem != null){
			mTracker.trackViewerToolInteraction(mCatalogItem, ViewerTool.BOOKMARK);
		}
		hideSmartphoneToolsPopup();
		IPage leftPage = mCurrentPages.first;
		IPage rightPage = mCurrentPages.second;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			log.debug("leftPage: " + leftPage);
			onBookmarkPage(leftPage);
		} else if (leftPage != null && rightPage != null) {
			log.debug("selectionView: " + selectionView);
			if (selectionView != null) {
				selectionView.setVisibility(View.VISIBLE);
				Button leftPageBtn = (Button) findViewById(R.id.left_page_btn);
				IBookmark leftBookmark = mIssueManager.getIssue()
						.getBookmarkForPageId(mIssueId, leftPage.getId());
				if (leftBookmark != null) {
					leftPageBtn.setBackgroundResource(R.drawable.button_page_selection_selector_inverse);
				} else {
					leftPageBtn.setBackgroundResource(R.drawable.button_page_selection_selector);
				}
				// The listeners are replaced on every call, because binder, overlay, share and the
				// note actions reuse the same two buttons.
				leftPageBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						selectionView.setVisibility(View.GONE);
						log.debug("leftPage: " + String.valueOf(leftPage));
						onBookmarkPage(leftPage);
					}
				});
				Button rightPageBtn = (Button) findViewById(R.id.right_page_btn);
				IBookmark rightBookmark = mIssueManager.getIssue()
						.getBookmarkForPageId(mIssueId, rightPage.getId());
				if (rightBookmark != null) {
					rightPageBtn.setBackgroundResource(R.drawable.button_page_selection_selector_inverse);

				} else {
					rightPageBtn.setBackgroundResource(R.drawable.button_page_selection_selector);
				}
				rightPageBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						selectionView.setVisibility(View.GONE);
						onBookmarkPage(rightPage);
					}
				});

			}
		} else if (leftPage != null) {
			onBookmarkPage(leftPage);
		} else if (rightPage != null) {
			onBookmarkPage(rightPage);
		}
	}

	/**
	 * Adds a page bookmark when the page has none and deletes it otherwise. A status broadcast
	 * tells other views about the change, and a toast confirms it.
	 */
	protected void onBookmarkPage(IPage page) {
		IIssue issue = mIssueManager.getIssue();
		IBookmark bookmark = issue.getBookmarkForPageId(
				page.getIssueId(), page.getId());
		if (bookmark == null) {
			bookmark = new BookmarkWrapper(mConfig.getAppId(),
					page.getIssueId(), page.getId(),
					BookmarkType.PAGE, null);
			mIssueManager.getIssue().saveBookmark(bookmark);
			BookmarkPageStatusReceiver.sendBroadcast(this, true, page.getId());
			VPToastUtils.showToast(getString(R.string.bookmark_added_msg));
			if(mCatalogItem != null){
				mTracker.trackPageBookmark(mCatalogItem, page, true);
			}
		}  else {
			mIssueManager.getIssue().deleteBookmark(bookmark);
			BookmarkPageStatusReceiver.sendBroadcast(this, false, page.getId());
			VPToastUtils.showToast(getString(R.string.bookmark_removed_msg));
			if(mCatalogItem != null){
				mTracker.trackPageBookmark(mCatalogItem, page, false);
			}
		}
	}
	
	public void actionIssueTools(View v) {
		log.debug("actionIssueTools");
		// The popup is built once and reused; later changes to the tools file are not picked up.
		if(issueToolsPopup == null){
			createIssueToolsPopup();
			log.info("show issue tools popup");
		}
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				issueToolsPopup.show();		
			}
		});

	}

	/**
	 * Follows the same page choice as actionBookmark: left page in portrait, selection overlay for
	 * a two-page spread, otherwise the only page. Buttons are inverted for pages already in the
	 * binder.
	 */
	public void actionBinder(View v) {
		log.debug("actionBinder");
		if(mCatalogItem != null){
			mTracker.trackViewerToolInteraction(mCatalogItem, ViewerTool.BINDER);
		}
		IPage leftPage = mCurrentPages.first;
		IPage rightPage = mCurrentPages.second;

		hideSmartphoneToolsPopup();
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			togglePageBindStatus(leftPage);
		} else if (leftPage != null && rightPage != null) {
			log.debug("selectionView: " + selectionView);
			if (selectionView != null) {
				selectionView.setVisibility(View.VISIBLE);
				Button leftPageBtn = (Button) findViewById(R.id.left_page_btn);
				boolean isLeftPageBinded = mIssueManager.getIssue().isPageBinded(
						mIssueId, leftPage.getId());
				if (isLeftPageBinded) {
					leftPageBtn.setBackgroundResource(R.drawable.button_page_selection_selector_inverse);

				} else {
					leftPageBtn.setBackgroundResource(R.drawable.button_page_selection_selector);
				}
				leftPageBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						selectionView.setVisibility(View.GONE);

						togglePageBindStatus(leftPage);
					}
				});
				Button rightPageBtn = (Button) findViewById(R.id.right_page_btn);
				boolean isRightPageBinded = mIssueManager.getIssue().isPageBinded(
						mIssueId, rightPage.getId());
				if (isRightPageBinded) {
					rightPageBtn.setBackgroundResource(R.drawable.button_page_selection_selector_inverse);

				} else {
					rightPageBtn.setBackgroundResource(R.drawable.button_page_selection_selector);
				}
				rightPageBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						selectionView.setVisibility(View.GONE);
						togglePageBindStatus(rightPage);
					}
				});

			}
		} else if (leftPage != null) {
			togglePageBindStatus(leftPage);
		} else if (rightPage != null) {
			togglePageBindStatus(rightPage);
		}
	}

	/**
	 * Adds the page to the binder or removes it, depending on whether it is already bound, then
	 * sends the matching toast, broadcast and tracking event.
	 */
	private void togglePageBindStatus(IPage page) {

		IIssue issue = mIssueManager.getIssue();

		if (!issue.isPageBinded(page.getIssueId(),	page.getId())) {
			issue.bindPage(page.getIssueId(), page);
			VPToastUtils.showToast(getString(R.string.binder_added_msg));
			BindedPageStatusReceiver.sendBroadcast(this, true, page.getId());
			if(mCatalogItem != null){
				mTracker.trackPageBind(mCatalogItem, page, true);
			}
		} else {
			issue.removeBindedPage(page.getIssueId(),page);
			VPToastUtils.showToast(getString(R.string.binder_removed_msg));
			BindedPageStatusReceiver.sendBroadcast(this, false, page.getId());
			if(mCatalogItem != null){
				mTracker.trackPageBind(mCatalogItem, page, false);
			}
		}
	}


	/**
	 * Chooses the page for a new text overlay the same way as the other tools, but the selection
	 * buttons always show the plain background because overlays have no on/off state.
	 */
	public void actionOverlay(View v) {
		log.debug("actionOverlay");
		if(mCatalogItem != null){
			mTracker.trackViewerToolInteraction(mCatalogItem, ViewerTool.TEXTOVERLAY);
		}
		IPage leftPage = mCurrentPages.first;
		IPage rightPage = mCurrentPages.second;
		hideSmartphoneToolsPopup();
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			log.debug("leftPage: " + leftPage);
			onTextOverlayNoteActivated(leftPage);
		} else if (leftPage != null && rightPage != null) {
			if (selectionView != null) {
				selectionView.setVisibility(View.VISIBLE);
				findViewById(R.id.left_page_btn).setBackgroundResource(R.drawable.button_page_selection_selector);
				findViewById(R.id.right_page_btn).setBackgroundResource(R.drawable.button_page_selection_selector);
				Button leftPageBtn = (Button) findViewById(R.id.left_page_btn);
				leftPageBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						selectionView.setVisibility(View.GONE);
						onTextOverlayNoteActivated(leftPage);
					}
				});
				Button rightPageBtn = (Button) findViewById(R.id.right_page_btn);
				rightPageBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						selectionView.setVisibility(View.GONE);
						onTextOverlayNoteActivated(rightPage);
					}
				});
			}
		} else if (leftPage != null) {
			onTextOverlayNoteActivated(leftPage);
		} else if (rightPage != null) {
			onTextOverlayNoteActivated(rightPage);
		}
	}

	/**
	 * The page view is found only to size the new overlay. When the page is not in the current
	 * spread, the flow starts without note_width and note_height.
	 */
	private void onTextOverlayNoteActivated(IPage page) {
		PageView pageView = null;
		if (mCurrentPages.first != null && mCurrentPages.first.getId().compareTo(page.getId())==0) {
			pageView = getReader().getCurrentReaderView().getPageViewLeft();
		} else if (mCurrentPages.second != null && mCurrentPages.second.getId().compareTo(page.getId())==0) {
			pageView = getReader().getCurrentReaderView().getPageViewRight();
		}
		Intent intent = new Intent(this, TextOverlayNoteFlowActivity.class);
		intent.putExtra("issue_id", page.getIssueId());
		intent.putExtra("page_id", page.getId());
		intent.putExtra("note_content_type", NoteContentType.TEXTOVERLAY);
		if (pageView != null) {
			// Sizes are fractions of the page view. getDimension returns pixels, so a 150 px
			// minimum width on a 600 px page gives 0.25.
			float width = getResources().getDimension(R.dimen.textoverlay_min_width) / pageView.getWidth();
			float height = getResources().getDimension(R.dimen.textoverlay_min_height) / pageView.getHeight();
			log.debug("width: " + width + " height: " + height);
			intent.putExtra("note_width", width);
			intent.putExtra("note_height", height);
		}
		startActivityForResult(intent, TextOverlayNoteFlowActivity.TEXT_OVERLAY_NOTE_REQUEST_CODE);
	}


	/**
	 * Portrait shares the left page and shows the progress overlay first. A two-page spread needs
	 * both page views before it offers the selection overlay; otherwise the page that has a view
	 * is shared.
	 */
	public void actionShare(View v) {
		log.debug("actionShare");
		if(mCatalogItem != null){
			mTracker.trackViewerToolInteraction(mCatalogItem, ViewerTool.SHARE);
		}
		final IPage leftPage = mCurrentPages.first;
		final IPage rightPage = mCurrentPages.second;
		hideSmartphoneToolsPopup();
		final PageView leftPageView = mReaderView.getCurrentReaderView().getPageViewLeft();
		final PageView rightPageView = mReaderView.getCurrentReaderView().getPageViewRight();
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			log.debug("leftPage: " + leftPage);
			mProgressBarContainer.setVisibility(View.VISIBLE);
			onShareActivated(leftPage, leftPageView);
		} else if (leftPage != null && rightPage != null && leftPageView != null && rightPageView != null) {
			if (selectionView != null) {
				selectionView.setVisibility(View.VISIBLE);
				findViewById(R.id.left_page_btn).setBackgroundResource(R.drawable.button_page_selection_selector);
				findViewById(R.id.right_page_btn).setBackgroundResource(R.drawable.button_page_selection_selector);
				Button leftPageBtn = (Button) findViewById(R.id.left_page_btn);
				leftPageBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						selectionView.setVisibility(View.GONE);
						mProgressBarContainer.setVisibility(View.VISIBLE);
						onShareActivated(leftPage, leftPageView);
					}});
				Button rightPageBtn = (Button) findViewById(R.id.right_page_btn);
				rightPageBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						selectionView.setVisibility(View.GONE);
						mProgressBarContainer.setVisibility(View.VISIBLE);
						onShareActivated(rightPage, rightPageView);
					}});
			}
		} else if (leftPage != null && leftPageView != null) {
			onShareActivated(leftPage, leftPageView);
		} else if (rightPage != null && rightPageView != null) {
			onShareActivated(rightPage, rightPageView);
		}
	}

	/**
	 * Shares a raster image of the page as an ACTION_SEND stream with subject and body texts built
	 * from the page label, the app name and the issue label. The progress overlay is hidden before
	 * the chooser starts.
	 */
	protected void onShareActivated(IPage page, PageView pageView) {
		Intent shareIntent =new Intent(android.content.Intent.ACTION_SEND);
		File img = VPApplication.getInstance().getFileManager()
				.getIssuePageRaster(page.getIssueId(), "30", page.getPosition());
		String subject = getResources().getString(R.string.share_page_email_subject,
				page.getLabel() + "", getResources().getString(R.string.app_name) + " - " + mIssueManager.getIssue().getCatalogItem().getLabel());
		String body = getResources().getString(R.string.share_page_facebook_body,
				page.getLabel() + "", getResources().getString(R.string.app_name) + " - " + mIssueManager.getIssue().getCatalogItem().getLabel());
		shareIntent.setType("image/jpg");
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(img));
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, body);
		mProgressBarContainer.setVisibility(View.GONE);
		startActivity(shareIntent);
	}

	/**
	 * New text notes use the same page choice as the other tools and open NoteFlowActivity with
	 * TEXT content. Request 100 returns the result to the note branch.
	 */
	public void actionNote(View v) {
		log.debug("actionNote");
		if(mCatalogItem != null){
			mTracker.trackViewerToolInteraction(mCatalogItem, ViewerTool.NOTE);
		}
		IPage leftPage = mCurrentPages.first;
		IPage rightPage = mCurrentPages.second;
		hideSmartphoneToolsPopup();
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			log.debug("leftPage: " + leftPage);
			onNoteActivated(leftPage);
		} else if (leftPage != null && rightPage != null) {
			if (selectionView != null) {
				selectionView.setVisibility(View.VISIBLE);
				findViewById(R.id.left_page_btn).setBackgroundResource(R.drawable.button_page_selection_selector);
				findViewById(R.id.right_page_btn).setBackgroundResource(R.drawable.button_page_selection_selector);
				Button leftPageBtn = (Button) findViewById(R.id.left_page_btn);
				leftPageBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						selectionView.setVisibility(View.GONE);
						onNoteActivated(leftPage);
					}});
				Button rightPageBtn = (Button) findViewById(R.id.right_page_btn);
				rightPageBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						selectionView.setVisibility(View.GONE);
						onNoteActivated(rightPage);
					}});
			}
		} else if (leftPage != null) {
			onNoteActivated(leftPage);
		} else if (rightPage != null) {
			onNoteActivated(rightPage);
		}
	}

	private void onNoteActivated(IPage page) {
		Intent intent = new Intent(this, NoteFlowActivity.class);
		intent.putExtra("issue_id", page.getIssueId());
		intent.putExtra("page_id", page.getId());
		intent.putExtra("note_content_type", NoteContentType.TEXT);
		startActivityForResult(intent, 100);
	}

	/**
	 * Voice notes follow the same page choice and open VocalNoteFlowActivity, also under request
	 * 100.
	 */
	public void actionVocalNote(View view) {
		log.debug("actionVocalNote");
		if(mCatalogItem != null){
			mTracker.trackViewerToolInteraction(mCatalogItem, ViewerTool.VOCALNOTE);
		}
		IPage leftPage = mCurrentPages.first;
		IPage rightPage = mCurrentPages.second;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			log.debug("leftPage: " + leftPage);
			onVocalNoteActivated(leftPage);
		} else if (leftPage != null && rightPage != null) {
			if (selectionView != null) {
				selectionView.setVisibility(View.VISIBLE);
				findViewById(R.id.left_page_btn).setBackgroundResource(R.drawable.button_page_selection_selector);
				findViewById(R.id.right_page_btn).setBackgroundResource(R.drawable.button_page_selection_selector);
				Button leftPageBtn = (Button) findViewById(R.id.left_page_btn);
				leftPageBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						selectionView.setVisibility(View.GONE);
						log.debug("leftPage: " + String.valueOf(leftPage));
						onVocalNoteActivated(leftPage);
					}});
				Button rightPageBtn = (Button) findViewById(R.id.right_page_btn);
				rightPageBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						selectionView.setVisibility(View.GONE);
						onVocalNoteActivated(rightPage);
					}});
			}
		} else if (leftPage != null) {
			onVocalNoteActivated(leftPage);
		} else if (rightPage != null) {
			onVocalNoteActivated(rightPage);
		}
	}

	private void onVocalNoteActivated(IPage page) {
		Intent intent = new Intent(this, VocalNoteFlowActivity.class);
		intent.putExtra("issue_id", page.getIssueId());
		intent.putExtra("page_id", page.getId());
		startActivityForResult(intent, 100);
	}

	private int i = 0;
	/**
	 * True while the crop overlay is open; onConfigurationChanged uses it to close the capture on
	 * rotation.
	 */
	private boolean screenCaptureMode = false;
	private Bitmap croppedImageBitmap;
	/**
	 * Hides the toolbars first, so they are not part of the snapshot of the main container, then
	 * opens the crop overlay on that snapshot.
	 */
	public void actionScreenCapture(View view) {
		log.debug("actionScreenCapture");
		if(mCatalogItem != null){
			mTracker.trackViewerToolInteraction(mCatalogItem, ViewerTool.SCREENCAPTURE);
		}
		hideToolbar();
		hideSmartphoneToolsPopup();
		screenCaptureMode = true;
		Bitmap b = getCurrentBitmap();

		if(b != null){
			setScreenCaptureView(b);	
		}

	}
	
	private Bitmap getCurrentBitmap(){
		Bitmap bmScreen = null;
		if(mainContainer != null){			
			// Turning the drawing cache off and then on drops any cached image, so getDrawingCache
			// renders the current screen.
			mainContainer.setDrawingCacheEnabled(false);
			mainContainer.setDrawingCacheEnabled(true);
			this.bmScreen = Bitmap
					.createBitmap(mainContainer.getDrawingCache());
			bmScreen = this.bmScreen;
			return bmScreen;
		}else{
			return null;
		}
	}
	
	/**
	 * Builds the crop overlay by hand: a full-size CropImageView over the snapshot with save and
	 * cancel buttons in its top corners, all added to the screen_capture_view container.
	 */
	@SuppressLint("NewApi")
	private void setScreenCaptureView(Bitmap b){
		
		final RelativeLayout container = (RelativeLayout) findViewById(R.id.screen_capture_view);

		RelativeLayout rl = new RelativeLayout(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		final CropImageView cropImageView = new CropImageView(this,b);
		// Both ratio values are DEFAULT_ASPECT_RATIO_VALUES (10), so the crop starts with equal
		// sides.
		cropImageView.setAspectRatio(DEFAULT_ASPECT_RATIO_VALUES,
				DEFAULT_ASPECT_RATIO_VALUES);
		cropImageView.setGuidelines(CropImageView.GUIDELINES_OFF);
		rl.addView(cropImageView, params);
		final Button saveButton = new Button(this);

		RelativeLayout.LayoutParams saveButtonParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 30);
		saveButtonParams
				.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		saveButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		saveButtonParams.setMargins(0, 55, 10, 0);
		saveButton.setPadding(3, 3, 3, 3);
		if (Build.VERSION.SDK_INT >= 16)
			saveButton
					.setBackground(getResources()
							.getDrawable(
									R.drawable.icon_widget_marker_save));
		else
			saveButton
					.setBackgroundDrawable(getResources()
							.getDrawable(
									R.drawable.icon_widget_marker_save));
		saveButton.setLayoutParams(saveButtonParams);
		saveButton.setText(getResources().getString(
				R.string.marker_widget_save));
		saveButton.setTextColor(getResources().getColor(
				R.color.white));
		saveButton.setTextSize(14);
		rl.addView(saveButton);
		saveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The crop is taken on the tap, so it uses the crop box as the user left it.
				croppedImageBitmap = cropImageView.getCroppedImage();
					
				log.debug("Saving screen...");
				IPage leftPage = mCurrentPages.first;
				IPage rightPage = mCurrentPages.second;
				long issueId;
				if (leftPage != null) {
					issueId = leftPage.getIssueId();
				} else if (rightPage != null) {
					issueId = rightPage.getIssueId();
				}else{
					return;
				}

				File directory = VPApplication.getInstance()
						.getFileManager().getScreencapturesDir(issueId);
				// The file name uses the current time in milliseconds, for example
				// SC_1700000000000.jpg, inside the issue's screen-capture directory.
				String filename = "SC_" + new Date().getTime()
						+ ".jpg";
				File file = new File(directory, filename);

				// Writing happens only when the file is new and the directory is writable. JPEG
				// quality 90 is used, and after a successful write the overlay closes and
				// SaveScreenCaptureActivity opens with the path.
				if (!file.exists() && directory.canWrite()) {

					try {
						FileOutputStream out = new FileOutputStream(
								file, true);
						croppedImageBitmap.compress(
								Bitmap.CompressFormat.JPEG, 90, out);
						out.flush();
						out.close();
						i = i + 1;
						container.removeAllViews();
						showToolbar();

						Intent intent = new Intent(ReaderActivity.this,	SaveScreenCaptureActivity.class);
						intent.putExtra("issue_id", issueId);
						intent.putExtra("image_path", file.getAbsolutePath());
						startActivity(intent);

					} catch (IOException e) {
						e.printStackTrace();	
						container.removeAllViews();
						showToolbar();
					}
				}
				// Capture mode ends after any save attempt; it stays set only when no page is
				// visible and the tap returns early.
				screenCaptureMode = false;
			}
		});
		Button cancelButton = new Button(this);

		RelativeLayout.LayoutParams cancelButtonParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 30);
		cancelButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		cancelButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		cancelButtonParams.setMargins(10, 55, 0, 0);
		cancelButton.setPadding(3, 3, 3, 3);
		if (Build.VERSION.SDK_INT >= 16)
			cancelButton
					.setBackground(getResources()
							.getDrawable(
									R.drawable.icon_widget_marker_cancel));
		else
			cancelButton
					.setBackgroundDrawable(getResources()
							.getDrawable(
									R.drawable.icon_widget_marker_cancel));
		cancelButton.setLayoutParams(cancelButtonParams);
		cancelButton.setText(getResources().getString(
				R.string.marker_widget_close));
		cancelButton.setTextColor(getResources().getColor(
				R.color.white));
		cancelButton.setTextSize(14);
		rl.addView(cancelButton);
		// Cancel discards the crop and brings both toolbars back.
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View paramView) {
				closeScreenCapture();
				showToolbar();
			}
		});
		container.addView(rl);
	}
	
	private void showToolbar(){
		showBottomToolbar();
		showTopToolbar();
	}
	private void hideToolbar(){
		hideBottomToolbar();
		hideTopToolbar();
	}

	/**
	 * Removes the overlay views and ends capture mode, but does not restore the toolbars; callers
	 * call showToolbar themselves.
	 */
	private void closeScreenCapture(){
		final RelativeLayout container = (RelativeLayout) findViewById(R.id.screen_capture_view);
		container.removeAllViews();
		screenCaptureMode = false;
	}

	/*
	 * BOTTOM TOOLBAR RIGHT 2
	 */
	public void actionMarker(View v) {
		// Switches the reader into drawing mode with the marker tool. All toolbars are hidden, the
		// close button is shown (plus save on phones), open popups are closed, and a marker
		// session starts for each visible page.
		log.debug("actionMarker");
		if(mCatalogItem != null){
			mTracker.trackViewerToolInteraction(mCatalogItem, ViewerTool.MARKER);
		}
		mToolbarBottomLeft.setVisibility(View.GONE);
		mToolbarBottomRight.setVisibility(View.GONE);
		mToolbarTopRight.setVisibility(View.GONE);
		if (selectionView != null) {
			selectionView.setVisibility(View.GONE);
		}
		hideTopToolbar();
		closeMarkerContainer.setVisibility(View.VISIBLE);
		if(!VPUtilities.isTablet()){
			saveMarkerContainer.setVisibility(View.VISIBLE);
			if(smartphoneToolsPopup != null && smartphoneToolsPopup.isShowing()){
				smartphoneToolsPopup.dismiss();
			}
		}
			
		hideSmartphoneToolsPopup();
		// In DRAWING mode touches become strokes; onStartDraw then reads the toolbar settings for
		// each stroke.
		mReaderView.setMode(Reader.Mode.DRAWING);

		mMarkerToolbar.setMode(MarkerMode.MARKER);
		mMarkerToolbar.setVisibility(View.VISIBLE);
		mPopupContainer.hide();
		IPage firstPage = mCurrentPages.first;
		IPage secondPage = mCurrentPages.second;
		if(firstPage != null && mCatalogItem != null){
			mTracker.trackPageMarkerSession(mCatalogItem, firstPage, EventState.START);			
		}
		if(secondPage != null && mCatalogItem != null){
			mTracker.trackPageMarkerSession(mCatalogItem, secondPage, EventState.START);
		}
	}
	
	/**
	 * Leaves drawing mode and passes commit to each visible page's savePaths. Tool buttons are
	 * deselected, the marker toolbar is hidden, its preferences saved, and marker sessions ended
	 * for the visible pages.
	 */
	public void hideMarker(boolean commit) {
		log.debug("hideMarker");
		// Paths are saved only when drawing mode was active; the toolbar reset below runs in any
		// case.
		if (mReaderView.getMode() == Reader.Mode.DRAWING) {
			final PageView leftPageView = mReaderView.getCurrentReaderView().getPageViewLeft();
			final PageView rightPageView = mReaderView.getCurrentReaderView().getPageViewRight();

			mReaderView.setMode(Reader.Mode.VIEWING);

			if (leftPageView != null) {
				leftPageView.savePaths(commit);
			}
			if (rightPageView != null) {
				rightPageView.savePaths(commit);
			}
		}
		if (mMarkerButton != null)
			mMarkerButton.setSelected(false);
		if (mPenButton != null)
			mPenButton.setSelected(false);
		mMarkerToolbar.setVisibility(View.GONE);
		mMarkerToolbar.savePreferences();
		
		IPage firstPage = mCurrentPages.first;
		IPage secondPage = mCurrentPages.second;
		if(firstPage != null && mCatalogItem != null){
			mTracker.trackPageMarkerSession(mCatalogItem, firstPage, EventState.END);			
		}
		if(secondPage != null && mCatalogItem != null){
			mTracker.trackPageMarkerSession(mCatalogItem, secondPage, EventState.END);
		}
	}
	/**
	 * The save container exists only on phones, so only the close container is hidden on tablets.
	 */
	void hideCancelSaveButton() {
		closeMarkerContainer.setVisibility(View.GONE);
		if(!VPUtilities.isTablet()){
			saveMarkerContainer.setVisibility(View.GONE);
		}				
		
	}
	/**
	 * Ends drawing through hideMarker, then restores the normal toolbars and dismisses any colour,
	 * thickness, delete-all or manhattan popup of the marker toolbar still open.
	 */
	void closeMarker(boolean commit) {
		
		log.debug("closeMarker");
		hideMarker(commit);
		hideCancelSaveButton();
		showTopToolbar();		

		if (mMarkerToolbar.selectColorPopup != null && mMarkerToolbar.selectColorPopup.isShowing()) {

			mMarkerToolbar.selectColorPopup.dismiss();
		}
		if (mMarkerToolbar.selectThicknessPopup != null && mMarkerToolbar.selectThicknessPopup.isShowing()) {

			mMarkerToolbar.selectThicknessPopup.dismiss();
		}
		if (mMarkerToolbar.deleteAllPopup != null && mMarkerToolbar.deleteAllPopup.isShowing()) {

			mMarkerToolbar.deleteAllPopup.dismiss();
		}
		if (mMarkerToolbar.manhattanModePopup != null && mMarkerToolbar.manhattanModePopup.isShowing()) {

			mMarkerToolbar.manhattanModePopup.dismiss();
		}		

		mToolbarBottomLeft.setVisibility(View.VISIBLE);
		mToolbarBottomRight.setVisibility(View.VISIBLE);
		mToolbarTopRight.setVisibility(View.VISIBLE);
	}

	/**
	 * Same setup as actionMarker but in PEN mode, and no marker session is tracked.
	 */
	public void actionPen(View v) {
		log.debug("actionPen");
		if(mCatalogItem != null){
			mTracker.trackViewerToolInteraction(mCatalogItem, ViewerTool.PEN);
		}
		mToolbarBottomLeft.setVisibility(View.GONE);
		mToolbarBottomRight.setVisibility(View.GONE);
		mToolbarTopRight.setVisibility(View.GONE);
		if (selectionView != null) {
			selectionView.setVisibility(View.GONE);
		}
		hideTopToolbar();
		closeMarkerContainer.setVisibility(View.VISIBLE);
		if(!VPUtilities.isTablet()){
			saveMarkerContainer.setVisibility(View.VISIBLE);
			if(smartphoneToolsPopup != null && smartphoneToolsPopup.isShowing()){
				smartphoneToolsPopup.dismiss();
			}
		}
		
		hideSmartphoneToolsPopup();
		mReaderView.setMode(Reader.Mode.DRAWING);

		mMarkerToolbar.setMode(MarkerMode.PEN);
		mMarkerToolbar.setVisibility(View.VISIBLE);
		mPopupContainer.hide();
	}
	
	/**
	 * Makes the top toolbar visible at once; closeMarker and showToolbar use it to bring the bar
	 * back after drawing or capture.
	 */
	public void showTopToolbar(){
		
		int topBarFromY = -mToolbarTop.getHeight();
		int topBarToY = mToolbarTop.getTop();
		mToolbarTop.setVisibility(View.VISIBLE);
		
		TranslateAnimation toolbarTopAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, topBarFromY, Animation.ABSOLUTE, topBarToY);
		toolbarTopAnimation.setDuration(300);
		toolbarTopAnimation.setFillAfter(true);
		
	}
	
	public void hideTopToolbar(){	
		int topBarFromY = mToolbarTop.getTop();
		int topBarToY = -mToolbarTop.getHeight();
		mToolbarTop.setVisibility(View.GONE);
		
		TranslateAnimation toolbarTopAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, topBarFromY, Animation.ABSOLUTE, topBarToY);
		toolbarTopAnimation.setDuration(300);
		toolbarTopAnimation.setFillAfter(true);
		
	}
	
	public void showBottomToolbar(){
		
		int bottomBarFromY = mToolbarBottom.getHeight();
		int bottomBarToY = 0;
		mToolbarBottom.setVisibility(View.VISIBLE);
		
		TranslateAnimation toolbarTopAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, bottomBarFromY, Animation.ABSOLUTE, bottomBarToY);
		toolbarTopAnimation.setDuration(300);
		toolbarTopAnimation.setFillAfter(true);
	
	}
	public void hideBottomToolbar(){	
		int bottomBarFromY = 0;
		int bottomBarToY = mToolbarBottom.getHeight();
		mToolbarBottom.setVisibility(View.GONE);
		
		TranslateAnimation toolbarTopAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, bottomBarFromY, Animation.ABSOLUTE, bottomBarToY);
		toolbarTopAnimation.setDuration(300);
		toolbarTopAnimation.setFillAfter(true);

	}

	/**
	 * Playback starts, the player is shown and the event is tracked only if loading the resource
	 * leaves the player INITIALIZED.
	 */
	public void playAudioResource(String audioResourcePath, IExtra backgroundAudioExtra) {
		log.debug("PLAY audio resource");
		mAudioPlayerView.setAudioResource(audioResourcePath);
		if (mAudioPlayerView.getCurrentState() == AudioPlayerState.INITIALIZED) {
			mAudioPlayerView.play();
			mAudioPlayerView.setVisibility(View.VISIBLE);
			if(mCatalogItem != null){
				mTracker.trackExtraContentView(mCatalogItem, backgroundAudioExtra, EventState.PUNCTUAL);
			}
		}
	}

	public void stopAudioResource() {
		log.debug("STOP audio resource");
		mAudioPlayerView.stop();
		mAudioPlayerView.setVisibility(View.GONE);
	}

	/**
	 * Toggles the button first, then toggles the areas layer on every current reader view, so the
	 * layers follow the button. onChildSetup shows layers for views set up later while the button
	 * is selected.
	 */
	public void actionMarkAreas(View v) {
		mMarkAreasButton.setSelected(!mMarkAreasButton.isSelected());
		
		List<ReaderView> readerViews = mReaderView.getCurrentReaderViews();
		for (ReaderView readerView : readerViews) {
			if (readerView.pageViewLeft != null )
				readerView.pageViewLeft.toggleAreasLayer();
			if (readerView.pageViewRight != null )
				readerView.pageViewRight.toggleAreasLayer();
		}
	}
	
	public Reader getReader(){
		return mReaderView;
	}

	public ReaderConfiguration getReaderConfiguration() {
		return mReaderConf;
	}
	
	/**
	 * Converts a page position into a reader child index, using the number of pages per view for
	 * the current orientation, or 1 when single-page mode is on.
	 */
	public void gotoPage(int pagePosition) {
		int numDisplayedPDFPages;
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			numDisplayedPDFPages = mReaderConf.numPagesInPortrait;
		} else {
			numDisplayedPDFPages = ReaderConfiguration.numPagesInLandscape;
		}
		if (mReaderConf.singlePageEnabled) {
			numDisplayedPDFPages = 1;
		}
		// With two pages per view, position 5 gives 5/2 + 5%2 = 3 and position 4 gives 2 + 0 = 2;
		// with one page per view the index equals the position.
		final int gotoPage = ((pagePosition / numDisplayedPDFPages) + pagePosition%numDisplayedPDFPages);
		log.debug("gotoPage pagePosition: " + pagePosition + " numDisplayedPDFPages: " 
					+ numDisplayedPDFPages + " gotoPage: " + gotoPage);
		mReaderView.setDisplayedViewIndex(gotoPage);			
		
	}

	/**
	 * Builds the page label from the page string resource, the page labels and the adapter's page
	 * count. For example, pages "4" and "5" of 48 give "4 - 5/48" after that string. Portrait
	 * shows only the left page.
	 */
	protected void currentPagesChanged(
			Pair<IPage, IPage> pages) {
		String toolbarLabel = "";
		String toolbarLabelLeft = "";
		String toolbarLabelRight = "";
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			toolbarLabel = getResources().getString(R.string.page)
					+ " "
					+ pages.first.getLabel() + "/"+mReaderAdapter.getPDFPagesCount();
		} else if (pages.first != null && pages.second != null) {
			toolbarLabel = getResources().getString(R.string.page)
					+ " "
					+ pages.first.getLabel() + " - "
					+ pages.second.getLabel() + "/"+mReaderAdapter.getPDFPagesCount();
			toolbarLabelLeft = pages.first.getLabel();
			toolbarLabelRight = pages.second.getLabel();
		} else if (pages.first != null) {
			toolbarLabel = getResources().getString(R.string.page)
					+ " "
					+ pages.first.getLabel() + "/"+mReaderAdapter.getPDFPagesCount();
			toolbarLabelLeft = pages.first.getLabel();
		} else if (pages.second != null) {
			toolbarLabel = getResources().getString(R.string.page)
					+ " "
					+ pages.second.getLabel() + "/"+mReaderAdapter.getPDFPagesCount();
			toolbarLabelRight = pages.second.getLabel();
		}
		
		// The per-page numbers on the selection overlay are updated only in landscape, the only
		// orientation where the overlay asks for a page.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && selectionView != null){
			pageSelectionNumberLeft.setText(toolbarLabelLeft);
			pageSelectionNumberRight.setText(toolbarLabelRight);
		}
		mPagesCountLabel.setText(toolbarLabel);
	}
	
	/**
	 * Reader options read from the launching intent's extras: feature flags, issue and app ids,
	 * optional page and issue id lists, the start position and pages per view.
	 */
	public static class ReaderConfiguration implements Serializable {

		/**
		 * Marks a page count that was not set; the constructor replaces it with a value from the
		 * bundle, the issue's reader properties or the defaults.
		 */
		public static final int NOT_SETTED = -1;

		/**
		 * generated serial version UID
		 */
		private static final long serialVersionUID = 5320107254027561643L;

		public static final String BOOKMARK_ENABLED = "bookmarkEnabled";
		public static final String BINDER_ENABLED = "binderEnabled";
		public static final String INDEX_ENABLED = "indexEnabled";
		public static final String SEARCH_ENABLED = "searchEnabled";
		public static final String MOSAIC_ENABLED = "mosaicEnabled";
		public static final String RICHTEXT_ENABLED = "richTextEnabled";
		public static final String SLIDER_ENABLED = "sliderEnabled";
		public static final String BACK_BUTTON_ENABLED = "backButtonEnabled";
		public static final String MARKER_ENABLED = "markerEnabled";
		public static final String PEN_ENABLED = "penEnabled";
		public static final String NOTES_ENABLED = "notesEnabled";
		public static final String SHARE_ENABLED = "shareEnabled";
		public static final String HELP_ENABLED = "helpEnabled";
		public static final String MANGA_MODE_ENABLED = "mangaMode";

		public static final String MARK_AREAS_ENABLED = "markAreasEnabled";

		public static final String NUM_PAGES_IN_PORTRAIT = "numPagesInPortrait";
		public static final String NUM_PAGES_IN_LANDSCAPE = "numPagesInLandscape";

		public static final String PREVIEW_MODE_ENABLED = "readerPreview";

		public static final String READER_SINGLE_PAGE = "singlePage";

		public static final String PREVIEW_ISSUE = "previewIssue";

		public static final String READER_ISSUE_ID = "issueId";
		public static final String APP_ID = "appId";
		public static final String READER_PAGE_IDS = "pageIds";
		public static final String READER_ISSUE_IDS = "issueIds";
		
		public static final String EXTRAS_ENABLED = "enableExtras";
		public static final String READER_PAGE_POSITION = "pagePosition";

		public boolean bookmarkEnabled = false;
		public boolean binderEnabled = false;
		public boolean indexEnabled = false;
		public boolean searchEnabled = false;
		public boolean mosaicEnabled = false;
		public boolean richTextEnabled = false;
		public boolean shareEnabled = false;
		public boolean helpEnabled = false;
		public boolean sliderEnabled = false;
		public boolean backButtonEnabled = false;
		public boolean markerEnabled = false;
		public boolean penEnabled = false;
		public boolean notesEnabled = false;
		public boolean markAreasEnabled = false;

		public boolean mangaModeEnabled = false;

		public boolean previewModeEnabled = false;

		public boolean singlePageEnabled = false;

		public boolean previewIssue = false;
		
		public boolean extrasEnabled = false;


		public long issueId = -1L;
		public String appId = null;
		public ArrayList<Long> pageIds = null;
		public ArrayList<Long> issueIds = null;
		public int pagePosition = 0;
		public int numPagesInPortrait = NOT_SETTED;
		/**
		 * Static, so each new configuration overwrites the landscape page count used by every
		 * reader in the process, including gotoPage's lookup.
		 */
		public static int numPagesInLandscape = NOT_SETTED;
		
		
		/**
		 * Flags default to false except extrasEnabled, which defaults to true. The issue's reader
		 * properties are read only when both an issue id and an app id are present.
		 */
		public ReaderConfiguration(Bundle bundle, Context context) {
			
			bookmarkEnabled =  bundle.getBoolean(BOOKMARK_ENABLED,false);
			binderEnabled = bundle.getBoolean(BINDER_ENABLED, false);
			indexEnabled = bundle.getBoolean(INDEX_ENABLED, false);
			searchEnabled = bundle.getBoolean(SEARCH_ENABLED, false);
			mosaicEnabled = bundle.getBoolean(MOSAIC_ENABLED, false);
			richTextEnabled = bundle.getBoolean(RICHTEXT_ENABLED, false);
			shareEnabled = bundle.getBoolean(SHARE_ENABLED, false);
			helpEnabled= bundle.getBoolean(HELP_ENABLED, false);
			sliderEnabled = bundle.getBoolean(SLIDER_ENABLED, false);
			backButtonEnabled = bundle.getBoolean(BACK_BUTTON_ENABLED, false);
			markerEnabled = bundle.getBoolean(MARKER_ENABLED, false);
			penEnabled = bundle.getBoolean(PEN_ENABLED, false);
			notesEnabled = bundle.getBoolean(NOTES_ENABLED, false);
			markAreasEnabled = bundle.getBoolean(MARK_AREAS_ENABLED, false);
			mangaModeEnabled = bundle.getBoolean(MANGA_MODE_ENABLED, false);

			previewModeEnabled = bundle.getBoolean(PREVIEW_MODE_ENABLED, false);
			singlePageEnabled = bundle.getBoolean(READER_SINGLE_PAGE, false);

			issueId = bundle.getLong(READER_ISSUE_ID, -1L);
			appId = bundle.getString(APP_ID, null);

			previewIssue = bundle.getBoolean(PREVIEW_ISSUE, false);
			extrasEnabled = bundle.getBoolean(EXTRAS_ENABLED, true);
			
			// Read the configuration properties of the selected issue
			IIssueReaderProperties issueReaderProperties = null;
			if(issueId != -1L 
					&& appId != null){
				issueReaderProperties = VPApplication.getInstance().getCatalogManager()
						.getCatalog()
						.getIssueReaderProperties(appId, issueId);
			}
			
			// The id lists arrive as serialized Object arrays, and each element is cast to Long; a
			// missing extra leaves the list null.
			Object[] pageIdsArr = (Object[]) bundle.getSerializable(READER_PAGE_IDS);
			if (pageIdsArr != null) {
				pageIds = new ArrayList<Long>();
				for (int i = 0; i < pageIdsArr.length; i++) {
					pageIds.add((Long) pageIdsArr[i]);
				}
			}
			Object[] issueIdsArr = (Object[]) bundle
					.getSerializable(READER_ISSUE_IDS);
			if (issueIdsArr != null) {
				issueIds = new ArrayList<Long>();
				for (int i = 0; i < issueIdsArr.length; i++) {
					issueIds.add((Long) issueIdsArr[i]);
				}
			}

			pagePosition = bundle.getInt(READER_PAGE_POSITION, 0);
			
			// A bundle value wins. Otherwise the issue's properties are used, and without
			// properties the defaults are 1 page in portrait and 2 in landscape.
			numPagesInPortrait = bundle.getInt(NUM_PAGES_IN_PORTRAIT, 
											(issueReaderProperties != null ? issueReaderProperties.getNumPagesPortrait() : 1));
			numPagesInLandscape = bundle.getInt(NUM_PAGES_IN_LANDSCAPE,
											(issueReaderProperties != null ? issueReaderProperties.getNumPagesLandscape() : 2));
		}

		public long getIssueId() {
			return issueId;
		}

		public static int getNumPagesInLandscape() {
			return numPagesInLandscape;
		}

	}

	/**
	 * Crop aspect ratio kept across recreation through the ASPECT_RATIO keys; it starts at
	 * DEFAULT_ASPECT_RATIO_VALUES.
	 */
	private int mAspectRatioX = DEFAULT_ASPECT_RATIO_VALUES;
	private int mAspectRatioY = DEFAULT_ASPECT_RATIO_VALUES;
	
	private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;

	private boolean hasSummary;

	/**
	 * Preferences file where persistPagePosition stores the last position per issue.
	 */
	public static final String PAGES_PREFERENCES = "viewer_pages";
	/**
	 * Shared by index, mosaic and search, so all three return a page position the same way.
	 */
	public static final int REQUEST_CODE_GOTO_PAGE = 15;

	protected VPMarkerToolbar mMarkerToolbar;

	private Long mIssueId;

	public static final String EXTRA_INTENT_PAGE_POSITION = "pagePosition";

	/**
	 * Hides the soft keyboard attached to the given window token.
	 */
	protected void dismissKeyboard(IBinder windowToken) {
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(windowToken, 0);
		
	}
	
	/**
	 * Number of page moves between interstitials, read in onCreate from
	 * "banner.numberOfSwipeForInterstitial".
	 */
	protected int mNumberOfSwipesForInsterstitial;

	/**
	 * Creates and attaches an interstitial only when none is on screen. Both the close button and
	 * a tap on the transparent area remove it.
	 */
	private void showSquaredBannerView() {
		log.debug("showSquaredBannerView");
		if(mInsterstitialBannerView == null) {
			mInsterstitialBannerView = new InterstitialBannerView(ReaderActivity.this);
			// When no banner is available, the reference is dropped, so a later page move that
			// matches the counter tries again.
			if (mInsterstitialBannerView.hasBanner()) {
				mInsterstitialBannerContainer.addView(mInsterstitialBannerView);
				mInsterstitialBannerView.setCloseClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						removeSquaredBannerView();
					}
				});
				mInsterstitialBannerView.setTransparentViewClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						removeSquaredBannerView();
					}
				});
				mInsterstitialBannerView.showSquaredBanner();
			} else {
				mInsterstitialBannerView = null;
			}
		}
	}

	/**
	 * Detaches the interstitial and clears the reference, so showSquaredBannerView can create a
	 * new one later.
	 */
	private void removeSquaredBannerView() {
		log.debug("removeSquaredBannerView");
		if(mInsterstitialBannerView != null) {
			mInsterstitialBannerContainer.removeView(mInsterstitialBannerView);
			mInsterstitialBannerView = null;
		}
	}
	
	/**
	 * Uses runOnUiThread because it is also called from the advertising receiver. On the UI thread
	 * the change runs at once; otherwise it is posted.
	 */
	protected void showViewerFooterExpandable(){
		log.debug("showViewerFooterExpandable");
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mViewerFooterExpandableBannerViewContainer.setVisibility(View.VISIBLE);
				
			}
		});
	}
	
	/**
	 * Builds a new tools popup from the smartphone layout and hides the tools whose feature flags
	 * are off. In landscape the layout is laid out horizontally.
	 */
	private void createSmartphoneTools() {
		smartphoneToolsPopup = new PopupWindow(this);
		LinearLayout l = (LinearLayout) getLayoutInflater().inflate(R.layout.view_reader_tools_smartphone, null);
		ToolbarImageButton binderButtonSmartphone = (ToolbarImageButton) l.findViewById(R.id.binderButtonSmartphone);
		ToolbarImageButton shareButtonSmartphone = (ToolbarImageButton) l.findViewById(R.id.shareButtonSmartphone);
		ToolbarImageButton markerButtonSmartphone = (ToolbarImageButton) l.findViewById(R.id.markerButtonSmartphone);
		ToolbarImageButton penButtonSmartphone = (ToolbarImageButton) l.findViewById(R.id.penButtonSmartphone);
		ToolbarImageButton noteButtonSmartphone = (ToolbarImageButton) l.findViewById(R.id.noteButtonSmartphone);
		ToolbarImageButton bookmarkButtonSmartphone = (ToolbarImageButton) l.findViewById(R.id.bookmarkButtonSmartphone);

		if (binderButtonSmartphone != null && !mReaderConf.binderEnabled) {
			binderButtonSmartphone.setVisibility(View.GONE);
		}
		if (shareButtonSmartphone != null && !mReaderConf.shareEnabled) {
			shareButtonSmartphone.setVisibility(View.GONE);
		}
		if (markerButtonSmartphone != null && !mReaderConf.markerEnabled) {
			markerButtonSmartphone.setVisibility(View.GONE);
		}
		if (noteButtonSmartphone != null && !mReaderConf.notesEnabled) {
			noteButtonSmartphone.setVisibility(View.GONE);
		}
		if (bookmarkButtonSmartphone != null && !mReaderConf.bookmarkEnabled) {
			bookmarkButtonSmartphone.setVisibility(View.GONE);
		}
		if (penButtonSmartphone != null && !mReaderConf.penEnabled) {
			penButtonSmartphone.setVisibility(View.GONE);
		}

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				l.setOrientation(LinearLayout.HORIZONTAL);
		}

		// Measures with UNSPECIFIED to get the full content size. The short side is fixed at 54
		// dp: in portrait that is the width and the measured height is used; in landscape the
		// measured width is used and the height is 54 dp.
		l.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54, getResources().getDisplayMetrics());
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			smartphoneToolsPopup.setWidth(width);
			smartphoneToolsPopup.setHeight(l.getMeasuredHeight());
		} else {
			smartphoneToolsPopup.setWidth(l.getMeasuredWidth());
			smartphoneToolsPopup.setHeight(width);
		}

		smartphoneToolsPopup.setContentView(l);
		// Outside-touchable, focusable and a transparent background let the popup close on outside
		// touches while only the inflated layout is seen.
		smartphoneToolsPopup.setOutsideTouchable(true);
		smartphoneToolsPopup.setFocusable(true);
		smartphoneToolsPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
	
	/**
	 * Adds a menu item for each tool in the issue's "tools.json", titled with its default name,
	 * and keeps a name-to-tool map for the click handler. If two tools share a name, both items
	 * resolve to the later tool.
	 */
	private void createIssueToolsPopup(){
		log.info("create issue tools popup");
		issueToolsPopup = new PopupMenu(this, issueToolsButton);
		List<Tool> issueTools = IssueToolsParser.parse(
				VPApplication.getInstance().getFileManager().getIssueToolsFile(mReaderConf.issueId, "tools.json").toString());
		final Map<String, Tool> issueToolsMap = new HashMap<String, Tool>();
		if (issueTools != null) {
			for (Tool t : issueTools) {
				String name = t.getName().getDefaultName();
				issueToolsPopup.getMenu().add(name);
				issueToolsMap.put(name, t);
				
			}
			issueToolsPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					log.info("tool %s clicked", item.getTitle());
					Tool tool = issueToolsMap.get(item.getTitle());
					handleIssueToolClick(tool);
					// Returning false reports the click as not consumed.
					return false;
				}
			});
		}
	}

	protected void handleIssueToolClick(Tool tool) {
		if (tool.getType().equals("HTML")) {
			Intent i = new Intent(this, VPWebViewActivity.class);
			String file = VPApplication.getInstance().getFileManager()
					.getIssueToolsFile(mReaderConf.issueId, tool.getPath() + tool.getIndexFile()).toString();
			i.putExtra("url", "file:///" + file);
			i.putExtra("label", tool.getName().getDefaultName());
			startActivity(i);
		}
	}

	@Override
	public VPAppSection getSectionName() {
		return mAppSection;
	}
	
	/**
	 * Both start overrides set mIsLaunchingActivity after launching, so the onPause that follows
	 * does not end issue-view tracking.
	 */
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		mIsLaunchingActivity = true;
		log.debug("startActivity");
		
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode){
		super.startActivityForResult(intent, requestCode);
		mIsLaunchingActivity = true;
		log.debug("startActivityForResult");
	}
	
	/**
	 * Hook called at the end of the Reader's onMoveToChild, after this activity's own handling;
	 * empty here. onLeaveChild below works the same way.
	 */
	protected void onMoveToChild(int childIndex){
		
	}
	
	protected void onLeaveChild(int childIndex){
		
	}
}
