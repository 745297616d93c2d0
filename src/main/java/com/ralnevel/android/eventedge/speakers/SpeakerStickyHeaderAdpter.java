/*
 * Binds a cursor of speakers to list rows and to sticky section headers, and handles taps on a row
 * or on its favorite icon. getView moves the shared cursor to each position and fills a
 * ViewHolder. It stores the speaker id and favorited flag as view tags, which the two click
 * listeners read back on a tap. Headers are grouped by the speaking-now flag when sortBy is
 * SORT_BY_SPEACKING, and otherwise by the first character of the column at groupBy. When
 * showHeader is false, headers are hidden. Most row and header methods reposition the one cursor,
 * so no caller can rely on its position between calls.
 */
package com.ralnevel.android.eventedge.speakers;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomTextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class SpeakerStickyHeaderAdpter extends BaseAdapter implements StickyListHeadersAdapter {
    private LayoutInflater inflater;
    private Context context;
    private Cursor cursor;
    private boolean showHeader = false;
    private int groupBy, featureID;
    private int sortBy;
    private String imageUrl;
    private StringBuilder builder;
    AlphabetIndexer alphaIndexer;
    private SpeakerListFragment activity;

    /**
     * Only the inflater is set; cursor, context and activity stay null, so getCount reports zero
     * until changeCursor supplies a cursor.
     */
    public SpeakerStickyHeaderAdpter(Context context, Cursor cursor) {
        super();

        inflater = LayoutInflater.from(context);
    }

    public SpeakerStickyHeaderAdpter(Context context, SpeakerListFragment activity, Cursor cursor, String imageUrl,
                                     boolean showHeader, int featureId) {
        super();
        this.activity = activity;
        this.context = context;
        this.showHeader = showHeader;
        this.imageUrl = imageUrl;
        this.cursor = cursor;
        this.featureID = featureId;

        inflater = LayoutInflater.from(context);

        // imageUrl must not be null, because StringBuilder throws on a null string; it is the
        // prefix every picture URL starts with.
        builder = new StringBuilder(imageUrl);
        // The indexer reads the column at groupBy as it stands now, which is its default 0 unless
        // set earlier. A later setGroupBy changes the headers but not this indexer.
        alphaIndexer = new AlphabetIndexer(cursor, groupBy, "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");

    }


    /**
     * Section lookups are answered by the alphabet indexer, which splits rows by the first letter
     * of its column against the alphabet given above, where section 0 is '#'.
     */
    public int getPositionForSection(int section) {


        return alphaIndexer.getPositionForSection(section);
    }

    public int getSectionForPosition(int position) {
        return alphaIndexer.getSectionForPosition(position);
    }

    public Object[] getSections() {
        return alphaIndexer.getSections();
    }


    private void setViewValue(CharArrayBuffer buffer, CustomTextView view) {

        // sizeCopied is zero when the column is null or empty, so the text view is collapsed
        // instead of left blank.
        if (buffer.sizeCopied > 0) {
            view.setVisibility(View.VISIBLE);
            view.setText(buffer.data, 0, buffer.sizeCopied);
        } else {
            view.setVisibility(View.GONE);
        }


    }

    /**
     * Set index of the column which is used to get header value. The column string value will be used in getHeaderId
     *
     * @param groupBy zero based index of column
     */
    public void setGroupBy(int groupBy) {
        this.groupBy = groupBy;
    }


    @Override
    public int getCount() {
        // Returns zero for a missing or empty cursor. moveToFirst serves as the emptiness test and
        // also leaves the cursor on the first row.
        if (cursor != null && cursor.moveToFirst()) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not a row object; data has to be read from the cursor.
        return position;
    }

    /**
     * Falls back to the position when the cursor cannot move there, so position 5 in a 3-row
     * cursor yields id 5.
     */
    @Override
    public long getItemId(int position) {
        // the list opens the speaker of this id
        return cursor.moveToPosition(position) ? cursor.getLong(cursor.getColumnIndex("_id")) : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Positioning comes first because every read below, including the values put in tags,
        // comes from the current row.
        cursor.moveToPosition(position);
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.speakers_listitem2, null);
            holder.name = (CustomTextView) convertView.findViewById(R.id.txt_name);
            holder.job_title = (CustomTextView) convertView.findViewById(R.id.txt_subTitle);
            holder.company_name = (CustomTextView) convertView.findViewById(R.id.txt_email);
            holder.speaking = (CustomTextView) convertView.findViewById(R.id.iv_speaking);
            holder.featured = (CustomTextView) convertView.findViewById(R.id.img_featured);
            holder.person_image = (NetworkImageView) convertView.findViewById(R.id.iv_userPic);
            holder.ivFavorited=(ImageView) convertView.findViewById(R.id.ivFavorite);
            // The default picture shows while a URL loads and when the URL is null.
            holder.person_image.setDefaultImageResId(R.drawable.default_people);
            holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.contentlayout);
            holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.RelativeLayout1);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The buffers belong to the holder and are refilled on each reuse, so no new String is
        // made for these three columns.
        cursor.copyStringToBuffer(SpeakerListFragment.INDEX_NAME, holder.nameBuffer);
        cursor.copyStringToBuffer(SpeakerListFragment.INDEX_JOB, holder.jobTitleBuffer);
        cursor.copyStringToBuffer(SpeakerListFragment.INDEX_COMPANY, holder.companyBuffer);

        setViewValue(holder.nameBuffer, holder.name);
        setViewValue(holder.jobTitleBuffer, holder.job_title);
        setViewValue(holder.companyBuffer, holder.company_name);

        // Only the value 1 shows the speaking badge; any other value hides it.
        int speakingNow = cursor.getInt(SpeakerListFragment.INDEX_SPEACKING_NOW);

        if (speakingNow == 1) {
            holder.speaking.setVisibility(View.VISIBLE);
        } else {
            holder.speaking.setVisibility(View.GONE);
        }
        cursor.copyStringToBuffer(SpeakerListFragment.INDEX_IAMGE, holder.imageBuffer);

        if (holder.imageBuffer.sizeCopied > 0) {
            // The image column is appended to the prefix, so a prefix "img/" and a column value
            // "p7.png" give "img/p7.png".
            builder = new StringBuilder(imageUrl).append(holder.imageBuffer.data, 0, holder.imageBuffer.sizeCopied);
            holder.person_image.setImageUrl(builder.toString(), EventEdgeApplication.mImageLoader);
        } else {

            // A null URL clears the picture a recycled row may still hold, so the default image
            // shows instead.
            holder.person_image.setImageUrl(null, EventEdgeApplication.mImageLoader);
        }
        // The flag picks the background selector. The same value is also stored as a tag below for
        // the favorite click handler.
        int isFavorited= cursor.getInt(SpeakerListFragment.INDEX_FAVORITED);
        if(isFavorited==1){
            holder.ivFavorited.setBackgroundResource(R.drawable.selector_favorite_on);
        }else{
            holder.ivFavorited.setBackgroundResource(R.drawable.selector_favorite_normal);
        }
        // A "Y" in any case marks the speaker as featured; the column must not be null, or
        // equalsIgnoreCase throws.
        if (cursor.getString(SpeakerListFragment.INDEX_FEATURED).equalsIgnoreCase("Y")) {
            holder.featured.setVisibility(View.VISIBLE);
        } else {
            holder.featured.setVisibility(View.GONE);
        }
        // A resource id from the facebook library is used only as a tag key; both listeners read
        // the id back under this same key.
        holder.ivFavorited.setTag(com.facebook.R.id.homeAsUp, cursor.getString(SpeakerListFragment.INDEX_ID));
        holder.ivFavorited.setTag(R.id.key_tag_actionId, cursor.getString(SpeakerListFragment.INDEX_FAVORITED));
        // One listener instance serves every row, so the row's identity comes only from the tags
        // set just above.
        holder.ivFavorited.setOnClickListener(onFavoriteClickListener);
        holder.rootLayout.setTag(com.facebook.R.id.homeAsUp, cursor.getString(SpeakerListFragment.INDEX_ID));
        holder.rootLayout.setOnClickListener(onLayoutClickLisener);


        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (!showHeader) {
            // A new empty view set to GONE is returned on each call, so headers take no space.
            convertView = new View(context);
            convertView.setVisibility(View.GONE);
        } else {
            cursor.moveToPosition(position);

            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = inflater.inflate(R.layout.header_speaker, parent, false);
                holder.text = (TextView) convertView.findViewById(R.id.txtLabel);

                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }
            // sort order 2 groups speakers by whether they are speaking now
            if (sortBy == SpeakerActivity.SORT_BY_SPEACKING) {
                int speaking = cursor.getInt(SpeakerListFragment.INDEX_SPEACKING_NOW);
                if (speaking == 1) {
                    holder.text.setText(R.string.speakers_header_speaking_now);
                } else {
                    holder.text.setText(R.string.speakers_header_not_speaking_now);
                }
            } else {
                // The label is the whole value of the groupBy column, while getHeaderId groups
                // rows by its first character only.
                holder.text.setText(cursor.getString(groupBy));
            }

        }
        return convertView;
    }


    @Override
    public long getHeaderId(int position) {

        // Every row gets id 0, so all rows fall into one header group.
        if (!showHeader) {
            return 0;
        }
        cursor.moveToPosition(position);

        if (sortBy == SpeakerActivity.SORT_BY_SPEACKING) {
            // The id is the flag itself, 0 or 1, which gives two groups.
            return cursor.getInt(SpeakerListFragment.INDEX_SPEACKING_NOW);
        } else {

            String section = cursor.getString(groupBy);
            if (TextUtils.isEmpty(section)) {
                // Null or empty values share id 0, the same as the speaking-sort group for 0.
                return 0;
            } else {
                // The char widens to its code, so "Brown" and "Baker" both give 66 and share a
                // header; case matters, so "brown" gives 98.
                return section.charAt(0);
            }
        }
    }

    /**
     * notifyDataSetChanged makes the list re-read counts and views from the new cursor. The old
     * cursor is not closed here, and the indexer keeps the cursor it was built with.
     */
    public void changeCursor(Cursor cursor) {
        this.cursor = cursor;

        notifyDataSetChanged();

    }

    /**
     * A per-row cache kept in the row's tag, so view lookups happen once per inflated row. The
     * 128-char buffers are replaced by copyStringToBuffer when a value is longer.
     */
    class ViewHolder {
        CustomTextView name, job_title, company_name, label, speaking, featured;
        CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
        CharArrayBuffer companyBuffer = new CharArrayBuffer(128);
        CharArrayBuffer jobTitleBuffer = new CharArrayBuffer(128);
        CharArrayBuffer imageBuffer = new CharArrayBuffer(128);
        NetworkImageView person_image;
        LinearLayout contentLayout;
        RelativeLayout rootLayout;
        ImageView ivFavorited;
    }

    /**
     * The header methods compare this value with SORT_BY_SPEACKING each time they run, so a change
     * shows on the next redraw.
     */
    public void setSortBy(int sortBy) {

        this.sortBy = sortBy;
    }

    class HeaderViewHolder {
        TextView text;

    }
    /**
     * Opens the speaker's details through the fragment, so the result comes back there under
     * REQUEST_DETAIL. A negative id opens nothing.
     */
    private View.OnClickListener onLayoutClickLisener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            String id = (String) v.getTag(com.facebook.R.id.homeAsUp);

            if (Long.parseLong(id) >= 0) {

                activity.startActivityForResult(SpeakerDetailActivity.getIntent(context, Long.parseLong(id)),
                        SpeakerListFragment.REQUEST_DETAIL);
            }

        }
    };
    private View.OnClickListener onFavoriteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try{
            String id = (String) v.getTag(com.facebook.R.id.homeAsUp);
            String actionId = (String) v.getTag(R.id.key_tag_actionId);

            if (Long.parseLong(id) >= 0) {
                // actionId holds the favorited flag as it was when the row was bound. With "0",
                // updateFavorites gets true and the post sends 1; with "1", it gets false and the
                // post sends 0.
                CommonsDAO.updateFavorites(id, String.valueOf(featureID), "0".equals(actionId));
                AccountsAPI.postFavorite(String.valueOf(featureID), id, Integer.parseInt(actionId) == 0 ? 1 : 0, "favorite");

                // The fragment is refreshed so rows rebind with the new flag, because the tag
                // still holds the old value until then.
                activity.updateFragment();

            }


        }catch (NumberFormatException e){
            // A non-numeric id stops before any update. A non-numeric flag fails only after
            // updateFavorites has run, so the post and the refresh are skipped.
            e.printStackTrace();
        }

    }

};
}
