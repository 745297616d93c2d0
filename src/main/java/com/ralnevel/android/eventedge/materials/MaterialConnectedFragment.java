/*
 * Shows the materials linked to one item as a tappable list and downloads a material's file when
 * its row is tapped. onActivityCreated reads the item id and module from the arguments, adds a
 * vertical container to the layout, then fills it from MaterialsDAO. A tap stores the chosen
 * material in materialVO, checks storage read permission and starts DownloadFileTask; when a
 * permission request is needed, onRequestPermissionsResult starts the download for that stored
 * material after a grant. After a successful download, onDownload marks matching materials as
 * downloaded and rebuilds the list so their icons change.
 */
package com.ralnevel.android.eventedge.materials;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomTextView;

import java.io.File;
import java.util.List;

public class MaterialConnectedFragment extends BaseFragment implements DownloadFileTask.DownloadCallBack {
	private long id;
	private int featureId;
	private LayoutInflater inflater;
	private LinearLayout infoLayout;
	private LinearLayout innerLayout;
	private CustomTextView txtTitle;
	private View view;
	private List<MaterialsVO> materialsList;
	private MaterialsVO materialVO;

	public static final int ATTENDESS = 0;
	public static final int SPEAKER = 1;
	public static final int SCHEDULE = 2;
	public static final int EXHIBITOR = 3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflater is kept because setMaterial inflates rows later, including after each
		// finished download.
		this.inflater = inflater;
		return inflater.inflate(R.layout.connected_media_content, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The order matters: setMaterial needs id and featureId from handleExtras and innerLayout
		// and txtTitle from findAllViews.
		handleExtras();
		findAllViews();
		setValues();
	}

	private void handleExtras() {
		// getArguments() must not be null here; a missing key leaves id or featureId at 0.
		if (getArguments().containsKey("id")) {
			id = getArguments().getLong("id");
		}
		if (getArguments().containsKey("module")) {
			featureId = getArguments().getInt("module");
		}
	}

	private void findAllViews() {
		view = getView();
		if (view != null) {

			infoLayout = (LinearLayout) view.findViewById(R.id.infolayout);
			txtTitle = (CustomTextView) view.findViewById(R.id.txt_title);
			// The rows live in their own child layout so removeAllViews in setMaterial clears only
			// them and leaves the rest of infoLayout alone.
			innerLayout = new LinearLayout(getActivity());
			innerLayout.setOrientation(LinearLayout.VERTICAL);
			infoLayout.addView(innerLayout);
		}
	}

	private void setValues() {
		view = getView();
		if (view != null) {
			setMaterial(id, featureId);
		}
	}

	public void setMaterial(long id, int featureId) {
		materialsList = MaterialsDAO.getMaterialListForModule(id, featureId);

		// A null or empty list leaves the screen unchanged, including any rows already shown.
		if (materialsList != null && materialsList.size() > 0) {
			// setMaterial runs again after every successful download, so old rows are cleared
			// first to avoid duplicates.
			innerLayout.removeAllViews();
			txtTitle.setVisibility(View.VISIBLE);
			// 11 is the materials feature
			txtTitle.setText(CommonsDAO.getModuleNameByFeature(11));
			for (int i = 0; i < materialsList.size(); i++) {
				MaterialsVO vo = materialsList.get(i);
				View view = inflater.inflate(R.layout.info_iconable_item, null);
				TextView title = (TextView) view.findViewById(R.id.txt_title);
				ImageView image = (ImageView) view.findViewById(R.id.icon);
				title.setText(vo.getTitle());
				// A status of 1 picks the green document icon; any other value shows the default
				// material icon.
				if (vo.getDownloadStatus() == 1) {
					image.setImageResource(R.drawable.document_name_green);
				} else {
					image.setImageResource(R.drawable.material_icon);
				}

				// The tag carries the row's material so the click listener knows which one was
				// tapped.
				view.setTag(vo);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Kept in a field so onRequestPermissionsResult can still start this
						// download once permission is granted.
						materialVO = (MaterialsVO) v.getTag();
						// A false result means a request is pending, and the download is deferred
						// to the permission callback.
						if(assertStoragePermission()) {
							new DownloadFileTask(getActivity(), MaterialConnectedFragment.this).exe(materialVO.getMaterial_id());
						}
					}
				});
				innerLayout.addView(view);
			}
		}
	}

	// *****************************************
	// RUNTIME PERMISSIONS
	// *****************************************

	private boolean assertStoragePermission() {
		Activity activity = getActivity();
		// Returns true only if permission is already granted; otherwise it issues a request,
		// directly or after the rationale dialog's OK, and returns false.
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
				new AlertDialog.Builder(activity)
						.setTitle(R.string.permission_required_title)
						.setMessage(R.string.material_storage_permission_required_rationale)
						.setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// The fragment's own requestPermissions routes the result to this
								// fragment's onRequestPermissionsResult under code 15001.
								requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 15001);
							}
						})
						.setCancelable(false)
						.create().show();
			} else {
				// request the permission.
				requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 15001);
			}
			return false;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 15001:
				// An empty grantResults array, as for an interrupted request, is handled as a
				// denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if(materialVO != null) {
						new DownloadFileTask(getActivity(), MaterialConnectedFragment.this).exe(materialVO.getMaterial_id());
					}
				} else {
					if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
						// A rationale is still allowed here, so the denial was a plain one and a
						// short message is enough.
						showMessage(getActivity(), R.string.material_storage_permission_denied_simple_msg);
					} else {
						//User Click "Deny and Don't Ask Again"
						new AlertDialog.Builder(getActivity())
								.setTitle(R.string.material_storage_permission_denied_title)
								.setMessage(getString(R.string.material_storage_permission_denied_message) + getString(R.string.permission_grant_howto_hint, getString(R.string.app_name)))
								.setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
									}
								})
								.setCancelable(false)
								.create().show();
					}
				}
				break;

			default:
				break;

		}
	}

	/**
	 * Every material whose file name equals the downloaded file is marked, then the list is
	 * rebuilt, even when fileName is null.
	 */
	private void updateStatus(String fileName) {
		if (fileName != null) {
			if (materialsList != null) {
				for (int i = 0; i < materialsList.size(); i++) {
					MaterialsVO materialsVO = materialsList.get(i);
					if (fileName.equals(materialsVO.getFile())) {
						MaterialsDAO.changeDownloadStatus("" + materialsVO.getMaterial_id());
					}
				}
			}
		}
		setMaterial(id, featureId);
	}

	@Override
	public void onDownload(boolean isSuccess, File file) {
		// A failed download leaves statuses and rows unchanged.
		if (isSuccess) {
			updateStatus(file.getName());
		}
	}
}
