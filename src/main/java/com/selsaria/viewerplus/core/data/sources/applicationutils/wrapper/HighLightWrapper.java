package com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper;

import com.selsaria.viewerplus.core.data.sources.applicationutils.helper.ApplicationUtilsDBHelper.TableHighlights;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.HighlightType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlight;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A highlight row. The type is kept by name, as stored.
 */
public class HighLightWrapper extends RowWrapper implements IHighlight {

    /**
     * One wrapper per row, in row order.
     */
    public static List<IHighlight> wrap(List<Map<String, Object>> rows) {
        List<IHighlight> items = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            items.add(new HighLightWrapper(row));
        }
        return items;
    }

    /**
     * A new highlight, with a fresh synchronization id.
     *
     * @param referenceId the article id or page id, by type
     * @param data the range JSON (articles) or the drawing (pages)
     */
    public HighLightWrapper(HighlightType type, Long referenceId, Long issueId, String appId, String data) {
        super(appId, issueId);
        map.put(TableHighlights.CN_REFERENCE_ID, referenceId);
        map.put(TableHighlights.CN_TYPE, type.name());
        map.put(TableHighlights.CN_DATA, data);
    }

    /**
     * The given row is used as is.
     */
    public HighLightWrapper(Map<String, Object> map) {
        super(map);
    }

    @Override
    public HighlightType getType() {
        return HighlightType.valueOf((String) map.get(TableHighlights.CN_TYPE));
    }

    @Override
    public Long getReferenceId() {
        return getLong(TableHighlights.CN_REFERENCE_ID);
    }

    @Override
    public String getData() {
        return (String) map.get(TableHighlights.CN_DATA);
    }

    @Override
    public String toString() {
        return String.format("Highlight(%s,%s,%s)", getIssueId(), getReferenceId(), map.get(TableHighlights.CN_TYPE));
    }
}
