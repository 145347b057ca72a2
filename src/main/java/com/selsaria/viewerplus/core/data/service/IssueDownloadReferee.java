/*
 * Arbitrates issue downloads across two lanes: a base lane for whole issues and a progressive lane
 * for previews and partial-page downloads. Each lane has a map of running tasks keyed by issue id
 * and a priority queue of waiting runnables. runIssueDownloadTask routes a request into one lane
 * and then fills free slots from the queues. Each started RefereeDownloadTask runs its runnable on
 * the shared executor, and its onCanRead callback or onPostExecute frees the slot and starts the
 * next queued runnable. Progressive requests can preempt the lowest-priority running progressive
 * task, which is cancelled and requeued. The same singleton also posts download notifications and
 * keeps a per-issue download status map.
 */
package com.selsaria.viewerplus.core.data.service;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfigurationElement;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService.CanReadCheckCallback;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService.IssueDownloadResult;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService.IssueDownloadStatus;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService.IssueRunnable;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class IssueDownloadReferee {
	private static Logger log = LoggerFactory.getLogger(IssueDownloadReferee.class, LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);
	/**
	 * Static and non-final; when false the notification methods still record ids but post nothing.
	 */
	private static boolean DISPLAY_DOWNLOAD_NOTIFICATION = true;

	public static final int MAX_INQUEUE_TASKS = Integer.MAX_VALUE;
	public static final int MAX_RUNNING_TASKS = 1;
	/**
	 * With MAX_RUNNING_TASKS at 1 this gives 2 threads, enough for the one base task and the one
	 * progressive task that can run at the same time.
	 */
	public static final Executor ISSUE_DOWNLOAD_THREAD_EXECUTOR = Executors.newFixedThreadPool(MAX_RUNNING_TASKS + 1);

	private static IssueDownloadReferee instance;
	/**
	 * Lazily creates the singleton on first call; the constructor reads configuration through
	 * VPApplication, so the application must be set up before the first call.
	 */
	public static IssueDownloadReferee getInstance() {
		if( instance == null )
			instance = new IssueDownloadReferee();
		return instance;
	}
	
	/**
	 * Read once in the constructor; decides whether onCanRead preempts a task when the progressive
	 * lane is full, and which branch onPostExecute takes for non-preview tasks.
	 */
	boolean isProgressiveDownloadEnabled = false; 
	
	private IssueDownloadReferee() {
		// A missing key leaves progressive download disabled.
		VPConfigurationElement element = VPApplication.getInstance().getVPConfiguration().getValueForKey("downloadManager.enableProgressiveDownload");
		this.isProgressiveDownloadEnabled = element == null ? false : element.boolValue();
	}

	public enum RefereeResponse {
		SUCCESS, ALREADY_RUNNING, FULL_QUEUE, CANCELED, REMOVED_FROM_QUEUE, ALREADY_CANCELED
	}

	private NotificationManager mNotifyManager;
	private Set<Long> notificationIds = new HashSet<Long>();

	/**
	 * runIssueDownloadTask and onCanRead add to these maps only while they hold fewer than
	 * MAX_RUNNING_TASKS entries, and onCanRead can move a task from the base map to the
	 * progressive map.
	 */
	private Map<Long, RefereeDownloadTask> runningIssueBaseDownloads = new HashMap<Long, RefereeDownloadTask>();
	private Map<Long, RefereeDownloadTask> runningIssueProgressiveDownloads = new HashMap<Long, RefereeDownloadTask>();
	
	/**
	 * Waiting runnables, one per issue id because the queue is keyed by id; poll returns the
	 * highest priority.
	 */
	private IssueDownloadTaskQueue downloadQueue = new IssueDownloadTaskQueue();
	private IssueDownloadTaskQueue progressiveDownloadQueue = new IssueDownloadTaskQueue();
	
	/**
	 * Statuses set through updateIssueDownloadStatus override the file-based answer in
	 * getIssueDownloadStatus and are never removed here.
	 */
	private Map<Long, IssueDownloadStatus> downloadStatusMapping = new HashMap<Long, IssueDownloadStatus>();

	{
		// Instance initializer runs before the constructor body, so the notification manager
		// exists before any notification method runs; it needs VPApplication.staticContext to be
		// set.
		this.mNotifyManager = (NotificationManager) VPApplication.staticContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * Dumps running ids and both queues; called before and after each scheduling change.
	 */
	private void logRefereeStatus() {
		log.info("==========RUNNING TASKS============");
		log.info("baseDownloads:"+runningIssueBaseDownloads.keySet().toString());
		log.info("progressiveDownloads:"+runningIssueProgressiveDownloads.keySet().toString());
		log.info("=============QUEUES================");
		log.info("downloadQueue:");
		log.info(downloadQueue.toString());
		log.info("progressiveDownloadQueue:");
		log.info(progressiveDownloadQueue.toString());
	}
	
	/**
	 * Admits the runnable into a lane, then starts queued work in each lane that has a free slot,
	 * so SUCCESS means queued, not necessarily started. The response comes from the routing step
	 * only.
	 */
	public RefereeResponse runIssueDownloadTask(Long issueId, IssueDownloadService.IssueRunnable runnable) {
		log.info("runIssueDownloadTask(%s)", issueId);
		logRefereeStatus();
		RefereeResponse response;
		
		// Preview runnables always go to the progressive lane; others are routed by issue state.
		if( runnable.preview )
			response = handleIssuePreviewDownloadTask(issueId, runnable);
		else
			response = handleIssueStandardDownloadTask(issueId, runnable);
		
		// if not running MAX then run
		log.info("running downloads: "+this.runningIssueBaseDownloads+" MAX_RUNNING_TASKS:"+MAX_RUNNING_TASKS);
		// The loop bound is re-evaluated after each put; with MAX_RUNNING_TASKS of 1 and an empty
		// lane, exactly one queued runnable starts, the highest-priority one.
		if( this.runningIssueBaseDownloads.size() < MAX_RUNNING_TASKS  ) {
			for (int i = 0; i < (MAX_RUNNING_TASKS - this.runningIssueBaseDownloads.size()); i++) {
				if( !this.downloadQueue.isEmpty() ) {
					runnable = this.downloadQueue.poll();
					RefereeDownloadTask newTask = new RefereeDownloadTask(runnable);
					this.runningIssueBaseDownloads.put(runnable.getIssueId(), newTask);
					newTask.executeOnExecutor(ISSUE_DOWNLOAD_THREAD_EXECUTOR);
				}
			}
		} else {
			log.debug("no download to run");
		}
		// After a preemption the cancelled task still sits in the running map, so nothing starts
		// here; its onPostExecute later polls the queue.
		if( this.runningIssueProgressiveDownloads.size() < MAX_RUNNING_TASKS  ) {
			for (int i = 0; i < (MAX_RUNNING_TASKS - this.runningIssueProgressiveDownloads.size()); i++) {
				if( !this.progressiveDownloadQueue.isEmpty() ) {
					runnable = this.progressiveDownloadQueue.poll();
					RefereeDownloadTask newTask = new RefereeDownloadTask(runnable);
					this.runningIssueProgressiveDownloads.put(runnable.getIssueId(), newTask);
					newTask.executeOnExecutor(ISSUE_DOWNLOAD_THREAD_EXECUTOR);
				}
			}
		} else {
			log.debug("no progressive download to run");
		}
		
		logRefereeStatus();
		return response;
	}
	
	/**
	 * Decides how a preview request enters the progressive lane; it never starts a task itself, it
	 * only queues and may preempt.
	 */
	private RefereeResponse handleIssuePreviewDownloadTask(Long issueId, IssueDownloadService.IssueRunnable runnable) {
		log.info("handleIssuePreviewDownloadTask(%s)", issueId);
		RefereeResponse response;
		if(runningIssueProgressiveDownloads.containsKey(issueId)) {
			response = RefereeResponse.ALREADY_RUNNING;
		} else if (this.progressiveDownloadQueue.contains(runnable)) {
			RefereeDownloadTask inProgressProgressiveDownload = this.getMinPrioDownloadTask(this.runningIssueProgressiveDownloads);
			if (inProgressProgressiveDownload != null) {
				this.progressiveDownloadQueue.data.get(issueId).setPriority(inProgressProgressiveDownload.getRunnable().getPriority() + 1);
				inProgressProgressiveDownload.getRunnable().cancelByReferee();
				this.progressiveDownloadQueue.add(inProgressProgressiveDownload.getRunnable());
			}
			
			response = RefereeResponse.ALREADY_RUNNING;
		} else if(this.progressiveDownloadQueue.size() <= MAX_INQUEUE_TASKS) {
			
			// Lane full: the new runnable gets priority one above the weakest running task, which
			// is cancelled by the referee and requeued with its own priority. That task leaves the
			// running map only in its onPostExecute, which then polls the new runnable ahead of
			// it.
			if(this.runningIssueProgressiveDownloads.size() >= IssueDownloadReferee.MAX_RUNNING_TASKS) {
				RefereeDownloadTask inProgressProgressiveDownload = this.getMinPrioDownloadTask(this.runningIssueProgressiveDownloads);
				runnable.setPriority(inProgressProgressiveDownload.getRunnable().getPriority() + 1);
				this.progressiveDownloadQueue.add(runnable);
				inProgressProgressiveDownload.getRunnable().cancelByReferee();
				this.progressiveDownloadQueue.add(inProgressProgressiveDownload.getRunnable());
			} else {
				this.progressiveDownloadQueue.add(runnable);
			}
			response = RefereeResponse.SUCCESS;
		} else {
			response = RefereeResponse.FULL_QUEUE;
		}
		log.info("handleIssuePreviewDownloadTask: %s", response);
		return response;
	}
	
	/**
	 * Routes a non-preview request by issue state; the response stays FULL_QUEUE for uncovered
	 * states and for a downloaded issue with all its pages.
	 */
	private RefereeResponse handleIssueStandardDownloadTask(
			Long issueId, IssueRunnable runnable) {
		RefereeResponse response = RefereeResponse.FULL_QUEUE;
		log.info("handleIssueStandardDownloadTask(%s) - issueState(%s)", issueId, runnable.getIssueState());
		
		switch (runnable.getIssueState()) {
			case INCOMPLETE:
				response = handleProgressiveDownloadTask(issueId, runnable);
				break;
			case FREE:
			case NOT_PURCHASED:
			case MANAGED:
			case PURCHASED:
				response = handleIssueBaseDownload(issueId, runnable);
				break;
			case DOWNLOADED:
			case READABLE:
			case NEED_UPDATE:
				// Compares the file count in the issue's PDF directory with its page count; for
				// example, 32 files for 40 pages means pages are missing, so a progressive
				// download is queued.
				if( VPApplication.getInstance().getFileManager().getIssuePdfDir(issueId).list().length < VPApplication.getInstance().getIssueManager().getIssue().getPages(issueId).size())
					response = handleProgressiveDownloadTask(issueId, runnable);
				break;
			default:
				log.info("uncovered case");
				break;
		}
		return response;
	}
	
	/**
	 * Same admission rules as handleIssuePreviewDownloadTask, without its logging.
	 */
	private RefereeResponse handleProgressiveDownloadTask(
			Long issueId, IssueRunnable runnable) {
		RefereeResponse response;
		if(runningIssueProgressiveDownloads.containsKey(issueId)) {
			response = RefereeResponse.ALREADY_RUNNING;
		} else if (this.progressiveDownloadQueue.contains(runnable)) {
			RefereeDownloadTask inProgressProgressiveDownload = this.getMinPrioDownloadTask(this.runningIssueProgressiveDownloads);
			if (inProgressProgressiveDownload != null) {
				this.progressiveDownloadQueue.data.get(issueId).setPriority(inProgressProgressiveDownload.getRunnable().getPriority() + 1);
				inProgressProgressiveDownload.getRunnable().cancelByReferee();
				this.progressiveDownloadQueue.add(inProgressProgressiveDownload.getRunnable());
			}
			
			response = RefereeResponse.ALREADY_RUNNING;
		} else if(this.progressiveDownloadQueue.size() <= MAX_INQUEUE_TASKS) {
			
			if(this.runningIssueProgressiveDownloads.size() >= IssueDownloadReferee.MAX_RUNNING_TASKS) {
				RefereeDownloadTask inProgressProgressiveDownload = this.getMinPrioDownloadTask(this.runningIssueProgressiveDownloads);
				runnable.setPriority(inProgressProgressiveDownload.getRunnable().getPriority() + 1);
				this.progressiveDownloadQueue.add(runnable);
				inProgressProgressiveDownload.getRunnable().cancelByReferee();
				this.progressiveDownloadQueue.add(inProgressProgressiveDownload.getRunnable());
			} else {
				this.progressiveDownloadQueue.add(runnable);
			}
			response = RefereeResponse.SUCCESS;
		} else {
			response = RefereeResponse.FULL_QUEUE;
		}
		return response;
	}

	/**
	 * Base lane admission: a running id or an equal queued runnable gives ALREADY_RUNNING; there
	 * is no priority change or preemption here.
	 */
	private RefereeResponse handleIssueBaseDownload(Long issueId, IssueDownloadService.IssueRunnable runnable) {
		log.info("handleIssueBaseDownload(%s)", issueId);
		RefereeResponse response;
				
		if (this.runningIssueBaseDownloads.containsKey(issueId) || this.downloadQueue.contains(runnable)) {
			response = RefereeResponse.ALREADY_RUNNING;
		} else if (this.downloadQueue.size() <= MAX_INQUEUE_TASKS) {
			this.downloadQueue.add(runnable);
			response = RefereeResponse.SUCCESS;
		} else {
			response = RefereeResponse.FULL_QUEUE;
		}
		
		return response;
	}

	/**
	 * Checks the base lane before the progressive lane, running before queued. Running tasks are
	 * only flagged with cancelByUser and stay in their running map until onPostExecute removes
	 * them, while queued ones are dropped at once.
	 */
	public RefereeResponse cancelIssueDownloadTask(Long issueId) {
		RefereeResponse response;
		if (this.runningIssueBaseDownloads.containsKey(issueId)) {
			this.runningIssueBaseDownloads.get(issueId).getRunnable().cancelByUser();
			response = RefereeResponse.CANCELED;
		} else if (this.downloadQueue.data.containsKey(issueId)) {
			this.downloadQueue.data.remove(issueId);
			response = RefereeResponse.REMOVED_FROM_QUEUE;
		} else if(this.runningIssueProgressiveDownloads.containsKey(issueId)) {
			this.runningIssueProgressiveDownloads.get(issueId).getRunnable().cancelByUser();
			response = RefereeResponse.CANCELED;
		} else if (this.progressiveDownloadQueue.data.containsKey(issueId)) {
			this.progressiveDownloadQueue.data.remove(issueId);
			response = RefereeResponse.REMOVED_FROM_QUEUE;
		} else {
			response = RefereeResponse.ALREADY_CANCELED;
		}
		return response;
	}

	
	/**
	 * True only for waiting runnables; poll removes a runnable from its queue when it starts.
	 */
	public boolean isInQueue(Long issueId) {
		return this.downloadQueue.data.containsKey(issueId) || this.progressiveDownloadQueue.data.containsKey(issueId);
	}

	/**
	 * Reads progress from the queued runnable, base queue first; 0 when the issue is in neither
	 * queue.
	 */
	public int getIssueDownloadProgressPercentage(Long issueId) {
		int percentage = 0;
		if(this.downloadQueue.containsKey(issueId)) {
			percentage = this.downloadQueue.data.get(issueId).getCurrentProgressPercentage();
		} else if (this.progressiveDownloadQueue.containsKey(issueId)) {
			percentage = this.progressiveDownloadQueue.data.get(issueId).getCurrentProgressPercentage();
		}
		return percentage;
	}

	/**
	 * AsyncTask wrapper that runs one IssueRunnable on ISSUE_DOWNLOAD_THREAD_EXECUTOR; the
	 * constructor hooks onCanRead so the runnable can hand over its base slot while still
	 * downloading.
	 */
	public class RefereeDownloadTask extends AsyncTask<Void, Void, IssueRunnable> {
		IssueRunnable runnable = null;

		public RefereeDownloadTask(IssueRunnable runnable) {
			this.runnable = runnable;
			
			this.runnable.setCanReadCheckCallback(new CanReadCheckCallback() {
				@Override
				public void onCanRead() {
					RefereeDownloadTask thisTask;
			    	// remove from running, if it was, and insert into running progressive 
			    	// (can be happen, that was not running but in Q)
			    	
			    	logRefereeStatus();
					
			    	// remove returns null when the task is not in the base map, for example when
			    	// it started in the progressive lane or was already moved, and then nothing
			    	// else happens.
			    	thisTask = runningIssueBaseDownloads.remove(RefereeDownloadTask.this.runnable.getIssueId());
			    	
			    	if( thisTask != null ) {
				    	// Progressive slot free: the same running task is now counted there, which
				    	// frees its base slot.
				    	if (runningIssueProgressiveDownloads.size() < MAX_RUNNING_TASKS) {
				    		runningIssueProgressiveDownloads.put(thisTask.getRunnable().getIssueId(), thisTask);
				    	} else {
				    		// put prog to queue, but if progressive is not enabled then let the running finish (put back)
				    		if( isProgressiveDownloadEnabled ) {
					    		// With progressive enabled and the lane full, the task is
					    		// cancelled and requeued for the progressive lane; with it
					    		// disabled, the task keeps running but sits in neither running
					    		// map.
					    		thisTask.getRunnable().cancelByReferee();
					    		progressiveDownloadQueue.add(thisTask.getRunnable());
				    		}
				    	}
				    	// The base slot is free in every case above, so the next base runnable
				    	// starts here.
				    	if (!downloadQueue.isEmpty()) {
							IssueRunnable runnable = downloadQueue.poll();
							RefereeDownloadTask newTask = new RefereeDownloadTask(runnable);
							runningIssueBaseDownloads.put(runnable.getIssueId(), newTask);
							newTask.executeOnExecutor(ISSUE_DOWNLOAD_THREAD_EXECUTOR);
						}
			    	}
			    	logRefereeStatus();
				}
			});
		}

		@Override
		protected IssueRunnable doInBackground(Void... paramsArray) {
			// Runs on an executor thread; the runnable itself is returned so onPostExecute can
			// read its final state.
			this.runnable.run();
			return this.runnable;
		}

		@Override
		protected void onPostExecute(IssueRunnable result) {
			// Runs on the main thread once run() returns. Cancellation here is only a flag on the
			// runnable, so cancelled tasks also end here; it releases the slot and starts the next
			// runnable in that lane.
			log.info("RefereeDownloadTask.onPostExecute");
			logRefereeStatus();
			IssueState state = result.getIssueState();
			
			// Preview tasks only ever occupy the progressive lane.
			if( runnable.preview ) {
				runningIssueProgressiveDownloads.remove(result.getIssueId());
				
				if (!progressiveDownloadQueue.isEmpty()) {
					IssueRunnable runnable = progressiveDownloadQueue.poll();
					RefereeDownloadTask newTask = new RefereeDownloadTask(runnable);
					runningIssueProgressiveDownloads.put(runnable.getIssueId(), newTask);
					newTask.executeOnExecutor(ISSUE_DOWNLOAD_THREAD_EXECUTOR);
				}
			} else {
				if( isProgressiveDownloadEnabled ) {
					// For these states the task is released only from the progressive map, and
					// that lane is refilled only if the task actually held a slot there. onCanRead
					// may have requeued it instead. The base map is not touched; onCanRead is
					// where a task leaves it.
					if( state.equals(IssueState.INCOMPLETE) || state.equals(IssueState.READABLE) 
							|| state.equals(IssueState.DOWNLOADED) || state.equals(IssueState.NEED_UPDATE)) {
						boolean heldProgressiveSlot = runningIssueProgressiveDownloads.remove(result.getIssueId()) != null;
						
						if (heldProgressiveSlot && !progressiveDownloadQueue.isEmpty()) {
							IssueRunnable runnable = progressiveDownloadQueue.poll();
							RefereeDownloadTask newTask = new RefereeDownloadTask(runnable);
							runningIssueProgressiveDownloads.put(runnable.getIssueId(), newTask);
							newTask.executeOnExecutor(ISSUE_DOWNLOAD_THREAD_EXECUTOR);
						}
					} else {
						// For other states the task is released from the base map and the base
						// queue advances.
						runningIssueBaseDownloads.remove(result.getIssueId());
						
						if (!downloadQueue.isEmpty()) {
							IssueRunnable runnable = downloadQueue.poll();
							RefereeDownloadTask newTask = new RefereeDownloadTask(runnable);
							runningIssueBaseDownloads.put(runnable.getIssueId(), newTask);
							newTask.executeOnExecutor(ISSUE_DOWNLOAD_THREAD_EXECUTOR);
						}
					}
				} else {
					// Both maps are cleared for this id, since onCanRead may have moved the task;
					// removing an id a map lacks has no effect.
					runningIssueBaseDownloads.remove(result.getIssueId());
					// onCanRead moved the task to the progressive lane when that lane had room
					if (runningIssueProgressiveDownloads.remove(result.getIssueId()) != null && !progressiveDownloadQueue.isEmpty()) {
						IssueRunnable runnable = progressiveDownloadQueue.poll();
						RefereeDownloadTask newTask = new RefereeDownloadTask(runnable);
						runningIssueProgressiveDownloads.put(runnable.getIssueId(), newTask);
						newTask.executeOnExecutor(ISSUE_DOWNLOAD_THREAD_EXECUTOR);
					}
					
					// The base queue advances whichever map held the task.
					if (!downloadQueue.isEmpty()) {
						IssueRunnable runnable = downloadQueue.poll();
						RefereeDownloadTask newTask = new RefereeDownloadTask(runnable);
						runningIssueBaseDownloads.put(runnable.getIssueId(), newTask);
						newTask.executeOnExecutor(ISSUE_DOWNLOAD_THREAD_EXECUTOR);
					}
				}
			}
			logRefereeStatus();
		}

		public IssueRunnable getRunnable() {
			return this.runnable;
		}

	}
	
	/**
	 * Queue view over a HashMap keyed by issue id, so each issue appears once and order among
	 * equal priorities follows HashMap iteration.
	 */
	private class IssueDownloadTaskQueue implements Queue<IssueRunnable> {

		Map<Long, IssueDownloadService.IssueRunnable> data = new HashMap<Long, IssueDownloadService.IssueRunnable>();
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			for (Long key : data.keySet()) {
				builder.append(key+"-"+data.get(key).getIssue().getIssueCode()+"-"+data.get(key).getIssueState()+"\n");
			}
			return builder.toString();
		}
		
		@Override
		public boolean addAll(java.util.Collection<? extends IssueRunnable> arg0) {
			for (IssueRunnable runnable : arg0) {
				data.put(runnable.getIssueId(), runnable);
			}
			return true;
		}

		/**
		 * Linear scan comparing each key with the unboxed id; gives the same answer as
		 * data.containsKey.
		 */
		public boolean containsKey(long key) {
			boolean result = false;
			Iterator<Long> iter = data.keySet().iterator();
			while(iter.hasNext()) {
				if (iter.next().compareTo(key) == 0) {
					result = true;
					break;
				}

			}
			return result;
		} 

		@Override
		public boolean contains(Object object) {
			return data.containsValue( object );
		}

		@Override
		public boolean containsAll(Collection<?> arg0) {
			boolean result = true;
			for (Object object : arg0) {
				if( !data.containsValue(object) ) {
					result = false;
					break;
				}
			}
			return result;
		}

		@Override
		public Iterator<IssueRunnable> iterator() {
			return data.values().iterator();
		}

		@Override
		public boolean removeAll(Collection<?> arg0) {
			// Leaves the queue unchanged.
			return false;
		}

		@Override
		public boolean retainAll(Collection<?> arg0) {
			return false;
		}

		@Override
		public Object[] toArray() {
			return data.values().toArray();
		}

		@Override
		public <T> T[] toArray(T[] array) {
			return data.values().toArray(array);
		}

		@Override
		public boolean add(IssueRunnable object) {
			log.debug("add() : issue "+object.getIssueId()+" prio:"+object.getPriority());
			
			// Returns true only when a runnable for the same issue id was replaced; the new one
			// wins, priority included.
			return data.put(object.getIssueId(), object) != null;
		}

		@Override
		public IssueRunnable element() {
			// Returns the lowest-priority entry without removing it, or null when empty; poll
			// takes the highest instead.
			IssueRunnable runnable = null;
			for (Long issueId : data.keySet()) {
				if( runnable == null )
					runnable = data.get(issueId);
				else if ( runnable.getPriority() > data.get(issueId).getPriority() )
					runnable = data.get(issueId);
			}
			return runnable;
		}

		@Override
		public boolean offer(IssueRunnable object) {
			// Ignores the runnable; add is the only way in.
			return false;
		}

		@Override
		public IssueRunnable peek() {
			// Same lowest-priority pick as element.
			IssueRunnable runnable = null;
			for (Long issueId : data.keySet()) {
				if( runnable == null )
					runnable = data.get(issueId);
				else if ( runnable.getPriority() > data.get(issueId).getPriority() )
					runnable = data.get(issueId);
			}
			return runnable;
		}

		@Override
		public IssueRunnable poll() {
			// Picks the highest priority; the strict > lets the first entry in iteration order win
			// ties.
			IssueRunnable runnable = null;
			int prio = Integer.MIN_VALUE;
			
			for (Long issueId : data.keySet()) {
				IssueRunnable entry = data.get(issueId);
				
				if( runnable == null ) {
					runnable = entry;
					prio = entry.getPriority();
				} else if ( entry.getPriority() > prio ) {
					runnable = entry;
					prio = entry.getPriority();
				}
			}
			if(runnable != null) {
				// Removes the runnable and clears its cancel flags, so a runnable preempted by the
				// referee or cancelled before can run again.
				data.remove(runnable.getIssueId());
				// reset flags
				runnable.canceled = false;
				runnable.canceledByReferee = false;
				
				log.debug("poll() : issue "+runnable.getIssueId()+" prio:"+runnable.getPriority());
			}
			return runnable;
		}

		// shift by prio
		@Override
		public IssueRunnable remove() {
			// Removes the lowest-priority entry; needs a non-empty queue, since runnable stays
			// null otherwise.
			IssueRunnable runnable = null;
			for (Long issueId : data.keySet()) {
				if( runnable == null )
					runnable = data.get(issueId);
				else if ( runnable.getPriority() > data.get(issueId).getPriority() )
					runnable = data.get(issueId);
			}
			return data.remove(runnable.getIssueId());
		}

		@Override
		public void clear() {
			data.clear();
		}

		@Override
		public boolean isEmpty() {
			return data.isEmpty();
		}

		// remove by issue id
		@Override
		public boolean remove(Object object) {
			// Removes by issue id and reports true for any IssueRunnable, even one that was never
			// stored.
			boolean result = false;
			if( object instanceof IssueRunnable ) {
				IssueRunnable runnable = (IssueRunnable) object;
				data.remove(runnable.getIssueId());
				result = true;
			}
			return result;
		}

		@Override
		public int size() {
			return data.size();
		}

	}

	/**
	 * Returns the running task with the lowest priority, or null for an empty map; with <= the
	 * last one iterated wins ties, so priorities 2, 5, 2 select the second task at 2.
	 */
	private RefereeDownloadTask getMinPrioDownloadTask(Map<Long, IssueDownloadReferee.RefereeDownloadTask> runningTasks) {
		RefereeDownloadTask task = null;
		int prio = Integer.MAX_VALUE;
		for (Long issueId : runningTasks.keySet()) {
			int taskPrio = runningTasks.get(issueId).getRunnable().getPriority();
			if( taskPrio <= prio ) {
				task = runningTasks.get(issueId);
				prio = taskPrio;
			}
		}
		return task;
	}

	/**
	 * notify reuses the item id, truncated to int, so each update replaces the issue's earlier
	 * notification; ongoing keeps it from being swiped away. Progress is out of 100.
	 */
	public void displayDownloadUpdateNotification(ICatalogItem item, int progress) {
		this.notificationIds.add(item.getId());

		if (DISPLAY_DOWNLOAD_NOTIFICATION) {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(VPApplication.staticContext);
			mBuilder.setContentTitle(item.getMagazineName() + "-" + item.getLabel()).setContentText(VPApplication.staticContext.getText(R.string.downloading_button))
					.setSmallIcon(R.drawable.ic_stat_av_download);
			mBuilder.setProgress(100, progress, false);
			mBuilder.setOngoing(true);

			this.mNotifyManager.notify(item.getId().intValue(), mBuilder.build());
		}
	}

	/**
	 * Indeterminate bar under the same id as the later updates and the result.
	 */
	public void displayDownloadStartedNotification(ICatalogItem item) {
		this.notificationIds.add(item.getId());

		if (DISPLAY_DOWNLOAD_NOTIFICATION) {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(VPApplication.staticContext);
			mBuilder.setContentTitle(item.getMagazineName() + "-" + item.getLabel()).setContentText(VPApplication.staticContext.getText(R.string.downloading_button))
					.setSmallIcon(R.drawable.ic_stat_av_download);

			mBuilder.setProgress(100, 0, true);

			this.mNotifyManager.notify(item.getId().intValue(), mBuilder.build());
		}
	}

	/**
	 * setProgress(0,0,false) removes the bar. Only INTERRUPTED, SUCCESS and FAILED post; other
	 * results leave the last notification in place, but the id is still recorded.
	 */
	public void displayDownloadResultNotification(ICatalogItem item, IssueDownloadResult result) {
		this.notificationIds.add(item.getId());

		if (DISPLAY_DOWNLOAD_NOTIFICATION) {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(VPApplication.staticContext);
			mBuilder.setContentTitle(item.getMagazineName() + "-" + item.getLabel()).setSmallIcon(R.drawable.ic_stat_av_download);
			mBuilder.setProgress(0, 0, false);
			switch(result) {
				case INTERRUPTED:
					mBuilder.setContentText(VPApplication.staticContext.getText(R.string.download_issue_interrupted_msg));
					mBuilder.setAutoCancel(true);
					this.mNotifyManager.notify(item.getId().intValue(), mBuilder.build());
					break;
				case SUCCESS:
					mBuilder.setContentText(VPApplication.staticContext.getText(R.string.download_issue_downloaded_msg));
					mBuilder.setAutoCancel(true);
					this.mNotifyManager.notify(item.getId().intValue(), mBuilder.build());
					break;
				case FAILED:
					mBuilder.setContentText(VPApplication.staticContext.getText(R.string.download_issue_failed_msg));
					mBuilder.setAutoCancel(true);
					this.mNotifyManager.notify(item.getId().intValue(), mBuilder.build());
					break;
			}
		}
	}
	
	/**
	 * Cancels every notification id recorded by the display methods; the set itself is not
	 * cleared.
	 */
	public void onApplicationEnd() {
		for (Long id : this.notificationIds) {
			this.mNotifyManager.cancel(id.intValue());
		}
	}

	/**
	 * A status recorded through updateIssueDownloadStatus wins; otherwise the file manager decides
	 * between DOWNLOADED and NOT_DOWNLOADED. The file check runs on every call.
	 */
	public IssueDownloadStatus getIssueDownloadStatus(Context context, Long issueId) {
		IFileManager fm = VPApplication.getInstance().getFileManager();
		IssueDownloadStatus status;
		if( fm.isIssueDownloaded(issueId) )
			status = IssueDownloadStatus.DOWNLOADED;
		else
			status = IssueDownloadStatus.NOT_DOWNLOADED;
		
		return this.downloadStatusMapping.get(issueId) != null ? this.downloadStatusMapping.get(issueId) : status;
	}

	public void updateIssueDownloadStatus(Long issueId, IssueDownloadStatus status) {
		log.debug("update download status for issue: " + issueId + " downloadStatus: " + status);
		this.downloadStatusMapping.put(issueId, status);
	}

}
