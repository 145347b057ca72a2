package com.selsaria.viewerplus.application.viewer;

import com.selsaria.viewerplus.viewer.ReaderActivity;

/**
 * The reader the app starts by default (VPClassLoader). It is the plain ReaderActivity; an app
 * names its own subclass in the manifest to change it.
 */
public class ReaderActivityExtended extends ReaderActivity {
}
