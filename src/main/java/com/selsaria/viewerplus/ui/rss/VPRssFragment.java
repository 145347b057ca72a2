/*
 * Fetches a news feed in the background and shows its entries in a list with a loading spinner on
 * top. The setters must run before the view is created, since onCreateView starts the first fetch
 * from rssPath, the headers and the encoding. An AsyncTask downloads the feed and parses it into
 * RssItem objects. On success they replace the fragment's items list, which the list adapter reads
 * directly. On failure a toast appears and the list stays as it was. The instance is retained, so
 * entries already loaded survive a rebuilt view without being fetched again.
 */
package com.selsaria.viewerplus.ui.rss;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.VPBaseNewsstandActivity;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.ui.fragments.VPFragment;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * News screen: downloads an RSS (or Atom) feed with the given request headers and encoding and
 * lists its items; tapping an item opens its link.
 */
public class VPRssFragment extends VPFragment {

	private static final Logger log = LoggerFactory.getLogger(VPRssFragment.class);

	/**
	 * Used for both the connect and read timeouts of the download, in milliseconds.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	private String rssPath;
	/**
	 * Every entry becomes a request property on the connection. Starts empty, so by default no
	 * extra headers are sent.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String label;
	/**
	 * Charset used to decode the response body before the XML parser reads it.
	 */
	private String encoding = "UTF-8";

	private ListView listView;
	private ProgressBar progressBar;
	/**
	 * Shared by the adapter, the click handler and the fetch callback. It is only replaced as a
	 * whole, after a fetch succeeds.
	 */
	private final List<RssItem> items = new ArrayList<RssItem>();
	private RssItemsAdapter adapter;
	/**
	 * Kept so onDestroy can cancel a fetch still running.
	 */
	private AsyncTask<Void, Void, List<RssItem>> fetchTask;

	/**
	 * One entry of the feed.
	 */
	static class RssItem {
		String title;
		String link;
		String description;
		String date;
	}

