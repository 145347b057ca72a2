/*
 * Downloads a JSON advertising descriptor, parses it into banner sets, downloads banner images
 * whose stored versions are older, and serves the images, actions and durations of one chosen
 * banner set. fetch runs the download and banner work on a background thread, then calls prepare.
 * prepare keeps only the sets inside their time window and picks one by weight. The pick schedules
 * a delayed Handler message that broadcasts a prepare request, and the prepare receiver calls
 * prepare again, so sets rotate over time. A view-space receiver records the pages being viewed
 * and broadcasts a notification for each banner position whose file changes. The synchronized
 * methods and that receiver share activeBannerSets, mCurrentBannerSet and mCurrentAdvFiles under
 * the manager's own monitor.
 */
package com.selsaria.viewerplus.core.data.advertising;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.advertising.callback.AdvertisingFetchCallback;
import com.selsaria.viewerplus.core.data.advertising.interfaces.IAdvertisingManager;
import com.selsaria.viewerplus.core.data.advertising.pojo.BannerSet;
import com.selsaria.viewerplus.core.data.advertising.pojo.ViewSpaceElement;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IAction;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBanner;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBannerSet;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IViewSpace;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IViewSpaceElement;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.receivers.AdvertisingPrepareReceiver;
import com.selsaria.viewerplus.core.data.receivers.AdvertisingReceiver;
import com.selsaria.viewerplus.core.data.receivers.AdvertisingViewSpaceChangedReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AdvertisingManager implements IAdvertisingManager {
	private static final Logger log = LoggerFactory.getLogger(AdvertisingManager.class, LogcatWrapper.LogcatWrapperMode.DEFAULT);

	/**
	 * At most two banners download at once; each banner task fetches its three orientations one
	 * after another on a single pool thread.
	 */
	private static final int DOWNLOAD_BANNER_THREAD_POOL_SIZE = 2;
	/**
	 * The descriptor version is stored as a string and parsed back with Long.valueOf.
	 */
	private	static final String PREFERENCE_DESCRIPTOR_VERSION_IN_MILLIS = "descriptor_version_in_millis";
	private static final String ADVERTISING_MANAGER_SHARED_PREFERENCES = "ads";

	private DeviceType mDeviceType = null;
	private Context mContext;
	private SharedPreferences mSharedPreferences = null;
	
	/**
	 * Registers both receivers immediately, so every instance must later get onDestroy to
	 * unregister them from the same context.
	 */
	public AdvertisingManager(Context context) {
		this.mContext = context;
		mDeviceType = VPUtilities.getDeviceType();
		
		// Preferences come from the application instance, not from the context passed in.
		mSharedPreferences = VPApplication.getInstance().getSharedPreferences(ADVERTISING_MANAGER_SHARED_PREFERENCES,
                Context.MODE_PRIVATE);
		
		// register all receivers
		mAdvertisingPrepareReceiver.registerReceiver(mContext);
		mViewSpaceChangedReceiver.registerReceiver(mContext);
	}

				/**
				 * Rebuilds the position-to-file-name map for the current set from the banners that
				 * pass bannerMatch; because of the containsKey check, the first matching banner
				 * for a position wins. It is the baseline that the view-space receiver later
				 * compares against.
				 */
				private void populateCurrentAdvFiles() {
					mCurrentAdvFiles.clear();
					if (activeBannerSets == null || mCurrentBannerSet == -1) return;
					IBannerSet bannerSet = activeBannerSets.get(this.mCurrentBannerSet);
					for (IBanner banner : bannerSet.getBanners()) {
						if (bannerMatch(bannerSet, banner)) {
							if (!mCurrentAdvFiles.containsKey(banner.getPosition()))
								mCurrentAdvFiles.put(banner.getPosition(), banner.getFileName());
						}
					}
					log.debug("Advs: "+mCurrentAdvFiles);
				}

	/**
	 * Returns 0 when nothing has been saved yet; within this class it is read only for logging.
	 */
	private long getDescriptorVersionInMillis() {
		long res = 0;
		String value = mSharedPreferences.getString(PREFERENCE_DESCRIPTOR_VERSION_IN_MILLIS, null);
		if(value!=null) {
			res = Long.valueOf(value);
		}
		return res;
	}
	
	private void saveDescriptorVersionInMillis(long newVersionInMillis) {
		SharedPreferences.Editor ed = mSharedPreferences.edit();
		ed.putString(PREFERENCE_DESCRIPTOR_VERSION_IN_MILLIS, String.valueOf(newVersionInMillis));
		ed.commit();
	}

	/**
	 * The key is the set name plus "_v"; the default -1 makes any version of 0 or more count as
	 * newer on the first fetch.
	 */
	private int getSavedBannerSetVersion(String bannerSetName) {
		return mSharedPreferences.getInt(bannerSetName+"_v", -1);
	}
			
	private void saveBannerSetVersion(String bannerSetName, int newVersion) {
		SharedPreferences.Editor ed = mSharedPreferences.edit();
		ed.putInt(bannerSetName+"_v", newVersion);
		ed.commit();
	}

	/**
	 * The key joins set name, position name and "_v" with no separator, for example set "A" and
	 * position "B" give "AB_v".
	 */
	private int getSavedBannerVersion(String bannerSetName, BannerPosition position) {
		return mSharedPreferences.getInt(bannerSetName+position.getName()+"_v", -1);
	}

	private void saveBannerVersion(String bannerSetName, BannerPosition position, int newVersion) {
		SharedPreferences.Editor ed = mSharedPreferences.edit();
		ed.putInt(bannerSetName+position.getName()+"_v", newVersion);
		ed.commit();
	}

	/**
	 * Fetch advertising descriptor and fetch all banners if version changed
	 */
	@Override
	public void fetch(final AdvertisingFetchCallback advertisingFetchCallback) {
		log.debug("fetch");
		
		// With advertising disabled, both callbacks get false synchronously on the calling thread
		// and nothing else runs.
		if (!VPApplication.getInstance().getVPConfiguration().isAdvertisingEnabled()) {
			advertisingFetchCallback.onPrefetchComplete(false);
			advertisingFetchCallback.onFetchComplete(false);
			return;
		}
		
		// fileManager is only assigned here, so requestBanner and deleteBanner rely on fetch
		// having run first.
		fileManager = VPApplication.getInstance().getFileManager();
		
		AsyncTask<Void, Void, Boolean> fetchAdvertisingAsynchTask = new AsyncTask<Void, Void, Boolean>() {

			// Holds the response headers captured in onBeforeDownloadStart so onDownloadFinish can
			// read the "v" header afterwards.
			HashMap<String, String> descriptorResponseHeaders = null;
				
				@Override
				protected Boolean doInBackground(Void... args) {
					HashMap<String, String> headers = new HashMap<String, String>();
					
					log.debug("old version in millis:"+getDescriptorVersionInMillis());

					DownloadRunnable descriptorDownloadRunnable = VPApplication.getInstance().getWebservice().downloadAdvertisingDescriptor(headers, new OnProgressUpdateCallback() {

						boolean cancelled = false;
						
						@Override
						public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headers) {
							log.debug("descriptor onBeforeDownloadStart - fileSize:"+fileSize +" responseCode:"+responseCode);
							
							// Any response other than 200 is reported as cancelled through
							// isCancelledCallback, so the download can stop.
							if(responseCode!=HttpURLConnection.HTTP_OK) {
								cancelled = true;
							}
							descriptorResponseHeaders = headers;
						}

						@Override
						public void onProgressUpdate(int progressPercentage, long progressSize) {
						}

						@Override
						public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {
							log.debug("Download finish with result:"+result+" File:"+out);

							// On success the temporary file is renamed over the descriptor file,
							// and the millisecond version from the "v" header is saved.
							if (result.equals(DownloadResult.SUCCESS)) {
								File descriptorJson = fileManager.getBannerDescriptorFile(false);
								out.renameTo(descriptorJson);
								log.debug("from: %s to %s", out.toString(), descriptorJson.toString());
								if(descriptorResponseHeaders!=null && descriptorResponseHeaders.containsKey("v")) {
									log.debug("version in millis:"+Long.valueOf(descriptorResponseHeaders.get("v")));
									saveDescriptorVersionInMillis(Long.valueOf(descriptorResponseHeaders.get("v")));
								}
							}
						}

						@Override
						public boolean isCancelledCallback() {
							return cancelled;
						}
						
						
					});
					// Runs synchronously on this background thread, so the descriptor file is in
					// place before it is parsed.
					descriptorDownloadRunnable.run();
					// Parsing reads the descriptor file even when this download failed, so a
					// previously saved descriptor is reused; with no file at all the result is
					// null.
					bannerSetList = AdvertisingManager.parseAdvertisingDescriptor(mContext, fileManager.getBannerDescriptorFile(false));
					
					boolean res = false;
					
					// A new pool is created for each fetch and shut down below.
					ExecutorService mExecutor = Executors.newFixedThreadPool(DOWNLOAD_BANNER_THREAD_POOL_SIZE);
					List<Runnable> bannerDownloadRunnableList = new ArrayList<Runnable>();
					
					if (bannerSetList != null) {
						res = true;
						
						for (IBannerSet bannerSet : bannerSetList) {
							// check descriptor version of banner set
							if (bannerSet.getVersion() > getSavedBannerSetVersion(bannerSet.getSetName())) {
								saveBannerSetVersion(bannerSet.getSetName(), bannerSet.getVersion());
								// version changed so force the banner download and store the new version
								for (IBanner banner : bannerSet.getBanners()) {
									deleteBanner(bannerSet, banner);
									bannerDownloadRunnableList.add(new BannerForAllOrientationsRunnable(bannerSet, banner));
								}
							}
							else { // check descriptor version of single banner
								// With an unchanged set version, only banners whose own version is
								// newer than the one stored for their position are deleted and
								// queued, and their new version is saved.
								for (IBanner banner : bannerSet.getBanners()) {
									if (banner.getVersion() > getSavedBannerVersion(bannerSet.getSetName(), banner.getPosition())) {
										deleteBanner(bannerSet, banner);
										bannerDownloadRunnableList.add(new BannerForAllOrientationsRunnable(bannerSet, banner));
										// version changed so store the new version
										saveBannerVersion(bannerSet.getSetName(), banner.getPosition(), banner.getVersion());
									}
								}
							}
						}
						// prepare runs before the banner downloads start, so the current set comes
						// from the new descriptor while images may still be missing; requestBanner
						// then downloads missing files one by one.
						prepare();
						// The prefetch result reflects the descriptor download, not the parse, so
						// it can be false even when an older descriptor was parsed.
						advertisingFetchCallback.onPrefetchComplete(descriptorDownloadRunnable.getResult().equals(DownloadResult.SUCCESS));
						
						// execute the download of banners 
						for (Runnable bannerRunnable : bannerDownloadRunnableList) {
							mExecutor.execute(bannerRunnable);
						}
						// shutdown followed by awaitTermination makes doInBackground return only
						// after every queued banner download has ended; an interruption is logged
						// and the result stays true.
						mExecutor.shutdown();
						try {
							log.debug("Thread pool - waiting download banner tasks");
							mExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
							log.debug("Thread pool - download of all banner task completed");
						} catch (InterruptedException e) {
							log.warn("Thread pool - interrupted exception banner tasks");
						}
					}
					else {
						log.warn("Banner set is null");
					}
					
					// True whenever a descriptor list was parsed, whatever the banner downloads
					// returned.
					return res;
				}
				
				@Override
				protected void onPostExecute(Boolean result) {
					// onPostExecute runs on the main thread, after all banner downloads, and
					// broadcasts a set-changed notification regardless of the result.
					advertisingFetchCallback.onFetchComplete(result);
					AdvertisingReceiver.sendBroadcastSetChangedNotification();
				}
			};
			
			fetchAdvertisingAsynchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Rebuilds activeBannerSets and weightSum from bannerSetList, then picks the current set. A
	 * set is active when now is strictly after its start and strictly before its end; a null bound
	 * leaves that side open.
	 */
	private synchronized void prepare() {
		
		if (!VPApplication.getInstance().getVPConfiguration().isAdvertisingEnabled()) return;
		
		activeBannerSets = new ArrayList<IBannerSet>();
		weightSum = 0;
		
		Date now = new Date();
		if (bannerSetList != null) {
			for (IBannerSet bannerSet : bannerSetList) {
				if ((bannerSet.getStartTime() == null) && (bannerSet.getEndTime() == null)) {
					activeBannerSets.add(bannerSet);
					weightSum += bannerSet.getWeight();
				}
				else if ((bannerSet.getStartTime() != null) && (bannerSet.getEndTime() == null) && now.after(bannerSet.getStartTime())) {
					activeBannerSets.add(bannerSet);
					weightSum += bannerSet.getWeight();
				}
				else if ((bannerSet.getStartTime() == null) && (bannerSet.getEndTime() != null) && now.before(bannerSet.getEndTime())) {
					activeBannerSets.add(bannerSet);
					weightSum += bannerSet.getWeight();
				}
				else if ((bannerSet.getStartTime() != null) && (bannerSet.getEndTime() != null)
						&& (now.after(bannerSet.getStartTime())) && (now.before(bannerSet.getEndTime()))) {
					activeBannerSets.add(bannerSet);
					weightSum += bannerSet.getWeight();
				}
				// inactive sets are left out of the list, so they are never selected
			}
			// The broadcast and the rebuild of mCurrentAdvFiles happen only when the chosen index
			// differs from the previous one.
			int l_currentBannerSet = getActiveBannerSet(now);
			if (l_currentBannerSet != mCurrentBannerSet) {
				mCurrentBannerSet = l_currentBannerSet;
				log.debug("currentBannerSet: "+mCurrentBannerSet);
				AdvertisingReceiver.sendBroadcastSetChangedNotification();
				populateCurrentAdvFiles();
			}
		}
	}
	
	/**
	 * Each active set owns a slot of weight × 1000 ms in a repeating cycle of weightSum × 1000 ms.
	 * Example: weights 2 and 3 give a 5000 ms cycle; if now mod 5000 is 2500, the first tot of
	 * 2000 is not above it, the second tot of 5000 is, so index 1 is chosen and a message is
	 * posted 2500 ms later, when that slot ends.
	 */
	private int getActiveBannerSet(Date now) {
		long offset = 0;
		if (weightSum > 0) offset = now.getTime() % (weightSum * 1000);
		int count = 0;
		long tot = 0;
		for (IBannerSet bannerSet : activeBannerSets) {
			tot += (long) (bannerSet.getWeight() * 1000);
			log.debug("tot: "+tot);
			if (offset < tot) {
				// The delayed message reaches prepareHandler, whose broadcast makes the prepare
				// receiver call prepare again at the slot boundary.
				prepareHandler.sendMessageDelayed(new Message(), tot-offset);
				return count;
			}
			else ++count;
		}
		// -1 when the list is empty or every weight is 0, because offset 0 is never below a total
		// of 0.
		return -1;
	}

	/**
	 * Get the banner image (if exits the image file else if banner image not exists it download banner image)
	 */
	@Override
	public synchronized Bitmap requestBanner(BannerPosition position, BannerOrientation orientation) {
		// Returns null when no set is chosen, when no banner at the position passes bannerMatch,
		// or when the image file is not yet on disk.
		if (mCurrentBannerSet == -1) return null;
		for (IBanner banner : activeBannerSets.get(this.mCurrentBannerSet).getBanners()) {
			if (banner.getPosition().equals(position)) {
				if (bannerMatch(activeBannerSets.get(this.mCurrentBannerSet), banner)) {
					File bannerFile = fileManager.getBannerFile(activeBannerSets.get(this.mCurrentBannerSet).getSetName(), banner, orientation, mDeviceType);
					log.debug("banner founded: "+bannerFile);
					Bitmap result = null;
					// A missing file starts a background download and this call still returns
					// null; the caller learns of completion through the banner-downloaded
					// broadcast sent by SingleBannerRunnable.
					if (bannerFile.exists()) {
						result = BitmapFactory.decodeFile(bannerFile.getAbsolutePath());
					}
					else {
						// file not exists.
						log.debug("banner "+bannerFile+" not exists, launch download");
						SingleBannerDownloadAsyncTask singleBannerDownloadAsyncTask = 
								new SingleBannerDownloadAsyncTask(new SingleBannerRunnable(VPApplication.getInstance().getVPConfiguration().getAppId(), 
										activeBannerSets.get(this.mCurrentBannerSet), banner, orientation));
						singleBannerDownloadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					return result;
				}				
			}
		}
		return null;
	}

	@Override
	public synchronized IAction requestBannerAction(BannerPosition position) {
		if (activeBannerSets.size() > 0) {
			for (IBanner banner : activeBannerSets.get(this.mCurrentBannerSet).getBanners()) {
				if (banner.getPosition().equals(position)) {
					if (bannerMatch(activeBannerSets.get(this.mCurrentBannerSet), banner)) {
						IAction result = banner.getAction();
						// A banner without its own action falls back to the action of its set.
						if (result == null) result = activeBannerSets.get(this.mCurrentBannerSet).getAction();
						return result;
					}
				}
			}
		}
		return null;
	}

	/**
	 * With no current view-space elements, every banner matches. Otherwise the set's and banner's
	 * view spaces are merged, and the banner matches when at least one current element matches an
	 * "on" element and no "off" element of the merged space. With no view space on either, it also
	 * matches.
	 */
	private boolean bannerMatch(IBannerSet set, IBanner banner) {
		boolean result = true;
		IViewSpace vs2check = null;
		if (mCurrentViewSpaceElements.size() != 0) {
			if (set.getViewSpace() != null) vs2check = set.getViewSpace().merge(banner.getViewSpace());
			else if (banner.getViewSpace() != null) vs2check = banner.getViewSpace().merge(set.getViewSpace());
			if (vs2check != null) {
				boolean match_on = false;
				boolean match_off = false;
				for (IViewSpaceElement vse1 : mCurrentViewSpaceElements) {
					for (IViewSpaceElement vse2 : vs2check.getOn()) {
						if (vse1.match(vse2)) {
							match_on = true;
							break;
						}
					}
					for (IViewSpaceElement vse2 : vs2check.getOff()) {
						if (vse1.match(vse2)) {
							match_off = true;
							break;
						}
					}
					// Stops at the first element that is on and not off; for any other element
					// both flags are reset so the next element is judged alone.
					if (match_on && !match_off) break;
					else {
						match_on = false;
						match_off = false;
					}
				}
				if (!match_on || match_off) result = false;
			}
		}
		return result;
	}
	
	/**
	 * Removes the portrait, landscape and unspecified files for this device type so a re-download
	 * starts from nothing.
	 */
	private void deleteBanner(IBannerSet set, IBanner banner) {
		File portrait = fileManager.getBannerFile(set.getSetName(), banner, BannerOrientation.PORTRAIT, mDeviceType);
		File landscape = fileManager.getBannerFile(set.getSetName(), banner, BannerOrientation.LANDSCAPE, mDeviceType);
		File unspecified = fileManager.getBannerFile(set.getSetName(), banner, BannerOrientation.UNSPECIFIED, mDeviceType);	
		if (portrait.exists()) portrait.delete();
		if (landscape.exists()) landscape.delete();
		if (unspecified.exists()) unspecified.delete();
	}
	
	@Override
	public synchronized String getCurrentBannerSetName() {
		// Null when there are no active sets or no set has been chosen.
		if (activeBannerSets != null && activeBannerSets.size() > 0 && mCurrentBannerSet != -1) return activeBannerSets.get(this.mCurrentBannerSet).getSetName();
		else return null;
	}
	
	/**
	 * Runs one SingleBannerRunnable off the main thread; requestBanner starts it on the shared
	 * AsyncTask thread pool.
	 */
	private class SingleBannerDownloadAsyncTask extends AsyncTask<Void, Void, Void> {
		
		SingleBannerRunnable mRunnable;
		
		public SingleBannerDownloadAsyncTask(SingleBannerRunnable bannerRunnable) {
			mRunnable = bannerRunnable;
		}
		
		@Override
		protected Void doInBackground(Void... args) {
			
			mRunnable.run();
			
			return null;
		}
	};
		
	/**
	 * Builds its download in the constructor and only runs it in run. The remote file name is the
	 * banner definition's file name when present, otherwise the position name.
	 */
	private class SingleBannerRunnable implements Runnable {
		
		DownloadRunnable mRunnable;

		public SingleBannerRunnable(final String appId, final IBannerSet bannerSet, final IBanner banner, final BannerOrientation bannerOrientation) {
			String fileName = null;
			if ((banner.getDefinition() != null) && (banner.getDefinition().getFileName()) != null) fileName = banner.getDefinition().getFileName();
			else fileName = banner.getPosition().getName();
			
			mRunnable =  VPApplication.getInstance().getWebservice().downloadBanner(appId,
					bannerSet.getSetName(), fileName, mDeviceType.getSuffix(),
					bannerOrientation.getName(),
					new OnProgressUpdateCallback() {
				@Override
				public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String> headers) {
					log.debug("SingleBannerRunnable - onBeforeDownloadStart Banner:"+banner.getPosition() + " - DeviceType:"+mDeviceType+" - portrait responseCode:"+responseCode);
				}

				@Override
				public void onProgressUpdate(int progressPercentage, long progressSize) {
				}
				
				@Override
				public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {
					
					// On success the temporary file moves to the banner path for set, banner,
					// orientation and device type; on failure any partial file is deleted.
					if (result.equals(DownloadResult.SUCCESS)) {
						File dst = fileManager.getBannerFile(bannerSet.getSetName(), banner, bannerOrientation, mDeviceType);
						out.renameTo(dst);
						log.debug("SingleBannerRunnable - Downloaded: "+dst);												
					}
					else if (out.exists()) {
						out.delete();
					}															
					
					// Sent for both success and failure, carrying the result, so listeners can
					// tell the two apart.
					AdvertisingReceiver.sendBroadcastBannerDownloadedNotification(bannerSet.getSetName(), banner.getPosition(), bannerOrientation, result);
				}
				
				@Override
				public boolean isCancelledCallback() {
					// These downloads never report cancellation.
					return false;
				}
			});			
		}
		
		@Override
		public void run() {
			mRunnable.run();
		}
	};


	/**
	 * Groups the three orientation downloads of one banner, which fetch queues on its pool after
	 * deleteBanner.
	 */
	private class BannerForAllOrientationsRunnable implements Runnable {
		
		SingleBannerRunnable portraitRunnable;
		SingleBannerRunnable landscapeRunnable;
		SingleBannerRunnable unspecifiedOrientationRunnable;
		
		public BannerForAllOrientationsRunnable(IBannerSet bannerSet, IBanner banner) {
			String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
			
				portraitRunnable = new SingleBannerRunnable(appId, bannerSet, banner, BannerOrientation.PORTRAIT);
				landscapeRunnable = new SingleBannerRunnable(appId, bannerSet, banner, BannerOrientation.LANDSCAPE);
				unspecifiedOrientationRunnable = new SingleBannerRunnable(appId, bannerSet, banner, BannerOrientation.UNSPECIFIED);
		}
		
		@Override
		public void run() {
			portraitRunnable.run();			
			landscapeRunnable.run();						
			unspecifiedOrientationRunnable.run();						
		}
	};
	
	/**
	 * Broadcasts a prepare request when the current banner set time window ends
	 */
	private static Handler prepareHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			log.debug("dispatching notification...");
			AdvertisingPrepareReceiver.sendBroadcast(VPApplication.staticContext);
		}
	};
	
	@Override
	public void onDestroy() {
		log.verb("unregister receiver");
		// unregister all receivers
		mAdvertisingPrepareReceiver.unregisterReceiver(mContext);
		mViewSpaceChangedReceiver.unregisterReceiver(mContext);
	}

	/**
	 * Parse advertising descriptor to store all information
	 */
	@SuppressWarnings("unchecked")
	public static final List<IBannerSet> parseAdvertisingDescriptor(final Context context, final File jsonDescriptor) {
		
		if(!jsonDescriptor.exists()) return null;
		
		ObjectMapper mapper = new ObjectMapper();
		
		List<IBannerSet> bannerSet = null;
		String jsonString = null;
		
		try {
			InputStream is2 = new FileInputStream(jsonDescriptor);
			jsonString = VPUtilities.inputStreamToString(is2);
			log.debug("parseAdvertisingDescriptor - jsonString: " + jsonString);
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		
		try {
			mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
			
			bannerSet = (List) mapper.readValue(jsonString, new TypeReference<List<BannerSet>>(){});

		} catch (JsonParseException e) {
			bannerSet = null;
			e.printStackTrace();
			log.debug("JsonParseException: " + e);
		} catch (JsonMappingException e) {
			bannerSet = null;
			e.printStackTrace();
			log.debug("JsonMappingException: " + e);
		} catch (IOException e) {
			bannerSet = null;
			e.printStackTrace();
			log.debug("IOException: " + e);
		}
		
		return bannerSet;
	}
	
	@Override
	public synchronized int requestBannerDuration(BannerPosition position) {
		log.info("BannerView get duration: "+position);
		int result = -1;
		if (activeBannerSets.size() > 0) {
			for (IBanner banner : activeBannerSets.get(this.mCurrentBannerSet).getBanners()) {
				if (banner.getPosition().equals(position)) {
					if (bannerMatch(activeBannerSets.get(this.mCurrentBannerSet), banner)) {
						result = banner.getDuration();
						log.info("BannerView return duration: "+result+" - "+banner.getFileName());
						return result;
					}
				}
			}
		}
		return result;
	}
	
	@Override
	public synchronized IBanner requestBannerData(BannerPosition position) {
		if (activeBannerSets.size() > 0) {
			for (IBanner banner : activeBannerSets.get(this.mCurrentBannerSet).getBanners()) {
				if (banner.getPosition().equals(position)) {
						return banner;
				}
			}
		}
		return null;
	}

	/**
	 * Sum of the weights of the active sets, rebuilt by each prepare call and used as the cycle
	 * length in getActiveBannerSet.
	 */
	int weightSum = 0;
	
	/**
	 * Index into activeBannerSets, or -1 when no set is chosen.
	 */
	private int mCurrentBannerSet = -1;
	/**
	 * Every set from the last parsed descriptor, active or not.
	 */
	private List<IBannerSet> bannerSetList = null;
	/**
	 * The subset of bannerSetList whose time window holds at prepare time.
	 */
	private List<IBannerSet> activeBannerSets = new ArrayList<IBannerSet>();
	IFileManager fileManager;
	
	// receivers instances
	
	AdvertisingPrepareReceiver mAdvertisingPrepareReceiver = new AdvertisingPrepareReceiver() {
		@Override
		public void onAdvertisingPrepared() {
			
			log.debug("Received Alarm! preparing...");
			
			prepare();
		}
	};
	
	/**
	 * The pages being viewed, as set by the last view-space broadcast; empty means banners are not
	 * filtered by view space.
	 */
	List<IViewSpaceElement> mCurrentViewSpaceElements = new ArrayList<IViewSpaceElement>();	
	/**
	 * Position-to-file-name map of the banners currently shown, used to detect which positions
	 * change.
	 */
	Map<BannerPosition, String> mCurrentAdvFiles = new HashMap<BannerPosition, String>();
	
	AdvertisingViewSpaceChangedReceiver mViewSpaceChangedReceiver = new AdvertisingViewSpaceChangedReceiver() {
		@Override
		public void onAdvertisingViewSpaceChanged(String magazineId, String issueCode, String pagePosition) {
			// Locks the manager itself, the same monitor the synchronized methods use, so the view
			// space and current set do not change mid-request.
			synchronized (AdvertisingManager.this) {
			log.debug("Received viewSpace changed: "+magazineId+" - "+issueCode+ " page:"+pagePosition);
			mCurrentViewSpaceElements.clear();
			// A null page gives one element with a null page; otherwise the value is split on ";",
			// so "3;4" gives two elements.
			if (pagePosition == null) {
				mCurrentViewSpaceElements.add(new ViewSpaceElement(magazineId, issueCode, pagePosition));
			}
			else {
				String[] positions = pagePosition.split(";");
				for (int i=0; i<positions.length; i++) {
					mCurrentViewSpaceElements.add(new ViewSpaceElement(magazineId, issueCode, positions[i]));					
				}
			}

			// Computed the same way as populateCurrentAdvFiles, so the two maps can be compared.
			Map<BannerPosition, String> newAdvs = new HashMap<BannerPosition, String>();
			
			if ((activeBannerSets != null) && (activeBannerSets.size() > 0)) {
				IBannerSet bannerSet = activeBannerSets.get(mCurrentBannerSet);
				for (IBanner banner : bannerSet.getBanners()) {
					if (bannerMatch(bannerSet, banner)) {
						if (!newAdvs.containsKey(banner.getPosition()))
							newAdvs.put(banner.getPosition(), banner.getFileName());
					}
				}
				
				log.debug("Advs:"+mCurrentAdvFiles);
				log.debug("newAdvs: "+newAdvs);
				
				List<BannerPosition> changedBanners = new ArrayList<BannerPosition>();
				
				// A position is changed when it is new or its file name differs; the loop below
				// also adds positions that no longer have a matching banner. Example: old {A=x},
				// new {A=y, B=z} gives A and B.
				for (BannerPosition position : newAdvs.keySet()) {
					if (!mCurrentAdvFiles.containsKey(position)) changedBanners.add(position);
					else {
						if (!mCurrentAdvFiles.get(position).equals(newAdvs.get(position))) changedBanners.add(position);
					}
				}
				
				for (BannerPosition position : mCurrentAdvFiles.keySet()) {
					if (!newAdvs.containsKey(position)) changedBanners.add(position);
				}
				
				for (BannerPosition changedBanner : changedBanners) {
					log.info("send single banner changed notification :"+changedBanner);
					AdvertisingReceiver.sendBroadcastSingleBannerChangedNotification(changedBanner);
				}
				
				log.debug("changedBanners:"+changedBanners);
								
				// The map is replaced only when there are active sets; otherwise it keeps its
				// previous contents.
				mCurrentAdvFiles = newAdvs;
			}			
			}
		}
	};
}
