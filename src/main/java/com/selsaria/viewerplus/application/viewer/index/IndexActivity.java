package com.selsaria.viewerplus.application.viewer.index;

import com.selsaria.viewerplus.application.multi_index.VPMultiIndexActivity;

/**
 * The reader's index: the tabbed general, multimedia, bookmarks and notes index of the open issue.
 * A chosen entry is returned as RESULT_OK with the 0-based "pagePosition".
 */
public class IndexActivity extends VPMultiIndexActivity {
}
