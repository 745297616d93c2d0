/*
 * Builds the info tab of a profile detail screen by adding admin custom fields, contact entries,
 * an address and social links as views in a content layout. It also forwards scroll offsets to the
 * host when the host listens for them. onActivityCreated takes the ProfileVO from the arguments,
 * loads the event's field settings and calls setValues, which clears the layout and rebuilds it in
 * a fixed order: custom fields first inside otherLayout, then contacts, address and social
 * entries. Each of these later entries goes through addInfoView, which inserts one contact header
 * before the first of them. Field settings marked "H" hide a whole group. Custom fields also need
 * the profile to be the user's own, connected ("C") or public, and reload re-reads the profile and
 * repeats the rebuild.
 */
package com.ralnevel.android.eventedge.profiles;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.schedule.CustomFieldsFragment;
import com.ralnevel.android.eventedge.social.AdminFieldsVO;
import com.ralnevel.android.eventedge.social.FieldSettingVO;
import com.ralnevel.android.eventedge.social.ProfileContactVO;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.social.ProfileVO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.InfoActionbaleView;
import com.ralnevel.android.ui.MultiSelectSpinner;
import com.ralnevel.android.ui.parallax.FragmentScrollListner;
import com.ralnevel.android.ui.parallax.ScrollableHeaderFragment;

import java.util.ArrayList;

