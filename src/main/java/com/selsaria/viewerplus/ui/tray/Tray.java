/*
 * A tray view whose items come from configuration: populate reads sections and their items into an
 * ordered map from section label to items, getFeatures flattens that into one list of (item,
 * section label) pairs, and addElements adds one child view per pair in that order. A child's
 * index therefore equals its position in listFeatures, which selection and headers rely on.
 * Selection state is the selected position plus a stack of earlier positions: a click on a
 * selectable item pushes the old position and marks the new one, and popSelection steps back. init
 * must build mapping and listFeatures before creating views, because header decisions read both.
 */
package com.selsaria.viewerplus.ui.tray;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.ui.tray.item.AbstractTrayItemView;
import com.selsaria.viewerplus.ui.tray.item.TrayItem;
import com.selsaria.viewerplus.ui.tray.item.TrayItemView;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class Tray extends RelativeLayout {
    /**
     * Maps each section label to its items in configuration order; a repeated label replaces the
     * earlier section's items.
     */
    private Map<String,List<TrayItem>> mapping;

    private LinearLayout container;
    /**
     * Every item paired with its section label, flattened in map order; indexes in this list are
     * the tray positions used by clicks, selection and headers.
     */
    private List<Pair<TrayItem,String>> listFeatures;
    private OnTrayItemSelected mOnTrayItemSelectedCallback;

    public Tray(Context context) {
        super(context);

        init();
    }

    public Tray(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init(){
        mOnTrayItemSelectedCallback = null;

        inflate(getContext(),R.layout.view_tray, Tray.this);

        mapping = populate();

        container = (LinearLayout)findViewById(R.id.container);

        listFeatures = getFeatures(mapping);
        // If no item allows selection this equals the item count, so no child gets marked as
        // selected.
        selected = getFirstSelectableItem(listFeatures);
        itemCount = listFeatures.size();
        addElements(listFeatures);
        setSelectedItem(selected);
    }

    private void addElements(List<Pair<TrayItem, String>> features) {
        // pos counts every pair, so each view's position matches its index in features.
        int pos = 0;

        for(Pair<TrayItem, String> p:features){
            AbstractTrayItemView itemTray = createItemTray(p,pos);

            pos++;
            if(itemTray!=null){
                container.addView(itemTray);
            }
        }
    }

    private AbstractTrayItemView createItemTray(final Pair<TrayItem, String> itemFeaturePair, final int position) {
        // Every item view class is built through a constructor taking only a Context; the
        // TrayItem's own configured params are not passed here.
        final Object[] args = new Object[1];
        args[0] = getContext();

        final Class<?> argsTypes[]  = new Class[1];
        argsTypes[0] = Context.class;

        Class<?> itemClass = itemFeaturePair.first.getItemClass();
        final AbstractTrayItemView item = (AbstractTrayItemView) VPUtilities.instantiateClass(itemClass, args, argsTypes);
        item.setFeature(itemFeaturePair.first, itemFeaturePair.second);

        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AbstractTrayItemView)v).handleClick(v);

                if(mOnTrayItemSelectedCallback!=null){
                    mOnTrayItemSelectedCallback.onSelectedItem(position, itemFeaturePair.first.getIdentifier());
                }

                // Only selectable items move the selection; the previous position is pushed so
                // that popSelection can restore it.
                if(itemFeaturePair.first.allowSelection()){
                    selectedHistory.add(selected);

                    selected = position;
                    setSelectedItem(position);
                    unsetPrevSelectedItem();
                }
            }
        });

        // Example: sections A with 2 items and B with 3 items give positions 0 to 4; for position
        // 3 the section is 1 and that section starts at position 2, so only positions 0 and 2 show
        // headers. An empty section label never shows a header.
        int section = getSectionForPosition(position);
        int positionForSection = getPositionForSection(section);
        if (positionForSection == position && !itemFeaturePair.second.equals("")) {
            item.showHeader();
        } else {
            item.hideHeader();
        }

        return item;
    }

    /**
     * selected is the position currently marked; itemCount is the size of listFeatures and is set
     * in init.
     */
    private int selected = 0;
    private int itemCount = 0;
    /**
     * Returns the first position whose label equals the section-th key of mapping, or -1 when
     * section is at or past the number of sections or that section has no items.
     */
    public int getPositionForSection(int section) {
        int returnValue = -1;
        if (section < mapping.keySet().toArray().length) {
            String s = (String) mapping.keySet().toArray()[section];
            for (int i = 0; i < itemCount; i++) {
                String sect = listFeatures.get(i).second;
                if (sect.equals(s)) {
                    return i;
                }
            }
            return returnValue;
        } else {
            return returnValue;
        }

    }

    /**
     * Index of the position's section label among mapping's keys; since every label in
     * listFeatures comes from those keys, any valid position finds a match.
     */
    public int getSectionForPosition(int position) {

        String section = listFeatures.get(position).second;

        int count = 0;
        for (String s : mapping.keySet()) {
            if (section.equals(s)) {
                return count;
            }
            count++;
        }
        return -1;
    }

    /**
     * Sections with empty item lists add no pairs, so they get no positions and no header.
     */
    public static List<Pair<TrayItem, String>> getFeatures(Map<String, List<TrayItem>> mapping) {
        List<Pair<TrayItem, String>> features = new LinkedList<Pair<TrayItem, String>>();
        for (String s:mapping.keySet()) {
            List<TrayItem> rawFeatures = mapping.get(s);
            for (TrayItem f:rawFeatures) {
                features.add(new Pair<TrayItem, String>(f, s));
            }
        }

        return features;
    }

    /**
     * Returns the size of features when none allows selection; for example, 3 items that are all
     * non-selectable give 3.
     */
    private static int getFirstSelectableItem(List<Pair<TrayItem, String>> features){
        int position = 0;
        for(Pair<TrayItem,String> feature:features){
            if(feature.first.allowSelection()){
                break;
            }
            position++;
        }

        return position;
    }

    /**
     * Called after every selection change; it is empty here, and subclasses can override it to
     * react.
     */
    protected void unsetPrevSelectedItem() {
    }

    /**
     * Shows the item at position as selected and every other item as unselected.
     */
    public void setSelectedItem(int position) {
        selected = position;
        // Child index i is compared with position directly, relying on children having been added
        // in listFeatures order.
        for (int i = 0; i < container.getChildCount(); i++) {
            AbstractTrayItemView item = (AbstractTrayItemView) container.getChildAt(i);
            if (i == position) {
                item.setSelected();
            } else {
                item.setUnselected();
            }
        }
    }

    /**
     * Position of the home item: the first item that allows selection.
     */
    public int getHomePosition() {
        return getFirstSelectableItem(listFeatures);
    }

    /**
     * Positions held before each selectable click, the initial selection included; popSelection
     * unwinds them one at a time and does nothing when the stack is empty.
     */
    private Stack<Integer> selectedHistory = new Stack<Integer>();
    public void popSelection() {
        if(selectedHistory.size()>0) {
            selected =  selectedHistory.pop();
            setSelectedItem(selected);
            unsetPrevSelectedItem();
        }
    }

    /**
     * Items without a class use TrayItemView, items without allowSelection are selectable, and
     * identifier defaults to null. Each param's arg becomes a (type, value) pair, kept in two
     * parallel lists so that the type at index i describes the value at index i.
     */
    protected Map<String, List<TrayItem>> populate() {
        Map<String, List<TrayItem>> mapping = new LinkedHashMap<String, List<TrayItem>>();

        VPConfiguration conf = VPApplication.getInstance().getVPConfiguration();

        List<Map<String,Object>> sections =  conf.getElementsForKey("tray.sections");
        for(Map<String,Object> section: sections){
            String  sectionLabel = conf.getValueForKey(section, "label").stringValue();

            List<Map<String,Object>> items =  conf.getElementsForKey(section, "items");
            List<TrayItem> trayItems = new LinkedList<TrayItem>();

            for(Map<String,Object> item: items){
                String itemLabel =  conf.getValueForKey(item, "label").stringValue();
                int icon =  conf.getValueForKey(item, "icon").drawableValue(getContext());
                String action =  conf.getValueForKey(item, "action").stringValue();

                Class<?> itemClass;
                if(conf.getValueForKey(item, "class")!=null) {
                    itemClass = conf.getValueForKey(item, "class").classValue();
                }else{
                    itemClass = TrayItemView.class;
                }

                boolean allowSelection;
                if(conf.getValueForKey(item, "allowSelection")!=null) {
                    allowSelection = conf.getValueForKey(item, "allowSelection").boolValue();
                }else{
                    allowSelection = true;
                }


                List<Map<String,Object>> paramsList =  conf.getElementsForKey(item, "params");
                String itemIdentifier = conf.getStringForKey(item, "identifier", null);

                List<Class<?>> types = new LinkedList<Class<?>>();
                List<Object> objects = new LinkedList<Object>();

                for(Map<String,Object> param:paramsList){
                    Pair<Class<?>,Object>  pair = conf.getValueForKey(param, "arg").getTypeValuePair();
                    types.add(pair.first);
                    objects.add(pair.second);
                }

                TrayItem trayItem =  new TrayItem(icon, itemLabel, action, itemClass, objects.toArray(), types.toArray(new Class[0]), allowSelection);
                trayItem.setIdenfitifier(itemIdentifier);
                trayItems.add(trayItem);

            }

            mapping.put(sectionLabel, trayItems);
        }

        return mapping;
    }

    /**
     * Passing null stops notifications, since onClick checks for null before calling back.
     */
    public void setOnTrayItemSelectedCallback(OnTrayItemSelected onTrayItemSelectedCallback) {
        mOnTrayItemSelectedCallback = onTrayItemSelectedCallback;
    }

    /**
     * Receives the clicked position and the item's identifier, which is null when configuration
     * gives none.
     */
    public static interface OnTrayItemSelected{
        public void onSelectedItem(int position, String itemIdentifier);
    }
}
