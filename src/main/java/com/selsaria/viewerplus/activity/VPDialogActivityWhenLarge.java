/*
 * On large and xlarge screens, turns the activity window into a square, dimmed dialog sized from
 * the shorter screen side minus the status bar, and in some cases the navigation bar. On smaller
 * screens the window is left as the superclass set it up. onCreate reads the display size and gets
 * both bar heights from the platform's named dimension resources. It then derives height, width
 * and vertical margin and writes the attributes back to the window. When a bar resource is
 * missing, its height counts as 0.
 */
package com.selsaria.viewerplus.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

public class VPDialogActivityWhenLarge extends VPBaseActivity {

    /**
     * DEFAULT mode, so these debug lines print only in debuggable builds.
     */
    private static Logger log = LoggerFactory.getLogger(VPDialogActivityWhenLarge.class, LogcatWrapper.LogcatWrapperMode.DEFAULT);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(isTabletDevice(this)) {
            // requestWindowFeature has to come before any setContentView, so subclasses should set
            // their content only after this onCreate returns.
            requestWindowFeature(Window.FEATURE_ACTION_BAR);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            WindowManager.LayoutParams params = getWindow().getAttributes();
            Display disp = getWindowManager().getDefaultDisplay();
            Point p = new Point();
            disp.getSize(p);
            int statusBarHeight = getStatusBarHeight(this);
            int navigationBarHeight = getNavigationBarHeight(this);
            // Landscape uses the shorter side p.y, and portrait uses p.x. The menu-key test picks
            // which one subtracts the navigation bar: landscape does so with a permanent key,
            // portrait without one. Example: 1920x1200 landscape, status bar 50, navigation bar
            // 96, no menu key gives 1200 - 50 = 1150.
            if (p.x > p.y) {
                if (ViewConfiguration.get(this).hasPermanentMenuKey()) {
                    params.height = p.y - statusBarHeight - navigationBarHeight;
                } else {
                    params.height = p.y - statusBarHeight;
                }
            } else {
                if (ViewConfiguration.get(this).hasPermanentMenuKey()) {
                    params.height = p.x - statusBarHeight;
                } else {
                    params.height = p.x - statusBarHeight - navigationBarHeight;
                }
            }

            // statusBarHeight / 2 is integer division done before the float cast, so 50 gives 25,
            // and 25 / 1150 ≈ 0.0217 of the window height becomes the vertical margin.
            float margin = (((float) (statusBarHeight / 2)) / params.height);
            // Width copies the height before the decrement, so the 1150 example ends up 1150 wide
            // and 1149 high.
            params.width = params.height;
            params.height--;
            params.verticalMargin = margin;
            log.debug("hasPermanentMenuKey: " + ViewConfiguration.get(this).hasPermanentMenuKey());
            log.debug("margin: " + margin);
            log.debug("statusBarHeight: " + params.toString());
            log.debug("params.x: " + params.x);
            log.debug("params.y: " + params.y);
            log.debug("statusBarHeight: " + statusBarHeight);
            log.debug("navigationBarHeight: " + navigationBarHeight);
            log.debug("verticalWeight: " + params.verticalWeight);
            log.debug("horizontalWeight: " + params.horizontalWeight);
            log.debug("verticalMargin: " + params.verticalMargin);
            log.debug("horizontalMargin: " + params.horizontalMargin);
            log.debug("width: " + p.x);
            log.debug("heigth: " + p.y);
            log.debug("DIM: " + params.width + ", " + params.height);
            params.alpha = 1.0f;
            // The dim takes effect because FLAG_DIM_BEHIND was set earlier; 0.5 half-darkens
            // whatever lies behind.
            params.dimAmount = 0.5f;
            getWindow().setAttributes(params);
        }
    }

    /**
     * Looks up the platform's status_bar_height dimen by name; getIdentifier returns 0 when it is
     * absent, leaving the result 0.
     */
    private static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int result = 0;
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Same lookup for navigation_bar_height, and the result is 0 when the resource is missing.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int result = 0;
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }

        return result;
    }

    private static boolean isTabletDevice(Context context) {
        // The mask keeps only the size bits, and the size constants rise from small to xlarge, so
        // the comparison admits every size from large up.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Large and xlarge screens count as tablets
        boolean isTablet = (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE);
        log.debug("isTabletDevice: " + isTablet);
        return isTablet;
    }


}