public class ProfileDetailInforFragment extends BaseFragment implements
		ViewTreeObserver.OnScrollChangedListener, ScrollableHeaderFragment {

	private LinearLayout layout;
	private LinearLayout otherLayout;
	private ProfileVO profileVO;
	private LayoutInflater inflater;
	private ScrollView scrollView;
	private FragmentScrollListner mFragmentScrollListner;
	private int mTabPosition;
	/**
	 * Set once in onActivityCreated and never cleared.
	 */
	private boolean isMe;
	private SparseArray<FieldSettingVO> fieldSettings;
	/**
	 * These flags are only ever set to true in setValues, so a later rebuild keeps an earlier
	 * true.
	 */
	private boolean showEmail;
	private boolean showPhone;
	private boolean showAddress;
	private boolean connected;
	/**
	 * Reset each time setValues clears the layout, so the contact header is added once per
	 * rebuild.
	 */
	private boolean isContactHeaderAdded = false;
	/**
	 * Full and thumbnail base URLs for image custom fields; they are built in setValues before the
	 * field loop runs.
	 */
	private String imageUrl = null;
	private String imageUrlThumb = null;

	public static ProfileDetailInforFragment newInstance(ProfileVO attendee) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("profile_vo", attendee);
		ProfileDetailInforFragment frag = new ProfileDetailInforFragment();
		frag.setArguments(bundle);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept for addAdminField and addInfoView, which inflate rows after this method returns.
		this.inflater = inflater;
		return inflater.inflate(R.layout.attendee_detail_fragment, container,
				false);
	}

	@Override
	public void onDestroyView() {
		// Removes the listener added in onActivityCreated; scrollView is null if that method never
		// ran.
		if (scrollView != null) {
			scrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
		}
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle bundle = getArguments();
		// The arguments must hold "profile_vo", which newInstance provides.
		profileVO = (ProfileVO) bundle.getSerializable("profile_vo");
		layout = (LinearLayout) getView().findViewById(R.id.contentlayout);
		scrollView = (ScrollView) getView().findViewById(
				com.facebook.R.id.scrollView);
		if (profileVO.getProfileId().equals(EventEdgeApplication.PROFILE_ID)) {
			isMe = true;

		}
		// Scroll changes are only registered and forwarded when the host implements
		// FragmentScrollListner.
		if (getActivity() instanceof FragmentScrollListner) {
			mFragmentScrollListner = (FragmentScrollListner) getActivity();
			scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
			// getInt returns 0 when "extra_tab_position" is absent.
			mTabPosition = bundle.getInt("extra_tab_position");
		}
		fieldSettings = ProfileDAO
				.getFieldSettings(EventEdgeApplication.EVENT_ID);

		setValues();

	}

	private void setValues() {
		// Clearing first lets reload call this again without duplicating views.
		if (layout != null) {
			layout.removeAllViews();
			isContactHeaderAdded = false;
		}
		// The connection hint is hidden for the user's own profile and for status "C" or "P".
		if (EventEdgeApplication.PROFILE_ID != null
				&& EventEdgeApplication.PROFILE_ID.equals(profileVO
						.getProfileId())) {
			hideAttendeeOptions();
		} else if (profileVO.getConnectionStatus() != null) {
			String status = profileVO.getConnectionStatus();
			if (status.equals("C") || status.equals("P")) {
				hideAttendeeOptions();
			}
		}

		// A new container on every rebuild; it joins the layout only if a custom field was added
		// to it.
		otherLayout = new LinearLayout(getActivity());
		otherLayout.setOrientation(LinearLayout.VERTICAL);
		otherLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		int padding = getResources().getDimensionPixelSize(
				R.dimen.default_view_padding);
		otherLayout.setPadding(padding, 0, padding, 0);
		ArrayList<FieldSettingVO> fieldSettingVOArrayList = null;
		AdminFieldsVO adminFieldsVO;
		FieldSettingVO fieldSettingVO;
		ArrayList<AdminFieldsVO> adminData;
		fieldSettingVOArrayList = ProfileDAO.getFieldSettingsOrder(EventEdgeApplication.EVENT_ID);
		
		String status = profileVO.getConnectionStatus();
		// Only "C" counts as connected; "P" hides the hint but does not unlock private fields.
		this.connected = !TextUtils.isEmpty(status) && status.equals("C");
		if (fieldSettingVOArrayList != null) {
				imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.custom_image_url);
				imageUrlThumb = UrlUtil.EE_BASE_URL + getString(R.string.custom_image_url_thumb);
			for (int i = 0; i < fieldSettingVOArrayList.size(); i++) {

				fieldSettingVO = fieldSettingVOArrayList.get(i);

				// Only settings not limited to admins and with ref id 10 are considered, and only
				// the first admin data entry is used.
				if (!fieldSettingVO.isOnlyForAdmin()
						&& fieldSettingVO.getFieldRefId() == 10) {
					adminData = ProfileDAO.getAdminFiledData(
							profileVO.getProfileId(),
							fieldSettingVO.getFieldId());
					if (adminData != null && adminData.size() > 0) {
						adminFieldsVO = adminData.get(0);
						// A field shows on the user's own profile, on a connected profile, or when
						// it is public.
						if (isMe || connected || adminFieldsVO.getIsPublic()) {
							// The setting's type id is copied on so addAdminField can choose how
							// to render the value.
							adminFieldsVO.setFkFieldTypeId(fieldSettingVO
									.getFieldTypeId());
							addAdminField(adminFieldsVO);
						}
					}
				}
			}
		}

		if (otherLayout != null && otherLayout.getChildCount() > 0) {
			layout.addView(otherLayout);
		}
		// Ref ids 15 and 7 enable the email and phone flags; these flags must be set before
		// addContacts runs.
		FieldSettingVO fs = getFiledSettingByType(15);
		if (fs != null && !fs.getShowOnDevice().equals("H"))
			showEmail = true;

		fs = getFiledSettingByType(7);
		if (fs != null && !fs.getShowOnDevice().equals("H"))
			showPhone = true;

		addContacts(profileVO.getContactsList());

		fs = getFiledSettingByType(9);
		if (fs != null && !fs.getShowOnDevice().equals("H"))
			setAddress(profileVO.getContactsList());

		fs = getFiledSettingByType(8);
		if (fs != null && !fs.getShowOnDevice().equals("H"))
			addSocial(profileVO.getContactsList(),
					getString(R.string.info_lable_social));

		// The disconnect view is hidden on every rebuild.
		getView().findViewById(R.id.disconnect)
				.setVisibility(android.view.View.GONE);
		// The hint text depends on feature 28 when the user is logged in and contact_swap is
		// available; in any other case the hint is hidden.
		if (EventPreferenceUtil.getBoolean(
				"logged_in",
				EventEdgeApplication.EVENT_ID)
				&& CommonsDAO.isSocialFeatureAvailale("contact_swap")) {
			View rootView = getView();
			if (CommonsDAO.hasFeature(28)) {
				((TextView) rootView.findViewById(R.id.attendeeConnectionHint))
				.setText(getString(R.string.attendee_connect_guide_with_chat));
			} else {
				((TextView) rootView.findViewById(R.id.attendeeConnectionHint))
				.setText(getString(R.string.attendee_connect_guide));
			}
		} else
			hideAttendeeOptions();
	}

	/**
	 * Returns the first setting whose ref id matches. If nothing matches, vo is left holding the
	 * last entry, which the recheck below rejects, so the method returns null; an empty array also
	 * returns null.
	 */
	private FieldSettingVO getFiledSettingByType(int fieldRefType) {
		FieldSettingVO vo = null;
		for (int i = 0; i < fieldSettings.size(); i++) {
			int key = fieldSettings.keyAt(i);
			vo = fieldSettings.get(key);
			if (vo != null && vo.getFieldRefId() == fieldRefType)
				break;
		}

		if (vo != null && vo.getFieldRefId() == fieldRefType)
			return vo;
		return null;
	}

	private void addAdminField(AdminFieldsVO adminFieldsVO) {
		
		// Empty values are skipped entirely, and the literal string "null" becomes null.
		if (adminFieldsVO != null && !TextUtils.isEmpty(adminFieldsVO.getValue())) {
			Context mContext = getActivity();
			String fieldTypeId = adminFieldsVO.getFkFieldTypeId();
			String label = adminFieldsVO.getLabel();
			String value = adminFieldsVO.getValue();
			if ("null".equals(value))
				value = null;
			// Type "10" adds an image row and then also reaches addCustomField below.
			if (fieldTypeId.equals("10")) {
				CustomFieldsFragment.addImageCustomField(mContext, inflater,
						otherLayout, label, value, imageUrlThumb, imageUrl);
			} else if (fieldTypeId.equals("27")) {
				// Yes or no
				if ("Y".equalsIgnoreCase(value))
					value = getString(R.string.alert_btn_yes);
				else
					value = getString(R.string.alert_btn_no);
			} else if (fieldTypeId.equals("26")) {
				// Multi select
				MultiSelectSpinner.LabelValue arr[] = ProfileDAO
						.getOptionText(adminFieldsVO.getFkfieldId());

				if (arr != null && arr.length > 0) {
					String val = adminFieldsVO.getValue();
					// Each trimmed part is mapped to its option label, and parts with no option
					// are dropped; for example, "2, 5" with options 2→Red and 5→Blue gives "Red,
					// Blue", and no matches gives an empty string.
					String arrayVal[] = val.split(",");
					boolean hasPrevious = false;
					StringBuilder str = new StringBuilder();
					if (arrayVal != null && arrayVal.length > 0) {
						for (int i = 0; i < arrayVal.length; i++) {
							for (MultiSelectSpinner.LabelValue option : arr) {
								if (option.getValue().equals(
										arrayVal[i].trim())) {
									if (hasPrevious)
										str.append(", ");
									hasPrevious = true;
									str.append(option.getLabel());
									break;
								}

							}
						}
						value = str.toString();
					}
				}
			} else if (fieldTypeId.equals("25")) {
				// Single select
				MultiSelectSpinner.LabelValue arr[] = ProfileDAO
						.getOptionText(adminFieldsVO.getFkfieldId());
				// The whole value must equal an option value; without a match the raw value is
				// shown.
				String val = adminFieldsVO.getValue();
				if (arr != null && arr.length > 0) {
					for (MultiSelectSpinner.LabelValue option : arr) {
						if (option.getValue().equals(val)) {
							value = option.getLabel();
							break;
						}
					}
				}
			}

			CustomFieldsFragment.addCustomField(mContext, inflater,
					otherLayout, fieldTypeId, label, value,
					adminFieldsVO.isShowLabel(), adminFieldsVO.isShowValue());
		}

	}

	/**
	 * Add phone and email contacts that are shown on the device
	 */
	private void addContacts(ArrayList<ProfileContactVO> list) {
		// Phone entries are type "3" gated by showPhone, and email entries are type "2" gated by
		// showEmail; empty values are skipped.
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				ProfileContactVO pcvo = list.get(i);
				if (((pcvo.getFk_field_type_id()
						.equals("3") && showPhone) || (pcvo
						.getFk_field_type_id().equals("2") && showEmail))
						&& !TextUtils.isEmpty(pcvo.getValue())) {
					addInfoView(pcvo.getValue(), pcvo.getFk_field_type_id(),
							pcvo.getValue());
				}
			}
		}
	}

	/**
	 * The header row is inserted before the first entry only. The address case passes a geo URI as
	 * the third argument, while the other callers pass the value twice.
	 */
	private void addInfoView(String value, String tagType, String value1) {
		if (!isContactHeaderAdded) {
			View h1 = inflater.inflate(R.layout.info_header_bar, null);
			((CustomTextView) h1.findViewById(R.id.txtLabel))
					.setText(R.string.lbl_contact_info);
			layout.addView(h1);
			isContactHeaderAdded = true;
		}
		layout.addView(InfoActionbaleView.getActionbaleView(getActivity(),
				value, tagType, value1,
				CommonsDAO.getModuleNameByFeature(26)));
	}

	private void addSocial(ArrayList<ProfileContactVO> list, String header) {
		if (list != null) {
			ProfileContactVO pcvo;
			for (int i = 0; i < list.size(); i++) {
				pcvo = list.get(i);
				// Only type ids 15, 16, 17 and 18 are shown here.
				if (pcvo.getFk_field_type_id().equals("15")
						|| pcvo.getFk_field_type_id().equals("17")
						|| pcvo.getFk_field_type_id().equals("16")
						|| pcvo.getFk_field_type_id().equals("18")) {

					String socialValue = pcvo.getValue();
					if (socialValue != null && socialValue.length() > 0) {
						int index = socialValue.indexOf("facebook.com");
						if (index >= 0 && socialValue.startsWith("/")) {
							int endIndex = socialValue.indexOf('/', index);
							socialValue = socialValue.substring(endIndex);
						}
						addInfoView(socialValue, pcvo.getFk_field_type_id(),
								socialValue);
					}

				}
			}
		}
	}

	private void setAddress(ArrayList<ProfileContactVO> list) {
		if (list != null) {
			ProfileContactVO pcvo;
			for (int i = 0; i < list.size(); i++) {
				pcvo = list.get(i);
				if (pcvo.getFk_field_type_id().equals("14")) {
					if (!TextUtils.isEmpty(pcvo.getValue())) {
						// A geo URI with coordinates 0,0 and the encoded address as the search query.
						String url = "geo:0,0?q=" + Uri.encode(pcvo.getValue());
						addInfoView(pcvo.getValue(), "14",
								url);
					}
				}
			}
		}
	}

	@Override
	public void adjustScroll(int scrollHeight, int headerTranslation) {
		// Mirrors the header offset; for example, a translation of -120 scrolls to 120.
		scrollView.setScrollY(-headerTranslation);
	}

	@Override
	public void onScrollChanged() {
		// Reports the current scrollY together with this tab's position.
		if (mFragmentScrollListner != null)
			mFragmentScrollListner.onScroll(null,
					scrollView.getScrollY(), mTabPosition, 0);
	}

	public void hideAttendeeOptions() {
		getView().findViewById(R.id.attendeeConnectionHint).setVisibility(
				View.GONE);
	}

	/**
	 * Re-reads the profile and its connection status, then rebuilds every view from it.
	 */
	public void reload() {
		// setValues only sets the hint's text and never makes it visible, so after reload the hint
		// stays hidden.
		profileVO = ProfileDAO.getProfile(profileVO.getProfileId(), true);
		profileVO.setConnectionStatus(ProfileListsDAO.getConnectionStatus(profileVO.getProfileId()));
		hideAttendeeOptions();
		setValues();
	}

}
