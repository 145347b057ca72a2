/*
 * Exercises the application's TagsManager after startup: saving, listing, binding to an item and
 * deleting. The assertions fix its behaviour. Saving a tag with the same title and colour a second
 * time adds no tag. Titles come back upper-cased, here in alphabetical order. A repeated bind is
 * kept once, and deleting a tag also drops its bindings.
 */
package com.selsaria.viewerplus.core.data.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.tags.interfaces.ITag;
import com.selsaria.viewerplus.core.data.tags.wrapper.TagWrapper;
import com.valnovex.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The application's tag manager creates, lists and binds tags in the tags database. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
public class TagsTest {

    @Test
    public void createListAndBindTags() {
        AppHost.startToNewsstand();
        TagsManager tags = VPApplication.getInstance().getTagManager();
        ITag travel = new TagWrapper("travel", "#2a6f97", false);
        ITag garden = new TagWrapper("garden", "#6a994e", true);
        tags.saveTag(travel);
        tags.saveTag(garden);
        // A new wrapper with the same content as garden; the count of two below shows that it does
        // not add a third tag.
        tags.saveTag(new TagWrapper("garden", "#6a994e", true));

        List<ITag> all = tags.getTags();
        assertEquals(2, all.size());
        assertEquals("GARDEN", all.get(0).getTitle());
        assertEquals("TRAVEL", all.get(1).getTitle());
        assertTrue(all.get(0).isStatic());

        ITag item = new TagWrapper("note", "#000000", false);
        item.setSynchId("note-7");
        tags.bindTag(travel, item);
        // Binding twice must still leave a single binding, as the size check shows.
        tags.bindTag(travel, item);
        List<ITag> bound = tags.getTags(item);
        assertEquals(1, bound.size());
        assertEquals(travel.getId(), bound.get(0).getId());

        // Deleting travel must also remove its binding to the item, and must leave only garden in
        // the list.
        tags.deleteTag(travel);
        assertEquals(0, tags.getTags(item).size());
        assertEquals(1, tags.getTags().size());
    }
}
