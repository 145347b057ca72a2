/*
 * Hosts the newsstand screen. It picks a layout with or without a navigation drawer, shows a home
 * fragment in the main area, and then swaps fragments there as drawer items and action methods ask
 * for them. Every fragment swap goes through showFragment, which records the current fragment's
 * name and app section. Back navigation compares that name with the home name, and the drawer
 * toggle and tray callback report the section to the tracker. Issue actions and download results
 * are not handled here; they are passed on, with this activity as context, to controllers taken
 * from the application singleton in onCreate. The other action methods launch activities, web
 * views, a store page or a support e-mail.
 */
package com.selsaria.viewerplus.application.newsstand;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.logger.VPLogUtils;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.DownloadResultHandler;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueActions;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueActionsController;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueDownloadResultController;
import com.selsaria.viewerplus.application.newsstand.panels.FragmentNewsstandPanelsConfigurator;
import com.selsaria.viewerplus.application.newsstand.search.IssueSearchActivity;
import com.selsaria.viewerplus.application.settings.VPPreferenceActivity;
import com.selsaria.viewerplus.application.settings.language.VPLanguageSelectionActivity;
import com.selsaria.viewerplus.core.FragmentNewsstandConfigurator;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPLifeCycleFragmentActivity;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanel;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.purchase.IPurchaseManager;
import com.selsaria.viewerplus.core.purchase.callback.OnRestoreTransactionComplete;
import com.selsaria.viewerplus.core.pushNotification.VPGCMBaseIntentService;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;
import com.selsaria.viewerplus.core.utils.VPAlertsUtils;
import com.selsaria.viewerplus.core.utils.VPStringUtilities;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;
import com.selsaria.viewerplus.ui.fragments.VPFragment;
import com.selsaria.viewerplus.ui.rss.VPRssFragment;
import com.selsaria.viewerplus.ui.summary.SummaryActivity;
import com.selsaria.viewerplus.ui.tray.Tray;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VPBaseNewsstandActivity extends VPLifeCycleFragmentActivity
		implements IIssueActions, DownloadResultHandler, VPTrackerSectionInterface, FragmentNewsstandConfigurator,
		FragmentNewsstandPanelsConfigurator {

	private static Logger log = LoggerFactory.getLogger(VPBaseNewsstandActivity.class);

	/**
	 * Application singleton, looked up once when the class is initialized and shared by every
	 * instance and by the inner drawer toggle.
	 */
	protected static final VPApplication vpApplication = VPApplication.getInstance();

	/**
	 * Taken from the application in onCreate. It receives every activity result except
	 * REQUEST_CODE_RELOAD_CATALOG and is released in onDestroy.
	 */
	protected IPurchaseManager purchaseManager;

	/**
	 * Tray view found in the content view. It is null when the chosen layout has no view with the
	 * tray id, and then no selection callback is registered.
	 */
	protected Tray trayView = null;
	/**
	 * Drawer layout found in the content view; the tray callback, showFragment and actionPoweredBy
	 * close it from the left edge.
	 */
	protected DrawerLayout tray;
	protected ActionBarDrawerToggle drawerToggle;

	/**
	 * Name of the fragment last placed in the main area. showFragment uses it to skip replacing a
	 * fragment with one of the same name, and onBackPressed compares it with homeFragmentName.
	 */
	private String currentFragmentName = null;
	/**
	 * Set only when instantiateHomeFragment creates the configured class. It is left unchanged
	 * when the fallback fragment is used, so it stays null if the first load fails.
	 */
	String homeFragmentName;

	protected VPConfiguration vpConf;

	/**
	 * Request code used for the login and language screens; results with this code are only logged
	 * instead of going to the purchase manager.
	 */
	protected static final int REQUEST_CODE_RELOAD_CATALOG = 100;

	/**
	 * Section of the current fragment, starting as the issue catalog until showFragment replaces
	 * it. getSectionName returns it, and the tracker receives it when the tray opens or an item is
	 * picked.
	 */
	private VPAppSection mCurrentAppSection = VPAppSection.ISSUE_CATALOG;

	/**
	 * Both controllers are taken from the application in onCreate; the issue action and download
	 * result methods below forward to them.
	 */
	protected IIssueActionsController mIssueActionsController;
	protected IIssueDownloadResultController mIssueDownloadResultController;

	/**
	 * Order matters here: configuration, purchase manager and controllers are read before any UI
	 * exists, and the layout is set before the drawer and tray are looked up. The home fragment is
	 * shown last, without animation, so the drawer and section state are ready for it. The
	 * pending-receipt alert is checked once the home fragment is in place.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		log.verb("onCreate");
		super.onCreate(savedInstanceState);

		this.vpConf = vpApplication.getVPConfiguration();
		this.purchaseManager = vpApplication.getPurchaseManager();

		mIssueActionsController = vpApplication.getIssueActionsController();
		mIssueDownloadResultController = vpApplication.getIssueDownloadResultController();

		// Phones are locked to portrait; tablets keep the default orientation.
		if (!VPUtilities.isTablet())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// imposta la view con il tray se abilitato, oppure senza
		if (this.isTrayEnabled())
			setContentView(R.layout.fragments_container);
		else
			setContentView(R.layout.fragments_container_no_tray);

		// crea il tray
		tray = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The toggle is built even when no drawer was found, but it is attached as the drawer
		// listener only if the drawer exists.
		drawerToggle = new CustomDrawerToggle(this, this.tray);
		if (tray != null) {
			tray.setDrawerListener(drawerToggle);
		}

		/*********************
		 * TRAY
		 *********************/
		trayView = (Tray) findViewById(R.id.tray);
		if (trayView != null) {
			// Picking an item closes the drawer and reports the item to the tracker with the
			// section current at that moment; a null identifier is not tracked.
			trayView.setOnTrayItemSelectedCallback(new Tray.OnTrayItemSelected() {

				@Override
				public void onSelectedItem(int position, String identifier) {
					tray.closeDrawer(Gravity.LEFT);
					log.debug("onTrayItemSelected: " + identifier);

					if (identifier != null) {
						vpApplication.getVPTracker2().trackTrayItemInteraction(getSectionName(), identifier);
					}
				}

			});
		}

		// The home fragment comes from the class loader, or the fallback; showFragment records its
		// name and section.
		VPFragment fragmentHome = instantiateHomeFragment();
		showFragment(fragmentHome, false);
		showPendingSendReceiptAlert();

		log.debug("Newsstand created");
	}

	/**
	 * instantiates the newsstand fragment class provided by the class loader; if that fails, the standard fragment is
	 * used.
	 *
	 * @return vpFragment instance
	 */
	protected VPFragment instantiateHomeFragment() {
		// The class comes from the application's class loader and is created through its
		// no-argument constructor; only a successful creation sets homeFragmentName.
		VPFragment fragment;
		try {
			fragment = (VPFragment) vpApplication.getVPClassLoader().getNewsstandFragmentClass().newInstance();
			homeFragmentName = fragment.getName();
			return fragment;
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// Reached after either reflective failure. homeFragmentName is not updated here, so
		// onBackPressed can only match this fragment against a name set by an earlier successful
		// load.
		fragment = new FragmentNewsstand();
		return fragment;
	}

	/**
	 * This method and onConfigurationChanged touch the toggle only when isTrayEnabled returns
	 * true.
	 */
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (isTrayEnabled()) {
			drawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		log.verb("onConfigurationChanged");
		if (isTrayEnabled()) {
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	/*******************************************
	 *	 LIFECYCLE
	 *******************************************/

	@Override
	protected void onDestroy() {
		// The purchase manager is released before the superclass tears the activity down.
		purchaseManager.onDestroy();

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		log.debug("onResume");

		// The launch intent is read on every resume. The push flag is removed once tracked, so a
		// push-opened launch is tracked only once.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getBoolean yields false when the extra is absent, so launches without the push flag
			// are not tracked.
			boolean isOpenedByPush = extras.getBoolean(VPGCMBaseIntentService.EXTRA_OPEN_PUSH);
			if (isOpenedByPush) {
				log.debug("isOpenedByPush: " + isOpenedByPush);
				VPApplication.getInstance().getVPTracker2().trackPushOpenApp();
				getIntent().removeExtra(VPGCMBaseIntentService.EXTRA_OPEN_PUSH);
			}
		}
	}

	@Override
	protected void onPause() {
		log.verb("onPause");
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		log.debug("onActivityResult with requestCode %d, resultCode %d", requestCode, resultCode);

		// Results for the reload-catalog code are only logged, and only for RESULT_OK. Every other
		// request code is handed to the purchase manager.
		if (requestCode == REQUEST_CODE_RELOAD_CATALOG) {
			if (resultCode == Activity.RESULT_OK) {
				log.debug("REQUEST_CODE_RELOAD_CATALOG");
			}
		} else {
			this.purchaseManager.handleActivityResult(requestCode, resultCode, data);
		}
	}

	/*******************************************
	 * 	MENU
	 *******************************************/

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// When the tray is enabled, the drawer toggle gets the item first. If the toggle consumes
		// it, for example the home icon opening or closing the drawer, the checks below are
		// skipped and true is returned.
		if (!isTrayEnabled() || !drawerToggle.onOptionsItemSelected(item)) {
			int itemId = item.getItemId();
			// Home reaches this branch only when the toggle did not consume it, for example with
			// the tray disabled; it then closes the activity.
			if (itemId == android.R.id.home) {
				this.finish();
			} else if (itemId == R.id.menu_settings) {
				actionSettings();
			} else if (itemId == R.id.action_website) {
				actionCustomerWebSite(null);
			} else if (itemId == R.id.action_search_issues) {
				startActivity(new Intent(this, IssueSearchActivity.class));
			} else {
				// Unknown items fall through to the superclass, and its answer is returned.
				result = super.onOptionsItemSelected(item);
			}
		}
		return result;
	}

	/**
	 * when back button is pressed, fragment defined as home is shown if it's not already visible, otherwise the activity
	 * is closed.
	 */
	@Override
	public void onBackPressed() {
		// Back finishes when no home name is known or home is already shown. Otherwise it shows a
		// fresh home fragment and selects the home tray entry.
		if (homeFragmentName == null) {
			finish();
		} else if (homeFragmentName.equals(currentFragmentName)) {
			finish();
		} else {
			// actionHome builds a new home instance, which showFragment places because the current
			// name differs from the home name.
			actionHome();
			// Marks the tray entry at the home position as selected so the tray matches the
			// fragment just shown.
			trayView.setSelectedItem(trayView.getHomePosition());
		}
	}

	/**
	 * if the current fragment is passed, only the tray is closed, otherwise the fragment is set as current and it is
	 * shown in the main area.
	 *
	 * @param fragment current fragment
	 */
	public void showFragment(VPFragment fragment, boolean animated) {
		log.debug("entering in showFragment method. Fragment:" + fragment.getName() + " currentFragment:"
				+ currentFragmentName);

		// Fragments are compared by name, not by identity. A new instance with the current name is
		// dropped and only the drawer is closed, as when the home entry is chosen while home is
		// shown.
		if (fragment.getName().equals(currentFragmentName)) {
			if (isTrayEnabled()) {
				tray.closeDrawer(Gravity.LEFT);
			}
		} else {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			// Animations are set for enter, exit, pop enter and pop exit; the first home fragment
			// in onCreate passes false and appears without them.
			if (animated) {
				ft.setCustomAnimations(R.anim.slide_in_right_new, R.anim.slide_out_right_new,
						R.anim.slide_in_left_new, R.anim.slide_out_left_new);
			}

			// replace removes whatever fragment is in the main container. The transaction is not
			// added to the back stack, so Back is handled by onBackPressed.
			ft.replace(R.id.main_fragment, fragment);
			ft.commit();

			// Name and section are recorded right after commit. The commit runs asynchronously, so
			// they describe the fragment that was requested rather than one already on screen.
			currentFragmentName = fragment.getName();
			mCurrentAppSection = fragment.getSectionName();
			log.debug("fragment " + currentFragmentName + " now is the currentFragment");

		}
	}

	/**
	 * if the current fragment is passed, only the tray is closed, otherwise the fragment is set as current and in main
	 * area is shown it
	 *
	 * @param fragment current fragment
	 */
	protected void showFragment(VPFragment fragment) {
		// Drawer and action navigation use this animated form.
		showFragment(fragment, true);

	}

	/**
	 * Called from onCreate; nothing is shown unless the receipt manager reports stored
	 * send-receipt data.
	 */
	private void showPendingSendReceiptAlert() {
		if (VPApplication.getInstance().getReceiptManager().haveStoredSendReceiptData()) {
			// Alert for pending purchases, offering to restore the transactions
			VPAlertsUtils.showAlert(this, getResources().getString(R.string.alert_not_active_purchases),
					android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Retry update receipt
							final VPWaitDialog waitdialog = new VPWaitDialog(VPBaseNewsstandActivity.this);
							waitdialog.show();
							purchaseManager.restoreTransactions(new OnRestoreTransactionComplete() {

								@Override
								public void onRestoreTransactionComplete() {
									waitdialog.dismiss();

								}
							});

						}
					}, android.R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

		}
	}

	/*******************************************
	 *	 ACTION
	 *******************************************/

	/**
	 * whether the tray is enabled; if it's overridden, the fragments_container* layouts must provide the drawer's
	 * elements
	 *
	 * @return true
	 */
	protected boolean isTrayEnabled() {
		// Subclasses that return false get the no-tray layout, and the toggle's sync,
		// configuration and menu handling are skipped.
		return true;
	}

	/**
	 * Drawer listener that redraws the options menu on open and close, and records tray openings
	 * with the current section.
	 */
	public class CustomDrawerToggle extends ActionBarDrawerToggle {

		public CustomDrawerToggle(Activity activity, DrawerLayout drawerLayout) {
			// The same string resource serves as both the open and the close description.
			super(activity, drawerLayout, R.drawable.ic_navigation_drawer, R.string.lorem_ipsum, R.string.lorem_ipsum);
		}

		@Override
		public void onDrawerOpened(View drawerView) {
			super.onDrawerOpened(drawerView);
			invalidateOptionsMenu();
			vpApplication.getVPTracker2()
					.trackTrayOpen(mCurrentAppSection, VPTrackerInterface2.EventState.PUNCTUAL);
		}

		@Override
		public void onDrawerClosed(View view) {
			super.onDrawerClosed(view);
			invalidateOptionsMenu();
		}

	}

	public DrawerLayout getTray() {
		return tray;
	}

	/**
	 * handle user login
	 */
	public void actionLogin(View view) {
		actionLogin();
	}

	/**
	 * Logged-in users go to the account screen. Others go to the login screen for a result under
	 * REQUEST_CODE_RELOAD_CATALOG, which onActivityResult then only logs. Both activity classes
	 * come from the class loader.
	 */
	public void actionLogin() {
		log.verb("actionLogin");
		if (vpApplication.getUserManager().isUserLoggedIn()) {
			Intent i = new Intent(this, vpApplication.getVPClassLoader().getUserAccountActivityClass());
			startActivity(i);
		} else {
			Intent i = new Intent(this, vpApplication.getVPClassLoader().getLoginActivityClass());
			startActivityForResult(i, REQUEST_CODE_RELOAD_CATALOG);
		}
	}

	/**
	 * show the catalog home screen (newsstand)
	 */
	public void actionHome() {
		log.verb("actionHome");
		// A fresh home instance is created each time; if home is already current, showFragment
		// only closes the drawer.
		showFragment(instantiateHomeFragment());
	}

	/**
	 * show the binder screen (my issues)
	 */
	public void actionBinder() {
		log.verb("actionBinder");
		// Each screen action builds a new fragment and relies on showFragment's name check so that
		// the screen already shown is not reloaded.
		FragmentBinder binderFragment = new FragmentBinder();
		showFragment(binderFragment);
	}

	/**
	 * show the bookmark screen
	 */
	public void actionBookmark() {
		log.verb("actionBookmark");
		FragmentBookmark binderFragment = new FragmentBookmark();
		showFragment(binderFragment);
	}

	/**
	 * show the archive screen
	 */
	public void actionArchive() {
		log.verb("actionArchive");
		FragmentArchive archiveFragment = new FragmentArchive();
		showFragment(archiveFragment);
	}

	/**
	 * show the notes screen
	 */
	public void actionNotes() {
		log.verb("actionNotes");
		FragmentNotes notesFragment = new FragmentNotes();
		showFragment(notesFragment);
	}

	/**
	 * show the highlights screen
	 */
	public void actionHighlights() {
		log.verb("actionHighlights");
		FragmentHighlights highlightsFragment = new FragmentHighlights();
		showFragment(highlightsFragment);
	}

	/**
	 * launch an activity that shows the url passed as parameter on a WebView, if a connection is available.
	 *
	 * @param url url to show
	 * @param label label for the action bar
	 */
	public void actionWebView(String url, String label) {
		log.verb("actionWebView");

		// Without a connection nothing is launched and a toast is shown instead; fitContent is
		// always true on this path.
		if (VPUtilities.isConnectionAvailable()) {
			Intent i = new Intent(this, VPWebViewActivity.class);
			i.putExtra("url", url);
			i.putExtra("label", label);
			i.putExtra("fitContent", true);

			startActivity(i);
		} else {
			VPToastUtils.showToast(R.string.connection_not_available);
		}
	}

	public void actionBrowser(String url) {
		// Hands the url to any app that can view it; no connectivity check is made here.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	/**
	 * like {@link #actionWebView(String, String)} but the content is not fitted; local file urls are opened even
	 * without a connection
	 *
	 * @param url
	 */
	public void actionWebViewNoFitContent(String url, String label) {
		log.verb("actionWebViewNoFitContent");

		if (VPStringUtilities.checkString(url, 1)) {
			if (url.startsWith("file:///") || VPUtilities.isConnectionAvailable()) {
				Intent i = new Intent(this, VPWebViewActivity.class);
				i.putExtra("url", url);
				i.putExtra("label", label);
				// No fitContent extra is set, unlike actionWebView.
				startActivity(i);
			} else {
				VPToastUtils.showToast(R.string.connection_not_available);
			}
		}
	}

	public void actionStoreLink(String packageName) {
		log.verb("actionStoreLink");
		// Each store value builds its own URI from the package name. Three values share the first
		// scheme, one adds FLAG_ACTIVITY_NEW_TASK, and the last intent carries only data with no
		// action. Any other store value opens nothing.
		VPConfiguration.Store store = vpConf.getStore();
		switch (store) {
			case KOBO:
			case NONE:
			case PLAYSTORE:
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://details?id=" + packageName));
				startActivity(i);

				break;
			case AMAZON:
				Intent goToAppstore = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + packageName));
				goToAppstore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(goToAppstore);

				break;
			case SAMSUNG:
				Intent samsungAppsIntent = new Intent();
				samsungAppsIntent.setData(Uri.parse("samsungapps://ProductDetail/" + packageName));
				startActivity(samsungAppsIntent);
				break;
			default:
				break;
		}

	}

	/**
	 * launch the preference activity
	 */
	public void actionSettings() {
		log.verb("actionSettings");
		Intent i = new Intent(this, VPPreferenceActivity.class);
		startActivity(i);
	}

	/**
	 * launch the fragment of the news
	 *
	 * @param rssPath path of the news feed
	 * @param headersString request headers as "key:value" pairs separated by ';'
	 * @param label label for the action bar
	 */
	public void actionNews(String rssPath, String headersString, String label) {
		log.verb("actionNews");
		VPRssFragment rssFragment = new VPRssFragment();

		// Headers are parsed as ';'-separated pairs split at ':', and only pairs with exactly two
		// parts are kept. For example, "a:1;b:2" yields a=1 and b=2. "c:1:2" splits into three
		// parts and is dropped, as is "d" alone. An empty string gives an empty map. Parts are not
		// trimmed, so in "a:1; b:2" the second key is " b".
		Map<String, String> headers = new HashMap<>();
		if (headersString.length() > 0) {
			String[] values = headersString.split(";");
			for (int i = 0; i < values.length; i++) {
				String[] keyValue = values[i].split(":");
				if (keyValue.length == 2) {
					headers.put(keyValue[0], keyValue[1]);
				}
			}
		}

		rssFragment.setRssPath(rssPath);
		rssFragment.setHeaders(headers);
		rssFragment.setLabel(label);
		// This overload always uses UTF-8; the four-argument form takes the encoding from the
		// caller.
		rssFragment.setEncoding("UTF-8");
		showFragment(rssFragment);
	}

	/**
	 * launch the fragment of the news
	 *
	 * @param rssPath path of the news feed
	 * @param headersString request headers as "key:value" pairs separated by ';'
	 * @param label label for the action bar
	 * @param encoding encoding of the feed
	 */
	public void actionNews(String rssPath, String headersString, String label, String encoding) {
		log.verb("actionNews");
		VPRssFragment rssFragment = new VPRssFragment();

		// Same header parsing as the three-argument overload, including its rules for dropped
		// pairs.
		Map<String, String> headers = new HashMap<>();
		if (headersString.length() > 0) {
			String[] values = headersString.split(";");
			for (int i = 0; i < values.length; i++) {
				String[] keyValue = values[i].split(":");
				if (keyValue.length == 2) {
					headers.put(keyValue[0], keyValue[1]);
				}
			}
		}

		rssFragment.setRssPath(rssPath);
		rssFragment.setHeaders(headers);
		rssFragment.setLabel(label);
		// The caller's encoding is passed to the fragment unchanged.
		rssFragment.setEncoding(encoding);
		showFragment(rssFragment);
	}

	/**
	 * show the subscription screen
	 */
	public void actionSubscriptions() {
		log.verb("actionSubscriptions");
		// The subscription activity class comes from the application's class loader.
		Intent i = new Intent(this, vpApplication.getVPClassLoader().getSubscriptionActivityClass());
		startActivity(i);
	}

	public void actionPoweredBy(View view) {
		log.verb("actionPoweredBy");
		// The drawer is closed first when the tray is enabled. A fixed page then opens through
		// actionWebView, so it needs a connection.
		if (isTrayEnabled()) {
			tray.closeDrawer(Gravity.LEFT);
		}
		actionWebView("http://reader.example/it/home", "Viewer+");
	}

	/**
	 * launch the language selection screen
	 */
	public void actionSelectLanguage() {
		log.verb("actionSelectLanguage");
		Intent i = new Intent(this, VPLanguageSelectionActivity.class);
		// Started for a result with the reload-catalog code, so its result is only logged rather
		// than passed to the purchase manager.
		startActivityForResult(i, REQUEST_CODE_RELOAD_CATALOG);
	}

	public void actionFaq() {
		// Unlike actionWebView, the FAQ, terms and privacy screens start without a connection
		// check; of the three, only terms sets fitContent.
		Intent i = new Intent(this, VPWebViewActivity.class);
		i.putExtra("url", vpConf.getFaqURL());
		i.putExtra("label", this.getResources().getString(R.string.faq));

		startActivity(i);
	}

	public void actionTerms() {
		Intent i = new Intent(this, VPWebViewActivity.class);
		i.putExtra("url", this.getResources().getString(R.string.terms_link));
		i.putExtra("label", this.getResources().getString(R.string.pref_terms));
		i.putExtra("fitContent", true);

		startActivity(i);
	}

	public void actionPrivacy() {
		Intent i = new Intent(this, VPWebViewActivity.class);
		i.putExtra("url", vpConf.getPrivacyURL());
		i.putExtra("label", this.getResources().getString(R.string.privacy));

		startActivity(i);

	}

	/**
	 * send an email with useful data
	 */
	public void actionContactUs() {

		// The user id stays empty when no user is signed in.
		String userId = "";

		if (VPApplication.getInstance().getUserManager().getUser() != null) {
			userId = VPApplication.getInstance().getUserManager().getUser().getId();
		}

		// Subject is the app name, a dash, then the configured store's name.
		String subject = this.getResources().getString(R.string.app_name) + " - "
				+ vpConf.getStore().getName();

		// The body is left empty; the device and app details travel as an attachment instead.
		String body = "";

		// Each line has the form "label : value" and ends with a newline. The lines cover app,
		// device, OS, versions, locale, user id and disk space figures.
		String attachmentText = this.getResources().getString(R.string.email_app_name) + " : "
				+ getString(R.string.app_name) + "\n"
				+ this.getResources().getString(R.string.email_android_device_name) + " : "
				+ VPUtilities.getDeviceName() + "\n"
				+ this.getResources().getString(R.string.email_android_device_model) + " : "
				+ VPUtilities.getDeviceModel() + "\n"
				+ this.getResources().getString(R.string.email_android_device_id) + " : "
				+ VPUtilities.getAndroidDeviceId() + "\n"
				+ this.getResources().getString(R.string.email_os_type) + " : " + VPUtilities.getOSType()
				+ "\n" + this.getResources().getString(R.string.email_os_version) + " : "
				+ VPUtilities.getOSVersion() + "\n"
				+ this.getResources().getString(R.string.email_app_version_name) + " : "
				+ VPUtilities.getAppVersionName() + "\n"
				+ this.getResources().getString(R.string.email_app_version_code) + " : "
				+ VPUtilities.getAppVersionCode() + "\n"
				+ this.getResources().getString(R.string.email_current_locale) + " : "
				+ getResources().getConfiguration().locale + "\n"
				+ this.getResources().getString(R.string.email_user_id) + " : " + userId
				+ "\n" + this.getResources().getString(R.string.email_internal_disk_total_space) + " : "
				+ VPUtilities.getInternalTotalSpace() + "\n"
				+ this.getResources().getString(R.string.email_internal_disk_free_space) + " : "
				+ VPUtilities.getInternalFreeSpace() + "\n"
				+ this.getResources().getString(R.string.email_external_disk_total_space) + " : "
				+ VPUtilities.getExternalTotalSpace() + "\n"
				+ this.getResources().getString(R.string.email_external_disk_free_space) + " : "
				+ VPUtilities.getExternalFreeSpace() + "\n";

		String to = vpConf.getSupportMail();

		// Subclasses can override onSendContactUsEmail to change how these assembled parts are
		// sent.
		onSendContactUsEmail(subject, to, body, attachmentText);

	}

	/**
	 * writes the attachment text to a debug file and sends the support e-mail, adding the log files when support
	 * logging is enabled. This method can be overridden
	 */
	protected void onSendContactUsEmail(String subject, String to, String body, String attachmentText) {
		// The attachment text is written to debug.txt in the external cache directory before any
		// mail is sent.
		File attachment = new File(getExternalCacheDir(), "debug.txt");
		VPUtilities.writeStringToFile(attachmentText, attachment, true);
		// With support logging enabled, the zipped log files are attached alongside debug.txt;
		// otherwise only debug.txt is attached.
		if (VPApplication.getInstance().getVPConfiguration().supportLoggingEnabled()) {
			String logfiles = VPLogUtils.getLogFilesZipPath();
			VPUtilities.sendMailMultiple(this, getResources().getString(R.string.app_name), to, subject, body, attachment.getAbsolutePath(), logfiles);
		} else {
			VPUtilities.sendMail(this, getResources().getString(R.string.app_name), to, subject, body, attachment.getAbsolutePath());
		}
	}

	/**
	 * show the content summary of a pdf
	 *
	 * @param idIssue issue id
	 * @param appId application number
	 */

	public void showSummary(int idIssue, String appId) {
		log.verb("showSummary");
		Intent i = new Intent(this, SummaryActivity.class);
		// The int id is widened to long under the "item" extra, so it arrives as a long value.
		i.putExtra("item", (long) idIssue);
		i.putExtra("appId", appId);
		startActivity(i);
	}

	public void actionCustomerWebSite(View v) {
		log.verb("showMarketingWebSite");
		// The label is null, and the WEBSITE section is tracked even when actionWebView only shows
		// the no-connection toast.
		actionWebView(vpConf.getMarketingWebSite(), null);
		vpApplication.getVPTracker2().trackAppSectionOpen(VPAppSection.WEBSITE);
	}

	/*******************************************
	 *	 ISSUE ACTIONS
	 *******************************************/

	@Override
	public void readIssue(View v, String appId, ICatalogItem item) {
		// Each issue action passes this activity to the controller together with the view, app id
		// and item unchanged.
		mIssueActionsController.readIssue(this, v, appId, item);
	}

	@Override
	public void deleteIssue(View v, String appId, ICatalogItem item) {
		mIssueActionsController.deleteIssue(this, v, appId, item);
	}

	@Override
	public void subscribe(View v, String appId, ICatalogItem item) {
		mIssueActionsController.subscribe(this, v, appId, item);
	}

	@Override
	public void previewIssue(View v, String appId, ICatalogItem item) {
		mIssueActionsController.previewIssue(this, v, appId, item);
	}

	@Override
	public void showSummary(View v, String appId, ICatalogItem item) {
		mIssueActionsController.showSummary(this, v, appId, item);
	}

	@Override
	public void downloadIssue(final View v, final String appId, final ICatalogItem item) {
		mIssueActionsController.downloadIssue(this, v, appId, item);
	}

	@Override
	public void interruptDownload(final View v, final String appId, final ICatalogItem item) {
		mIssueActionsController.interruptDownload(this, v, appId, item);
	}

	@Override
	public void resumeDownload(View v, String appId, ICatalogItem item) {
		// Resuming is the same call as starting a download.
		downloadIssue(v, appId, item);
	}

	@Override
	public void purchaseIssue(View v, String appId, ICatalogItem item) {
		mIssueActionsController.purchaseIssue(this, v, appId, item);
	}

	@Override
	public void showMonohead(View v, String appId, ICatalogItem item, Map<String, String> mapParameters) {
		mIssueActionsController.showMonohead(this, v, appId, item, mapParameters);
	}

	@Override
	public void handleDownloadResult(final IssueDownloadService.IssueDownloadResult result) {
		// Download results are handled by the controller, again with this activity as context.
		mIssueDownloadResultController.onIssueDownloadResult(this, result);
	}

	@Override
	public List<ICatalogKey> injectCatalogKeys() {
		// Sections are read from the catalog on each call, not cached.
		return VPApplication.getInstance().getCatalogManager().getCatalog().getCatalogSections();
	}

	@Override
	public List<VPPanel> getPanels() {
		// Panels are read from the configuration on each call.
		return VPApplication.getInstance().getVPConfiguration().getPanelConfiguration().getPanels();
	}

	@Override
	public String getActionBarLabel() {
		// This activity supplies no action bar label.
		return null;
	}

	@Override
	public VPAppSection getSectionName() {
		return mCurrentAppSection;
	}

	/*******************************************
	 *	 WAIT DIALOG
	 *******************************************/

	private VPWaitDialog waitDialog;

	/**
	 * The wait dialog is created lazily and reused across show calls. dismissWaitDialog drops it,
	 * so the next show builds a new one. Both methods are synchronized on the activity.
	 */
	protected synchronized void showWaitDialog() {
		log.debug("showWaitDialog");

		if (waitDialog == null) {
			waitDialog = new VPWaitDialog(this, false, null);
		}
		// Cancelable is set to true on every show, whatever the constructor arguments were.
		waitDialog.setCancelable(true);
		waitDialog.show();
	}

	protected synchronized void dismissWaitDialog() {
		log.debug("dismissWaitDialog");

		// The dialog is dismissed only if it is showing, but the reference is cleared in every
		// case, including when it was never shown.
		if (waitDialog != null && waitDialog.isShowing()) {
			log.debug("waitDialog %s showing %s", waitDialog, waitDialog.isShowing());
			waitDialog.dismiss();
		}
		waitDialog = null;
	}
}
