package com.selsaria.viewerplus.core.data.service.timer;

import android.os.CountDownTimer;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

/**
 * Watchdog for a download connection: counts down the given timeout in steps of the given
 * interval and logs when it runs out. It must be built on a thread with a Looper.
 */
public class DownloadTimer extends CountDownTimer {

    private static final Logger log = LoggerFactory.getLogger(DownloadTimer.class);

    /**
     * @param timeout milliseconds until the timer finishes
     * @param interval milliseconds between ticks
     */
    public DownloadTimer(int timeout, int interval) {
        super(timeout, interval);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        log.verb("download timer: " + millisUntilFinished + " ms left");
    }

    @Override
    public void onFinish() {
        log.warn("download timer expired");
    }
}
