/*
 * Holds a tag's id, title, color and static flag in a map keyed by the tag table's column names,
 * so unwrap returns a map that the helper can turn straight into table values. Tags are built from
 * explicit fields, from title and color with a derived id, or from a row map used as is.
 * Sync-related methods reuse the id, while user id and timestamp are not kept.
 */
package com.selsaria.viewerplus.core.data.tags.wrapper;

import com.selsaria.viewerplus.core.data.tags.helper.TagsDBHelper;
import com.selsaria.viewerplus.core.data.tags.interfaces.ITag;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for tag wrapping
 */
public class TagWrapper implements ITag {

    /**
     * Shared with whoever supplied it and returned as-is by unwrap, so setters here and changes
     * made through the unwrapped map affect each other.
     */
    private Map<String, Object> map;

    /**
     * Makes one wrapper per row, keeping the order of the rows; an empty list gives an empty list.
     */
    public static List<ITag> wrap(List<Map<String, Object>> rows) {
        List<ITag> items = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            items.add(new TagWrapper(row));
        }
        return items;
    }

    public TagWrapper(String id, String title, String color, Boolean isStatic) {
        map = new HashMap<>();
        map.put(TagsDBHelper.TableTags.CN_ID, id);
        map.put(TagsDBHelper.TableTags.CN_TITLE, title);
        map.put(TagsDBHelper.TableTags.CN_COLOR, color);
        map.put(TagsDBHelper.TableTags.CN_STATIC, isStatic);
    }

    /**
     * The id is md5 of title and color joined, so equal pairs get equal ids. Also "Ar" with "ed"
     * gives the same id as "A" with "red", since both join to "Arred".
     */
    public TagWrapper(String title, String color, Boolean isStatic) {
        map = new HashMap<>();
        map.put(TagsDBHelper.TableTags.CN_ID, VPUtilities.md5(title + color));
        map.put(TagsDBHelper.TableTags.CN_TITLE, title);
        map.put(TagsDBHelper.TableTags.CN_COLOR, color);
        map.put(TagsDBHelper.TableTags.CN_STATIC, isStatic);
    }


    /**
     * The map is not copied, so later changes to it show through this tag.
     */
    public TagWrapper(Map<String, Object> map) {
        this.map = map;
    }

    @Override
    public Map<String, Object> unwrap() {
        return map;
    }

    @Override
    public String getId() {
        return (String) map.get(TagsDBHelper.TableTags.CN_ID);
    }

    @Override
    public void setId(String id) {
        map.put(TagsDBHelper.TableTags.CN_ID, id);
    }

    @Override
    public String getTitle() {
        return (String) map.get(TagsDBHelper.TableTags.CN_TITLE);
    }

    @Override
    public void setTitle(String title) {
        map.put(TagsDBHelper.TableTags.CN_TITLE, title);
    }

    @Override
    public String getColor() {
        return (String) map.get(TagsDBHelper.TableTags.CN_COLOR);
    }

    @Override
    public void setColor(String color) {
        map.put(TagsDBHelper.TableTags.CN_COLOR, color);
    }

    @Override
    public Boolean isStatic() {
        return (Boolean) map.get(TagsDBHelper.TableTags.CN_STATIC);
    }

    @Override
    public void setStatic(Boolean isStatic) {
        map.put(TagsDBHelper.TableTags.CN_STATIC, isStatic);
    }

    /**
     * Sorts by title, case-sensitive, with null titles last. When both titles are null the result
     * is 1 either way round.
     */
    @Override
    public int compareTo(ITag another) {
        return (this.getTitle() == null ? 1 : (another.getTitle() == null ? -1 : this.getTitle().compareTo(another.getTitle())));
    }

    /**
     * The sync id is the tag id; setting one sets the other.
     */
    @Override
    public String getSynchId() {
        return getId();
    }

    @Override
    public void setSynchId(String syncId) {
        setId(syncId);
    }

    /**
     * No user id is kept; setUserId and setTimestamp ignore their arguments.
     */
    @Override
    public String getUserId() {
        return null;
    }

    @Override
    public void setUserId(String userId) {
    }

    @Override
    public void setTimestamp(long timeInMillis) {
    }

    @Override
    public String toString() {
        return String.format("Tag(%s,%s,%s,%s)", getId(), getTitle(), getColor(), isStatic());
    }
}
