/*
 * Binds rows of a member cursor to list item views and groups them under sticky headers taken from
 * one cursor column. Every method that reads data first moves the same shared cursor to the wanted
 * position, so one read must finish before the next move. Column positions come from the static
 * index fields of MemberListFragment and must be set before views are bound. Two externally set id
 * lists decide the check icon and background of each row. changeCursor swaps the data and triggers
 * a redraw.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.RoundedImageView;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class MemberStickyHeaderAdpter extends BaseAdapter implements StickyListHeadersAdapter{

	private LayoutInflater inflater;
	private Cursor cursor;
	private Context context;
	private int groupBy;
	private StringBuilder imageUrl;
	private int baseUrlLength = 0;
	private ArrayList<Integer> selectedMembers;
	private ArrayList<Integer> addedMembers;
	private boolean isFromUserGroup = false;
	
	/**
	 * Sets only the inflater, so the cursor stays null and getCount reports 0 until changeCursor
	 * supplies data.
	 */
	public MemberStickyHeaderAdpter(Context context, Cursor cursor) {
		inflater=LayoutInflater.from(context);
	}
	
	/**
	 * The sort value is ignored. img_url becomes a fixed prefix, and baseUrlLength marks where
	 * each row's image path starts, so the builder can be trimmed back to the prefix for every
	 * row.
	 */
	public MemberStickyHeaderAdpter(Context context, Cursor c, int sort_by, String img_url) {
		this.context=context;
		cursor=c;
		this.imageUrl=new StringBuilder(img_url);
		baseUrlLength=img_url.length();
		inflater=LayoutInflater.from(context);
	}
	
	
	public void setGroupBy(int groupBy){
		this.groupBy = groupBy;
	}
	
	public void setSortBy(int sort_by){
		
	}

	@Override
	public int getCount() {
		// moveToFirst returns false for an empty cursor, so both a null cursor and an empty result
		// give a count of 0.
		if(cursor != null && cursor.moveToFirst()){
			return cursor.getCount();
		}else{
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		// Returns the shared cursor itself, so its values are only valid until the next call moves
		// it.
		cursor.moveToPosition(position);
		return cursor;
	}

	@Override
	public long getItemId(int position) {
		if (cursor == null) {
			return position;
		}
		cursor.moveToPosition(position);
		// Falls back to the position as the id when there is no cursor. Otherwise it returns the
		// row's id column, which getView uses for the membership checks.
		return cursor.getLong(MemberListFragment.INDEX_ID);
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Positions the cursor before any column is read, because the holder's buffers are filled
		// straight from the current row.
		cursor.moveToPosition(position);
		ViewHolder holder=null;
		// Recycled views reuse their holder and its char buffers, so binding a row does not
		// allocate new strings for most fields.
		if(convertView==null)
		{
			holder=new ViewHolder();
			convertView = inflater.inflate(R.layout.member_listitem_new, null);
			holder.salutation = (CustomTextView)convertView.findViewById(R.id.txt_salutation);
			holder.first_name=(CustomTextView)convertView.findViewById(R.id.txt_fname);
			holder.last_name=(CustomTextView)convertView.findViewById(R.id.txt_lname);
			holder.job_title=(CustomTextView)convertView.findViewById(R.id.txt_subTitle);
			holder.company_name=(CustomTextView)convertView.findViewById(R.id.txt_email);
			holder.label=(CustomTextView)convertView.findViewById(R.id.txt_label);
			holder.person_image=(RoundedImageView)convertView.findViewById(R.id.iv_userPic);
			holder.person_image.setDefaultImageResId(R.drawable.default_people);
			holder.iv_fav=(ImageView)convertView.findViewById(R.id.iv_fav);
			holder.RelativeLayout1=convertView.findViewById(R.id.RelativeLayout1);
			convertView.setTag(holder);
		}
		else
		{
			holder=(ViewHolder)convertView.getTag();
		}
		
		// A null or empty column leaves sizeCopied at 0, which hides the field instead of showing
		// stale text from a recycled row.
		cursor.copyStringToBuffer(MemberListFragment.INDEX_SALUTATION, holder.salutationBuffer);
		if(holder.salutationBuffer.sizeCopied>0)
		{
			holder.salutation.setVisibility(View.VISIBLE);	
			holder.salutation.setText(holder.salutationBuffer.data, 0, holder.salutationBuffer.sizeCopied);
		}
		else
		{
			holder.salutation.setVisibility(View.GONE);
		}		
		
		
		cursor.copyStringToBuffer(MemberListFragment.INDEX_FNAME, holder.firstNameBuffer);
		if(holder.firstNameBuffer.sizeCopied>0)
		{
			holder.first_name.setVisibility(View.VISIBLE);	
			holder.first_name.setText(holder.firstNameBuffer.data, 0, holder.firstNameBuffer.sizeCopied);
		}
		else
		{
			holder.first_name.setVisibility(View.GONE);
		}		
		
		
		// Builds the last name with the nickname in brackets; for example, "Smith" with nickname
		// "Bob" gives "Smith (Bob)".
		holder.ln=cursor.getString(MemberListFragment.INDEX_LNAME);
		
		if(cursor.getString(MemberListFragment.INDEX_NICK_NAME).length()>0)
		{
			holder.ln=holder.ln+" ("+cursor.getString(MemberListFragment.INDEX_NICK_NAME)+")";
		}
		
		
		if(holder.ln.length()>0)
		{
			holder.last_name.setVisibility(View.VISIBLE);	
			holder.last_name.setText(holder.ln);
		}
		else
		{
			holder.last_name.setVisibility(View.GONE);
		}		
		
		
		cursor.copyStringToBuffer(MemberListFragment.INDEX_TYPE, holder.jobBuffer);
		if(holder.jobBuffer.sizeCopied>0)
		{
			holder.job_title.setVisibility(View.VISIBLE);	
			holder.job_title.setText(holder.jobBuffer.data, 0, holder.jobBuffer.sizeCopied);
		}
		else
		{
			holder.job_title.setVisibility(View.GONE);
		}	
		
		cursor.copyStringToBuffer(MemberListFragment.INDEX_COMPANY, holder.companyBuffer);
		if(holder.companyBuffer.sizeCopied>0)
		{
			holder.company_name.setVisibility(View.VISIBLE);	
			holder.company_name.setText(holder.companyBuffer.data, 0, holder.companyBuffer.sizeCopied);
		}
		else
		{
			// Company uses INVISIBLE rather than GONE, so the row keeps its height when there is
			// no company.
			holder.company_name.setVisibility(View.INVISIBLE);
		}
		
		cursor.copyStringToBuffer(MemberListFragment.INDEX_IAMGE, holder.profileBuffer);
		
		if(holder.profileBuffer.sizeCopied>0){	
			// Cuts the builder back to the base prefix before appending this row's path. Otherwise
			// paths from earlier rows would pile up.
			imageUrl.delete(baseUrlLength, imageUrl.length());
			imageUrl.append(holder.profileBuffer.data, 0, holder.profileBuffer.sizeCopied);
			holder.person_image.setImageUrl(imageUrl.toString(), EventEdgeApplication.mImageLoader);
		}else{
			// Passing null clears any image left on a recycled view.
			holder.person_image.setImageUrl(null, EventEdgeApplication.mImageLoader);
		}
		// Added members take priority: they get the check icon and the selected background. Other
		// rows get the plain background, plus a check only if they are in the selected list. For
		// example, id 7 in both lists is shown as added.
		if(addedMembers!=null && addedMembers.contains((int)getItemId(position)) ){
			holder.iv_fav.setImageResource(R.drawable.ic_circle_check);
			holder.RelativeLayout1.setBackgroundResource(R.drawable.custom_list_selector_selected);
		}
		else{
			holder.RelativeLayout1.setBackgroundResource(R.drawable.custom_list_selector);
			if(selectedMembers!=null && selectedMembers.contains((int)getItemId(position)) ){
				holder.iv_fav.setImageResource(R.drawable.ic_circle_check);
			}
			else{
				holder.iv_fav.setImageResource(R.drawable.ic_circle_uncheck);
			}
		}
		
		// In user-group mode the check icon is hidden and the plain background overrides the added
		// styling set above.
		if(isFromUserGroup){
			holder.iv_fav.setVisibility(View.GONE);
			holder.RelativeLayout1.setBackgroundResource(R.drawable.custom_list_selector);
		}
		
		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		cursor.moveToPosition(position);
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = inflater.inflate(R.layout.header_speaker, null);
			holder.text = (TextView) convertView.findViewById(R.id.txtLabel);			
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		
		// String.valueOf turns a null group value into the text "null" instead of failing.
		String headerText = String.valueOf(cursor.getString(groupBy));
		
		// This group value is shown as the UnAssignedHeaderTitle string.
		if("ZZZ9-$".equals(headerText)){
			headerText = context.getString(R.string.UnAssignedHeaderTitle);
		}
        
		holder.text.setText(headerText);
		return convertView;
	}
	
	 class HeaderViewHolder {
	        TextView text;
	 }
	/**
	 * Each holder keeps its own reusable buffers, sized 128 or 100 chars, for the row fields.
	 */
	class ViewHolder{
		CustomTextView first_name;
		CustomTextView last_name;
		CustomTextView company_name;
		CustomTextView job_title;
		CustomTextView label;
		CustomTextView salutation;
		CharArrayBuffer jobBuffer=new CharArrayBuffer(128);
		CharArrayBuffer firstNameBuffer=new CharArrayBuffer(128);
		String ln=new String();
		CharArrayBuffer companyBuffer=new CharArrayBuffer(128);
		CharArrayBuffer profileBuffer=new CharArrayBuffer(100);
		CharArrayBuffer salutationBuffer=new CharArrayBuffer(100);
		RoundedImageView person_image;
		ImageView iv_fav;
		View RelativeLayout1;
	}

	@Override
	public long getHeaderId(int position) {
		// Uses the first character of the group value as the header id, so "Apple" and "Avocado"
		// both get 65 and share one header. A null or empty value gives 0.
		long headerId = 0;
		if(cursor != null){
			cursor.moveToPosition(position);			
			String header = cursor.getString(groupBy);
			if(!TextUtils.isEmpty(header)) {
				headerId = header.charAt(0);
			}
		}		
		return headerId;
	}
	
	/**
	 * The previous cursor is not closed here; notifyDataSetChanged makes the list rebind against
	 * the new one.
	 */
	public void changeCursor(Cursor cursor) {
		this.cursor = cursor;
		this.notifyDataSetChanged();
    }

	/**
	 * Stores the list reference, so later changes to the caller's list show on the next bind.
	 */
	public void setSelectedMembers(ArrayList<Integer> selectedMembers) {
		this.selectedMembers = selectedMembers;
	}
	
	 public void setAddedMembers(ArrayList<Integer> addedMembers) {
		this.addedMembers = addedMembers;
	}
	 
	public void isFromUserGroup(boolean isFromUserGroup){
		this.isFromUserGroup = isFromUserGroup;
	}
}
