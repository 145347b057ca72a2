/*
 * Builds the summary list for multi-index issues by replacing the base activity's adapter with one
 * filled from a JSON index file in the issue's database directory. The base class calls
 * createSummaryAdapter from its setup after issueId has been read from the launching intent, so
 * the directory lookup already has the issue id.
 */
package com.selsaria.viewerplus.ui.summary;

import android.widget.ListAdapter;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.application.multi_index.adapter.SummaryMultiIndexFlatAdapter;
import com.selsaria.viewerplus.application.multi_index.fragments.EduIndexItem;
import com.selsaria.viewerplus.core.VPApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MultiIndexFlatSummaryActivity extends SummaryActivity {

    private static final Logger log = LoggerFactory.getLogger(MultiIndexFlatSummaryActivity.class);

    @Override
    protected ListAdapter createSummaryAdapter() {
        File issueDir = VPApplication.getInstance().getFileManager().getIssueDatabasesDir(issueId);

        // The summary entries are read from the issue's index.json
        String indexFilePath = issueDir.getAbsolutePath() + "/index.json";
        File indexFile = new File(indexFilePath);

        log.info("IndexFile: " + indexFilePath);
        log.info("IndexFile: exists " + indexFile.exists());

        ObjectMapper mapper = new ObjectMapper();

        // Starts as an empty list, so a missing, unreadable or malformed index file leaves the
        // adapter with no rows instead of null; each failure only prints its stack trace.
        List<EduIndexItem> items = new ArrayList<EduIndexItem>();
        try {
            // The anonymous TypeReference keeps the generic element type, so Jackson builds
            // EduIndexItem objects rather than plain maps.
            items = mapper.readValue(indexFile, new TypeReference<List<EduIndexItem>>() { });
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return new SummaryMultiIndexFlatAdapter(this, -1, items);
    }
}
