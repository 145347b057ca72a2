/*
 * Keeps a download order for page positions, ranked by how close each page is to the current
 * window. The constructor stores the pages and the start window, then init sorts every page whose
 * file is not yet on disk into one of four priority buckets. getNext drains the buckets from very
 * high down to low and records each returned position in scheduled. updateScheduler empties
 * everything and rebuilds for a new window, and insertWithMaxPrio pushes a position ahead of all
 * others. Every bucket change in these methods happens while holding mux.
 */
package com.selsaria.viewerplus.core.downloader;

import android.content.Context;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public class PriorityDownloadQueue {
    public static final Logger log = LoggerFactory.getLogger(PriorityDownloadQueue.class, LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);
    /**
     * use a single mutex object instead of method synchronized
     */
    private Object mux = new Object();
    Context context;
    VPApplication app;
    private List<IPage> pages;
    /**
     * Positions already handed out by getNext; only updateScheduler empties it.
     */
    PriorityQueue<Integer> scheduled;
    PriorityQueue<Integer> lowPrio;
    PriorityQueue<Integer> mediumPrio;
    PriorityQueue<Integer> highPrio;
    PriorityQueue<Integer> veryHighPrio;
    /**
     * The page position that priorities are centred on; set by the constructor and by
     * updateScheduler.
     */
    private int window;

    Map<Integer, Prio> priorityMap;

    enum Prio {
        COMPLETE, LOW_PRIO, MEDIUM_PRIO, HIGH_PRIO, VERY_HIGH_PRIO
    }

    public PriorityDownloadQueue(Context context, List<IPage> pages, int windowStart) {
        log.debug("creating new instance of priority download queue");
        
        app = VPApplication.getInstance();
        window = windowStart;
        this.context = context;
        this.pages = pages;

        scheduled = new PriorityQueue<Integer>();
        lowPrio = new PriorityQueue<Integer>();
        mediumPrio = new PriorityQueue<Integer>();
        highPrio = new PriorityQueue<Integer>();
        veryHighPrio = new PriorityQueue<Integer>();

        init();
    }

    private void init() {
        synchronized (mux) {
            log.debug("Page count: "+ pages);
            
            // Pages whose file already exists are skipped, so a rebuild re-queues only pages still
            // missing.
            for (IPage p : pages) {
                int i = p.getPosition();
                if (!isDownloaded(p.getIssueId(), i)) {
                    // getNewPriority never returns COMPLETE or VERY_HIGH_PRIO, so pages land only
                    // in the low, medium or high buckets here.
                    switch (getNewPriority(i)) {
                        case LOW_PRIO:
                            lowPrio.add(i);
                            break;
                        case MEDIUM_PRIO:
                            mediumPrio.add(i);
                            break;
                        case HIGH_PRIO:
                            highPrio.add(i);
                            break;
                        case VERY_HIGH_PRIO:
                            veryHighPrio.add(i);
                            break;
                        default:
                            log.error("invalid priority for page " + i);
                            break;
                    }

                }

            }
            printPrioQueues();

        }
    }

    /**
     * The window and its paired neighbour get HIGH, the two pages beyond each side get MEDIUM, and
     * all others get LOW. Example: window 4 (even) gives 3 and 4 HIGH, 1, 2, 5 and 6 MEDIUM.
     * Window 5 (odd) gives 5 and 6 HIGH, 3, 4, 7 and 8 MEDIUM.
     */
    private Prio getNewPriority(int index) {
        synchronized (mux) {
            if (index == window) {
                return Prio.HIGH_PRIO;
            }
            else {
                // pages next to the current one get a higher priority, depending on the parity of the window
                switch (window % 2) {
                    case 0: {
                        if (index == window - 3) {
                            return Prio.MEDIUM_PRIO;
                        }
                        else if (index == window - 2) {
                            return Prio.MEDIUM_PRIO;
                        }
                        else if (index == window - 1) {
                            return Prio.HIGH_PRIO;
                        }
                        else if (index == window + 1) {
                            return Prio.MEDIUM_PRIO;
                        }
                        else if (index == window + 2) {
                            return Prio.MEDIUM_PRIO;
                        }
                        break;
                    }
                    case 1: {
                        if (index == window - 2) {
                            return Prio.MEDIUM_PRIO;
                        }
                        else if (index == window - 1) {
                            return Prio.MEDIUM_PRIO;
                        }
                        else if (index == window + 1) {
                            return Prio.HIGH_PRIO;
                        }
                        else if (index == window + 2) {
                            return Prio.MEDIUM_PRIO;
                        }
                        else if (index == window + 3) {
                            return Prio.MEDIUM_PRIO;
                        }
                        break;
                    }
                    default:
                        break;
                }
                return Prio.LOW_PRIO;
            }
        }
    }

    /**
     * A page counts as downloaded only when its PDF page file exists on disk; no size or content
     * check is made.
     */
    private boolean isDownloaded(Object issueId, Integer pagePosition) {

        File pdfPageFile = VPApplication.getInstance().getFileManager()
                .getIssuePdfPage(issueId, pagePosition, false);
        boolean retValue = pdfPageFile.exists();
        log.info(pdfPageFile + " EXIST: " + retValue);
        return retValue;
    }

    /**
     * The lock is held across clearing and refilling, so getNext never sees the buckets in between.
     */
    public void updateScheduler(int window) {
        synchronized (mux) {
            scheduled.clear();
            lowPrio.clear();
            mediumPrio.clear();
            highPrio.clear();
            veryHighPrio.clear();

            this.window = window;
            init();
        }
    }

    /**
     * Adds the page to the very high priority queue, locking on the mutex.
     */
    public void insertWithMaxPrio(int index) {
        synchronized (mux) {
            // The position is not removed from the other buckets, so a page already queued
            // elsewhere can be returned by getNext twice.
            veryHighPrio.add(index);
        }
    }

    /**
     * Polls the buckets in strict order, very high first. Each PriorityQueue is a min-heap, so
     * within one bucket the smallest position comes first: with mediumPrio [2, 5], page 2 is
     * returned before page 5. Returns null only when all four buckets are empty.
     */
    public Integer getNext() {
        synchronized (mux) {
            printPrioQueues();
            Integer poll = veryHighPrio.poll();
            if (poll != null) {
                log.debug("get page " + poll + " very high prio");
                scheduled.add(poll);
            }
            else {
                poll = highPrio.poll();
                if (poll != null) {
                    log.debug("get page " + poll + " high prio");
                    scheduled.add(poll);
                }
                else {
                    poll = mediumPrio.poll();
                    if (poll != null) {
                        log.debug("get page " + poll + " medium prio");
                        scheduled.add(poll);
                    }
                    else {
                        poll = lowPrio.poll();
                        if (poll != null) {
                            log.debug("get page " + poll + " low prio");
                            scheduled.add(poll);
                        }
                        else {
                            return null;
                        }
                    }
                }
            }
            return poll;
        }
    }

    /**
     * Takes no lock of its own; init and getNext call it while already holding mux.
     */
    public void printPrioQueues() {
        log.debug("LOW:    " + lowPrio);
        log.debug("MEDIUM: " + mediumPrio);
        log.debug("HIGH:   " + highPrio);
        log.debug("VHIGH:  " + veryHighPrio);
    }

}
