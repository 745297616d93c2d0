/*
 * Shows the entries of one RSS feed in a list and opens a tapped entry's link in a web view.
 * onActivityCreated reads the feed id and link from the arguments, builds the adapter and list,
 * and then calls showDetail. showDetail loads the feed's tag settings through RssDAO on the thread
 * pool. With tags and a network connection, GetRssFeed downloads the feed text, parseRSSFeeds runs
 * it through a SAX parser with RssParserHandler to fill detaillist, and the list is shown. Results
 * from the worker thread reach the views through getView().post.
 */
package com.ralnevel.android.eventedge.rss;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.BaseCustomListFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.remotebitmap.RemoteBitmapDescriptor;
import com.ralnevel.android.threadpool.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class RssDetailFragment extends BaseCustomListFragment implements RemoteBitmapCallback,
		AdapterView.OnItemClickListener {
	/**
	 * Connection timeout in milliseconds for the feed download; it bounds only the connecting
	 * step, not the reading.
	 */
	private static final int TIMEOUT = 5000;

	public static final String TAG = RssDetailFragment.class.getSimpleName();

	/**
	 * Feed-wide tag settings from RssDAO.getTags. Null means no feed is fetched, and the row
	 * layout uses these settings to decide which fields start visible.
	 */
	private RssDetailVO tags;
	/**
	 * Entries parsed from the feed. The adapter receives this same list reference, so onItemClick
	 * can index it by row position.
	 */
	private ArrayList<RssDetailVO> detaillist;
	private String rssLink = "";

	private LayoutInflater inflater;

	private DetailItemAdapter detailAdapter;
	private RemoteBitmapDescriptor imageDescriptor;

	private ThreadPool threadPool;

	private Bitmap defaultBitmap;

	private String rssID = "";


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getIntentArgumenst();
		initUI();
		setUI();
		showDetail();
	}

	/**
	 * Both keys are optional; a missing key leaves its field as an empty string.
	 */
	private void getIntentArgumenst() {
		if (getArguments() != null) {

			if (getArguments().containsKey("rssID"))
				this.rssID = getArguments().getString("rssID");
			if (getArguments().containsKey("rssLink"))
				this.rssLink = getArguments().getString("rssLink");

		}

	}

	private void initUI() {
		inflater = LayoutInflater.from(getActivity());
		// Runs showDetail's loading work off the main thread.
		threadPool = ThreadPool.getNewIntance(1);

		defaultBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.speakerstandard);
		imageDescriptor = new RemoteBitmapDescriptor(getActivity(), this,
				defaultBitmap, defaultBitmap, false, null);

		detailAdapter = new DetailItemAdapter();

		// 17 is the RSS feature
		setEmptyViewToListFragment(
				CommonsDAO.getModuleEmptyText(17,
						getString(R.string.no_entries)),
				R.drawable.blank_rss_indicator);

	}

	private void setUI() {
		ListView listView = getListView();
		listView.setOnItemClickListener(this);
		listView.setDivider(getResources().getDrawable(R.drawable.greyline));
		setListAdapter(detailAdapter);
	}

	@Override
	public void onImageDownload(int fieldIndex) {
		if (getView() != null && detailAdapter != null) {
			getView().post(new Runnable() {

				@Override
				public void run() {

					detailAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	private void showDetail() {

		setListShown(false);
		threadPool.execute(new Runnable() {

			@Override
			public void run() {

				// Database read done on the worker thread.
				tags = RssDAO.getTags(rssID);

				// Without tags there is no feed to fetch. The posted block hands the adapter
				// detaillist, which is still null on first load, so setList clears the adapter and
				// the list stays empty.
				if (tags != null) {

					// Checked before starting the download so an offline device gets an immediate
					// message instead of a request that would fail.
					if (!NetworkUtil.isOnline(getActivity())) {

						getView().post(new Runnable() {

							@Override
							public void run() {

								setListShown(true);
								showMessage(getActivity(),
										R.string.err_msg_no_internet);
							}
						});

					} else {

						setListShown(false);

						new GetRssFeed().execute();

					}
				} else {

					getView().post(new Runnable() {
						@Override
						public void run() {
							setListShown(true);
							setListAdapter(detailAdapter);
							detailAdapter.setList(detaillist);
							detailAdapter.notifyDataSetChanged();
						}
					});

				}

			}

		});

	}

	private void parseRSSFeeds(String response) {

		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		RssParserHandler parsinghandler = new RssParserHandler(tags,
				getActivity());
		try {
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// never resolve external entities of the remote feed
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			xr.setContentHandler(parsinghandler);
			InputSource is = new InputSource();
			// The downloaded text is parsed from memory, so its characters are those produced by
			// the decoding in doInBackground.
			is.setCharacterStream(new StringReader(response));
			xr.parse(is);
			// The handler, built with the tags, collects entries during parse; its list is read
			// only after parse returns.
			detaillist = parsinghandler.getList();
			getView().post(new Runnable() {

				@Override
				public void run() {
					if (getListView() != null) {
						setListShown(true);
					}

					showDetailList();
				}
			});

		} catch (Exception e) {

			// Any parse failure ends up here. The view check covers a fragment whose view is gone,
			// and the user sees the no-internet message instead of a list.
			if (getView() != null) {
				getView().post(new Runnable() {

					@Override
					public void run() {
						setListShown(true);
						showMessage(getActivity(),
								R.string.err_msg_no_internet);
					}
				});
			}

			e.printStackTrace();
		}

	}

	private void showDetailList() {
		setListAdapter(detailAdapter);
		detailAdapter.setList(detaillist);
		detailAdapter.notifyDataSetChanged();
	}

	private class DetailItemAdapter extends BaseAdapter {
		private ArrayList<RssDetailVO> list;

		public DetailItemAdapter() {
			list = new ArrayList<RssDetailVO>();
		}

		/**
		 * A non-null list is kept by reference, not copied. Null empties the current list instead
		 * of storing null, so getCount never sees null.
		 */
		public void setList(ArrayList<RssDetailVO> list) {
			if (list != null) {
				this.list = list;
			} else {
				this.list.clear();
			}

		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position is used as the id, so ids change whenever the list is replaced.
			return position;

		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;
			RssDetailVO vo = (RssDetailVO) getItem(position);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.rss_detail_listitem,
						null);
				holder.iv_image = (NetworkImageView) convertView
						.findViewById(R.id.img_rss);
				holder.txtTitle = (TextView) convertView
						.findViewById(R.id.txt_title);
				holder.txtDesc = (TextView) convertView
						.findViewById(R.id.txt_desc);
				holder.txtDate = (TextView) convertView
						.findViewById(R.id.txt_date);

				// Visibility set here depends only on the feed-wide tags and is fixed when the row
				// is inflated; recycled rows keep it. The description and date are then adjusted
				// per entry below.
				if (tags.getImg() != null && tags.getImg().length() > 0) {
					holder.iv_image.setVisibility(View.VISIBLE);
					holder.iv_image
							.setDefaultImageResId(R.drawable.shape_flat_gray_light_rounded);
				} else {
					holder.iv_image.setVisibility(View.GONE);
				}

				if (tags.getAdded_date() != null
						&& tags.getAdded_date().length() > 0) {

					holder.txtDate.setVisibility(View.VISIBLE);
				} else {
					holder.txtDate.setVisibility(View.GONE);
				}

				if (tags.getDescription() != null
						&& tags.getDescription().length() > 0
						&& tags.getDescription_type() != null) {
					holder.txtDesc.setVisibility(View.VISIBLE);
				} else {
					holder.txtDesc.setVisibility(View.GONE);
				}

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Set on every bind, for new and recycled rows alike, so a reused row does not keep
			// the previous entry's image.
			holder.iv_image.setImageUrl(vo.getImg(),
					EventEdgeApplication.mImageLoader);
			if (!TextUtils.isEmpty(vo.getTitle())) {
				holder.txtTitle.setText(vo.getTitle().trim());
			} else {
				holder.txtTitle.setText("");
			}
			if (!TextUtils.isEmpty(vo.getDescription())) {

				// The HTML is rendered to text first so that descriptions made only of markup are
				// hidden. For example, "<br>" renders to a single line break of length 1, so the
				// field is hidden.
				if (Html.fromHtml(vo.getDescription().trim()).length() > 1) {
					holder.txtDesc.setVisibility(View.VISIBLE);
					holder.txtDesc.setText(Html
							.fromHtml(vo.getDescription().trim()).toString()
							.trim());

				} else {
					holder.txtDesc.setText("");
					holder.txtDesc.setVisibility(View.GONE);
				}

			} else {
				holder.txtDesc.setText("");
				holder.txtDesc.setVisibility(View.GONE);
			}

			// Date visibility is decided per entry and overrides the feed-wide choice made at
			// inflation.
			if (!TextUtils.isEmpty(vo.getAdded_date())) {
				holder.txtDate.setVisibility(View.VISIBLE);
				holder.txtDate.setText(vo.getAdded_date());
			} else {
				holder.txtDate.setVisibility(View.GONE);
			}

			return convertView;

		}

		private class ViewHolder {
			NetworkImageView iv_image;
			TextView txtTitle, txtDesc, txtDate;

		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (detaillist != null) {

			// Entries without a link show a message instead of opening a page.
			if (detaillist.get(position).getWeb_link() != null) {
				// "<br>" fragments are removed and whitespace is trimmed from the link before it
				// is passed to the web view.
				startActivity(WebViewActivityNew.getIntent(getActivity(),		
						detaillist.get(position).getWeb_link()
								.replaceAll("<br>", "").trim(),
								getString(R.string.module_detail), true));
			} else {
				showMessage(getActivity(), R.string.noRssDetail);
			}

		}
	}

	/**
	 * Downloads the feed text from rssLink. doInBackground runs off the UI thread, and
	 * onPostExecute passes the result to parseRSSFeeds on the UI thread.
	 */
	class GetRssFeed extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			setListShown(false);
		}

		@Override
		protected void onPostExecute(String response) {

			super.onPostExecute(response);

			// A null view means the fragment's view was destroyed during the download, so the
			// result is dropped.
			if (getView() != null) {

				// Null signals a failed download; the list is just revealed, with no error
				// message.
				if (response == null) {
					setListShown(true);
				} else {
					parseRSSFeeds(response);
				}

			}
		}

		@Override
		protected String doInBackground(String... arg0) {

			InputStream inputStream = null;
			String result = null;
			// execute ignores its params; the URL comes from rssLink, which was read from the
			// arguments.
			StringBuilder urlString = new StringBuilder(rssLink);
			try {

				HttpParams httpParameters = new BasicHttpParams();

				// Set the timeout in milliseconds until a
				// connection is established.
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						TIMEOUT);

				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpGet httpGet = new HttpGet(urlString.toString());

				HttpResponse response;
				response = httpclient.execute(httpGet);

				// Get the text value from requestdata
				inputStream = response.getEntity().getContent();
				// Reads in 1000-byte chunks, and each write uses bytesRead so a short last chunk
				// adds no stale bytes. For example, a 2500-byte body is read as 1000, 1000 and
				// 500.
				byte[] contents = new byte[1000];
				int bytesRead = 0;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				while ((bytesRead = inputStream.read(contents)) != -1) {
					baos.write(contents, 0, bytesRead);

				}
				// Decoded with the platform default charset, whatever encoding the feed declares.
				result = new String(baos.toByteArray());

				baos.close();

			} catch (ClientProtocolException e) {

				// Failures are only logged; result stays null, which onPostExecute treats as no
				// feed.
				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			} finally {
				// Closed in finally so the stream is released even when reading fails.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {

						e.printStackTrace();
					}
				}
			}

			return result;
		}

	}

}
