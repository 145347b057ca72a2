/*
 * Splash screen activity that adds nothing to VPSplashScreenActivity beyond deferring onCreate.
 */
package com.selsaria.viewerplus;

import android.os.Bundle;

import com.selsaria.viewerplus.core.VPSplashScreenActivity;

public class FAFASplashScreenActivity extends VPSplashScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