	public void setRssPath(String rssPath) {
		this.rssPath = rssPath;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps items across configuration changes. onCreateView then finds it
		// non-empty and skips loadFeed.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout root = new FrameLayout(getActivity());

		listView = new ListView(getActivity());
		adapter = new RssItemsAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes items directly, since the adapter draws its rows from the
				// same list in the same order.
				openItem(items.get(position));
			}
		});
		root.addView(listView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		progressBar = new ProgressBar(getActivity());
		progressBar.setIndeterminate(true);
		// Hidden until loadFeed shows it. It is hidden again in onPostExecute, whatever the
		// result.
		progressBar.setVisibility(View.GONE);
		root.addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		if (items.isEmpty()) {
			loadFeed();
		}
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Shows the configured label as the title behind a transparent logo, and records a visit
		// to the NEWS section each time the screen resumes.
		ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null) {
			actionBar.setLogo(R.drawable.transparent_bg_resource);
			actionBar.setTitle(label);
		}
		VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(getSectionName());
	}

	@Override
	public void onDestroy() {
		if (fetchTask != null) {
			// A cancelled AsyncTask does not run onPostExecute, so a fetch that ends after
			// destruction no longer touches the views.
			fetchTask.cancel(true);
		}
		super.onDestroy();
	}

	private void loadFeed() {
		progressBar.setVisibility(View.VISIBLE);
		// doInBackground returns null for a download or parse error and a list otherwise. A feed
		// with no entries is an empty list, not a failure, so it clears the list without a toast.
		fetchTask = new AsyncTask<Void, Void, List<RssItem>>() {
			@Override
			protected List<RssItem> doInBackground(Void... params) {
				try {
					return fetchFeed();
				} catch (IOException e) {
					log.error("rss download failed: " + rssPath, e);
				} catch (XmlPullParserException e) {
					log.error("rss parsing failed: " + rssPath, e);
				}
				// Reached only after one of the two caught exceptions. The catch blocks log the
				// feed path with the cause.
				return null;
			}

			@Override
			protected void onPostExecute(List<RssItem> result) {
				progressBar.setVisibility(View.GONE);
				if (result == null) {
					VPToastUtils.showToast(R.string.rss_error_msg);
					return;
				}
				// Replaces the old entries instead of adding to them, so a second fetch does not
				// duplicate rows.
				items.clear();
				items.addAll(result);
				adapter.notifyDataSetChanged();
			}
		};
		fetchTask.execute();
	}

	private List<RssItem> fetchFeed() throws IOException, XmlPullParserException {
		log.debug("fetching rss " + rssPath);
		HttpURLConnection connection = (HttpURLConnection) new URL(rssPath).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		for (Map.Entry<String, String> header : headers.entrySet()) {
			connection.setRequestProperty(header.getKey(), header.getValue());
		}
		try {
			// Any status other than 200 counts as a failure, such as 204 or 404. The thrown
			// message carries the code, and loadFeed logs it.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			// The nested finally blocks close the stream and then disconnect, even when parsing
			// throws.
			try {
				return parseFeed(new InputStreamReader(in, encoding));
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Reads the RSS &lt;item&gt; or Atom &lt;entry&gt; elements.
	 */
	static List<RssItem> parseFeed(InputStreamReader reader) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		// With namespace processing off, getName returns the raw qualified name. A prefixed tag
		// such as "dc:date" therefore matches none of the names below, while Atom elements in the
		// default namespace do.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(reader);

		List<RssItem> result = new ArrayList<RssItem>();
		RssItem current = null;
		// Walks the pull events in one pass. current is non-null only between the start and end of
		// an item or entry, so channel-level title and link elements are ignored.
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("item".equals(name) || "entry".equals(name)) {
					current = new RssItem();
				} else if (current != null) {
					if ("title".equals(name)) {
						// nextText reads up to the matching end tag, so the loop's next()
						// continues after this element. An element with child elements here makes
						// nextText throw, which fails the whole parse.
						current.title = parser.nextText().trim();
					} else if ("link".equals(name)) {
						// Atom links carry the url in the href attribute.
						String href = parser.getAttributeValue(null, "href");
						// When a tag repeats inside one entry, as Atom links often do, each later
						// one overwrites the earlier value.
						current.link = href != null ? href : parser.nextText().trim();
					} else if ("description".equals(name) || "summary".equals(name)) {
						// The text is run through Html.fromHtml, so markup and entities in
						// descriptions end up as plain text.
						current.description = Html.fromHtml(parser.nextText()).toString().trim();
					} else if ("pubDate".equals(name) || "updated".equals(name)) {
						current.date = parser.nextText().trim();
					}
				}
			} else if (event == XmlPullParser.END_TAG) {
				String name = parser.getName();
				// An entry is added only at its closing tag, so the result keeps document order.
				if (current != null && ("item".equals(name) || "entry".equals(name))) {
					result.add(current);
					current = null;
				}
			}
			event = parser.next();
		}
		return result;
	}

	private void openItem(RssItem item) {
		// An entry with no link does nothing on tap.
		if (item.link == null || item.link.length() == 0) {
			return;
		}
		// Inside the newsstand activity the link opens in the in-app web view with the entry
		// title. Anywhere else it goes to whatever activity handles ACTION_VIEW for the URI.
		if (getActivity() instanceof VPBaseNewsstandActivity) {
			((VPBaseNewsstandActivity) getActivity()).actionWebView(item.link, item.title);
		} else {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.link)));
		}
	}

	private class RssItemsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public RssItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				// Reuses convertView when the list offers one, so rows are inflated only while the
				// list fills the screen.
				row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
			}
			RssItem item = getItem(position);
			((TextView) row.findViewById(android.R.id.text1)).setText(item.title);
			// Example: date D and description S give "D", a newline, then "S". Without a date the
			// subtitle is just S, and with neither it is empty.
			String subtitle = item.date != null ? item.date : "";
			if (item.description != null && item.description.length() > 0) {
				subtitle = subtitle.length() > 0 ? subtitle + "\n" + item.description : item.description;
			}
			TextView text2 = (TextView) row.findViewById(android.R.id.text2);
			text2.setText(subtitle);
			// Caps the date plus description at three lines so long summaries don't make rows grow
			// without limit.
			text2.setMaxLines(3);
			return row;
		}
	}

	/**
	 * Includes the feed path, so each configured feed is a separate screen.
	 */
	@Override
	public String getName() {
		return VPRssFragment.class.getSimpleName() + ":" + rssPath;
	}

	@Override
	public VPAppSection getSectionName() {
		// Reported to the tracker from onResume.
		return VPAppSection.NEWS;
	}
}
