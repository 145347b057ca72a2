package com.selsaria.viewerplus.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;

/**
 * Launcher screen. It shows the app icon while the configuration is brought up to date (bundled
 * panels installed on first run, then a newer bundle downloaded if the server has one), then opens
 * the newsstand activity of the class loader, passing on the extras it was started with (e.g. the
 * push notification ones), and closes.
 */
public class VPSplashScreenActivity extends VPLifeCycleActivity {

    private static final Logger log = LoggerFactory.getLogger(VPSplashScreenActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(buildContentView());

        // fetchConfiguration downloads on the calling thread, so it must not run on the main one
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchConfiguration();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onConfigurationReady();
                    }
                });
            }
        }, "VPSplashConfiguration").start();
    }

    /**
     * Blocks until the configuration update has ended. The listener may be called twice (bundle,
     * then download) or, after an unpacking error, not at all, so the end is taken from the return.
     * An unexpected failure is logged and the app goes on with whatever configuration is on disk.
     */
    private void fetchConfiguration() {
        try {
            VPApplication.getInstance().getVPConfiguration().fetchConfiguration(new VPConfiguration.OnFetchConfigurationListener() {
                @Override
                public void onFetchComplete() {
                    log.debug("configuration fetch complete");
                }

                @Override
                public void onFetchFail() {
                    log.warn("configuration fetch failed, using the installed configuration");
                }
            });
        } catch (RuntimeException e) {
            log.error("configuration fetch error", e);
        }
    }

    /**
     * Opens the newsstand unless the user left the splash screen meanwhile, or it was destroyed on
     * a rotation (the recreated splash screen opens it).
     */
    protected void onConfigurationReady() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        Intent intent = new Intent(this, VPApplication.getInstance().getVPClassLoader().getNewsstandActivityClass());
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }

    private FrameLayout buildContentView() {
        float density = getResources().getDisplayMetrics().density;

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView icon = new ImageView(this);
        icon.setImageResource(getApplicationInfo().icon);
        int iconSize = Math.round(96 * density);
        column.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

        ProgressBar progress = new ProgressBar(this);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        progressParams.topMargin = Math.round(24 * density);
        column.addView(progress, progressParams);
        column.addView(getLayoutInflater().inflate(R.layout.view_banner_splash, column, false));

        FrameLayout root = new FrameLayout(this);
        root.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }
}
