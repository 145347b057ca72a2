package com.selsaria.viewerplus.core;

import android.app.Activity;

/**
 * Base of the plain (framework action bar and fragments) secondary screens of the app.
 */
public class VPActivity extends Activity {
}
