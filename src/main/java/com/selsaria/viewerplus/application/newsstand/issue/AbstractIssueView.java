/*
 * Abstract layout for a single issue, holding its catalog item, catalog key, price and purchase
 * state. setItem binds an item: it requests the item's descriptor, reads the price, uses the given
 * key or builds one from the item's magazine, looks up the issue state and then calls
 * populateLayout. refreshItemState later re-reads the price and state and reports the state
 * through onIssueStateChanged. Subclasses supply inflate, which runs during construction, along
 * with the layout, state, progress and button hooks. Actions come from the hosting Context.
 */
package com.selsaria.viewerplus.application.newsstand.issue;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.CatalogKey;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

public abstract class AbstractIssueView extends LinearLayout {
	
	private static final Logger log = LoggerFactory.getLogger(AbstractIssueView.class);
	private final VPApplication mApplication = VPApplication.getInstance();
	
	/**
	 * actions are taken from the hosting context, which is expected
	 * to implement IIssueActions
	 */
	IIssueActions mIssueActions;
	protected Context mContext;
	
	/**
	 * Stays NOT_PURCHASED until setItem or refreshItemState looks up the real state.
	 */
	private IssueState currentState = IssueState.NOT_PURCHASED;
	
	private String price;
	private ICatalogItem item;
	private ICatalogKey catalogKey;
	
	/**
	 * Read once per view when it is built, before the constructor body runs, so it is already set
	 * when inflate is called.
	 */
	protected String mPreviewMagazineId = mApplication.getVPConfiguration().getPreviewMagazineId();
	
	public AbstractIssueView(Context context) {
		super(context);
		init(context);
	}

	public AbstractIssueView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AbstractIssueView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * inflate is called from the superclass constructor, before any field initializers of a
	 * subclass have run.
	 */
	private void init (Context context) {
		mContext = context;
		initActions();
		inflate();
	}

	private void initActions() {
		try {
			// If the Context does not implement IIssueActions, only an error is logged,
			// mIssueActions stays null and getActions returns null.
			mIssueActions = (IIssueActions) mContext;
		} catch (ClassCastException e) {
			log.error("Activity must implement IIssueActions interface!!");
		}
	}

	protected abstract void inflate();
	
	protected abstract void populateLayout();
	
	public abstract void setProgress (int progress);
	
	public abstract void lockButtons();

	public abstract void unlockButtons();
	
	/**
	 * The price is read before the null check, so it is refreshed even when no item is bound. The
	 * state path relies on catalogKey, which setItem always assigns whenever it stores a non-null
	 * item.
	 */
	public void refreshItemState(){
		price = VPApplication.getInstance().getPurchaseManager().getPrice(getItem());
		
		if (item != null) {
			ICatalog catalog = mApplication.getCatalogManager().getCatalog();
			
			currentState = catalog.getIssueState(catalogKey.getAppId(), item);
			log.debug("refreshItemState " + item.getId() + " currentState " + currentState + " isFree: " + item.isFree());
			onIssueStateChanged(currentState);
		}
		else {
			log.info("issue is NULLLLLL");
		}
	}
	
	protected abstract void onIssueStateChanged(IssueState newState);
	
	public IssueState getCurrentState() {
		return currentState;
	}

	public String getPrice() {
		return price;
	}

	public ICatalogKey getCatalogKey() {
		return catalogKey;
	}

	/**
	 * A null item clears the stored item but leaves the key, price, state and visibility
	 * unchanged, and populateLayout is not called.
	 */
	public void setItem(ICatalogKey catalogKey, ICatalogItem item){
		this.item = item;
		if (item !=null){
			log.debug("setItem: " + item.getId());
			
			mApplication.getCatalogManager().requestDescriptor(item);
			
			price = mApplication.getPurchaseManager().getPrice(item);
			
			if(catalogKey != null){
				this.catalogKey = catalogKey;
			} else {
				// no key given: build one from the item's own magazine
				this.catalogKey = new CatalogKey(item.getMagazineName(), mApplication.getCatalogManager().getCurrentAppId(), item.getMagazineId(), new String[] {item.getMagazineId()}, true, false, false, null);
			}
			
			
			ICatalog catalog = mApplication.getCatalogManager().getCatalog();
			
			if (item != null) {
				this.setVisibility(View.VISIBLE);
			}
			
			// The state is stored without calling onIssueStateChanged, and populateLayout is
			// expected to read it through getCurrentState.
			currentState = catalog.getIssueState(this.catalogKey.getAppId(), item);
			
			populateLayout();
			
		}
	}
	
	public ICatalogItem getItem(){
		return item;
	}
	
	/**
	 * A non-empty configured preview magazine id makes every issue report a preview. Otherwise the
	 * bound item decides, so an item must be set first.
	 */
	public boolean hasPreview(){
		if(mPreviewMagazineId != null && !mPreviewMagazineId.equals("")){
			return true;
		}else{
			return item.hasPreview();
		}
	}

	public IIssueActions getActions() {
		return mIssueActions;
	}

	
	
}
