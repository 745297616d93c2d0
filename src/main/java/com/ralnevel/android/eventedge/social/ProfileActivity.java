/*
 * Builds a profile create-or-edit screen whose rows come from per-event field settings, and sends
 * the result to the server. onCreate reads the extras and preferences, then starts GetProfileTask.
 * That task syncs the field settings in the background. On the UI thread it then runs either
 * init() plus showMiniumFields() for a new profile, or updateProfile() for an existing one, and
 * both fill profileFieldInfoLayout with rows. Each row carries view tags (field id, ref id, data
 * id) that isValid(), getProfileData() and the remove listeners read back later. The counters
 * addedEmail, addedPhone, addedAddress and the four social counters are shared by the add methods,
 * the remove listeners and showMiniumFields, so they must stay in step with the rows on screen.
 * Saving runs doSave() and then isValid(), then CreateProfileTask or UpdateProfileTask, which
 * upload an optional picture and post the JSON from getProfileData() through
 * AccountsAPI.manageProfile.
 */
package com.ralnevel.android.eventedge.social;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.util.PatternsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.avast.android.dialogs.fragment.ProgressDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.dd.processbutton.iml.ActionProcessButton;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.events.EventListActivity;
import com.ralnevel.android.eventedge.messageboard.ChoosePhotoFragment;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.FontManager;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomEditText;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.MultiSelectSpinner;
import com.ralnevel.android.ui.RoundedImageView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity hosting the dynamic profile form; as a SyncProfileListener any state change rebuilds
 * the form, and as a photo listener a chosen image is sent to cropping before it becomes the
 * profile picture.
 */
public class ProfileActivity extends BaseActivity implements SyncProfileListener,
        ChoosePhotoFragment.OnPhotoChooseListener {

    /**
     * Extra key under which moveToDashboard returns the current event id in the result intent when
     * the screen was not opened from the dashboard transition.
     */
    public static final String ARG_EVENT_ID = "arg_event_id";

    /**
     * Extra carrying the profile id to edit; onCreate treats an empty or absent value as create
     * mode, which decides between CreateProfileTask and UpdateProfileTask.
     */
    public static final String ARG_A_PROFILE_ID = "arg_profile_id";
    public static final String STATUS_QUEUED = "queued";
    public static final String STATUS_SUCCESS = "success";
    /**
     * Prefixes kept at the start of social rows by SocialTextWatcher; getSocialValueWithoutPrefix
     * strips them again so length checks and emptiness tests look only at what the user typed
     * after the prefix.
     */
    private static final String FACEBOOK_DEFAULT_TEXT = "facebook.com/";
    private static final String TWITTER_DEFAULT_TEXT = "@";
    private static final String LINKED_IN_DEFAULT_TEXT = "linkedin.com/";
    private static final String GOOGLE_PLUS_IN_DEFAULT_TEXT = "plus.google.com/+";
    /**
     * Contact type spinner positions read by getContactTypeCode: position 1 maps to "H", position
     * 0 to "W", and any other position to "O".
     */
    private static final int TYPE_HOME = 1;
    private static final int TYPE_WORK = 0;
    /**
     * Boolean extra that switches to the first-run layout, with a Done button instead of the
     * action bar save, and that sends the user on through moveToDashboard after a successful save.
     */
    public static final String ARG_FROM_LOGIN = "arg_from_login";
    /**
     * View tag keys; they reuse existing resource ids only because View.setTag(int, Object)
     * requires a resource id as key. TAG_FIELD_ID holds the field setting id and TAG_FIELD_DATA_ID
     * the stored data or contact id. TAG_IS_REQ holds the required flag of an admin switch.
     */
    private static final int TAG_FIELD_ID = R.id.editText;
    /**
     * On admin rows this key holds the field ref id (10 marks an admin row); on social edit texts
     * the same key holds the SocialTextWatcher, which SocialTypeChangeListener reads back through
     * R.id.ch_public.
     */
    private static final int TAG_FIELD_REF_ID = R.id.ch_public;
    private static final int TAG_FIELD_DATA_ID = R.id.linearLayoutPrivate;
    private static final int TAG_IS_REQ = R.id.edit_query;
    private boolean isFromLogin = false;
    private ActionProcessButton btnDone;
    private LayoutInflater inflater;
    private View view;
    private String[] socialArraylist;
    private LinearLayout emailLayout;
    private LinearLayout addressLayout;
    private LinearLayout phoneLayout;
    private LinearLayout socialLayout;
    private RoundedImageView imgProfile;
    private TextInputLayout inputFnm;
    private TextInputLayout inputLnm;
    private TextInputLayout inputNickName;
    private TextInputLayout inputCompany;
    private TextInputLayout inputJob;
    private TextInputLayout inputSalut;
    private EditText etFnm;
    private EditText etLnm;
    private EditText etNickName;
    private EditText etCompany;
    private EditText etJob;
    private EditText etSalut;
    /**
     * Set when a stored picture name exists or a cropped image loads; isValid refuses to save a
     * required picture while false, and the save tasks only encode profileImage when true.
     */
    private boolean isPicSet = false;
    /**
     * Cropped bitmap from onActivityResult; in create mode it is held until CreateProfileTask
     * encodes it as base64.
     */
    private Bitmap profileImage;
    private String profileId;
    private String deviceKey;
    /**
     * Row counts per contact group, incremented by the add methods before the row appears,
     * decremented by the remove listeners and reset to zero in init; showMiniumFields compares
     * them with each setting's minimum.
     */
    private int addedEmail;
    private int addedAddress;
    private int addedPhone;
    private int addedSocialFB;
    private int addedSocialLI;
    private int addedSocialTwiter;
    private int addedSocialGoogle;
    private String accessToken;
    /**
     * True when a profile id was passed in; selects UpdateProfileTask on save and makes
     * onActivityResult upload a new picture at once instead of waiting for save.
     */
    private boolean isInEdit = false;
    /**
     * When true, the public switch and its label are hidden on contact rows and the private block
     * is hidden on admin rows.
     */
    private boolean preConnected;
    /**
     * Caption next to every public switch; its text depends on whether the contact swap social
     * feature is enabled for the event.
     */
    private String lblPrivate;
    /**
     * Contact ids of rows the user removed, filled by the remove listeners and sent under
     * "deleted" next to the contact data in getProfileData.
     */
    private JSONArray deletedContactsArray = new JSONArray();
    /**
     * Created lazily by setErrorForOptionField only to supply a fresh default edit text background
     * when a red error tint must be undone.
     */
    private AppCompatEditText dummy;
    /**
     * Set by addEmailItem when the locked primary email row is added, and cleared in init;
     * showMiniumFields and updateProfile use it to avoid adding that row twice.
     */
    private boolean isPrimaryEmailAdded;
    /**
     * Login email read in onCreate; updateProfile looks for a stored email contact with exactly
     * this value to show as the locked primary row.
     */
    private String primaryEmail;
    private SwitchCompat chSearchable;
    /**
     * Field settings keyed by field id, loaded from ProfileDAO by GetProfileTask and reloaded by
     * init and isValid; getFiledSettingByType scans it by ref id, so it must be loaded before any
     * row is built.
     */
    private SparseArray<FieldSettingVO> fieldSettings;
    /**
     * Container for all form rows; child 0 is the picture block and stays across rebuilds, so row
     * scans start at index 1.
     */
    LinearLayout profileFieldInfoLayout;
    /**
     * First view flagged during one isValid pass; it gets focus at the end of the pass and is then
     * cleared.
     */
    View firstTobeFocused = null;
    CustomTextView btnAddMoreAddreess;
    /**
     * Event setting used as the initial state of the public switch on every new row and on admin
     * rows with no stored data.
     */
    private boolean defaultPublic;
    CustomTextView btnAddMoreSocial;

    /**
     * Finds the headless photo fragment added in onCreate by its tag; it can be null if that
     * transaction has not been applied yet.
     */
    private ChoosePhotoFragment getChoosePhotoFragment() {
        return (ChoosePhotoFragment) getSupportFragmentManager()
                .findFragmentByTag("ChoosePhotoFragment");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(this);
        // The form layout is inflated straight into the base activity's middle content area, so
        // view is both the inflated root and the lookup scope for the rest of onCreate.
        view = inflater.inflate(R.layout.profile_add_edit_main, getMiddleContent());
        imgProfile = (RoundedImageView) view.findViewById(R.id.imgProfile);
        imgProfile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                choosePicture();
            }
        });

        // The photo chooser fragment is given the upload and thumbnail sizes and registered under
        // a tag so choosePicture can find it later; replace keeps only one instance in the
        // container.
        ChoosePhotoFragment choosePhotoFragment = ChoosePhotoFragment
                .getInstance(Constants.UploadImage.mDstWidth,
                        Constants.UploadImage.mDstHeight,
                        Constants.UploadImage.mThumbImageDimension,
                        Constants.UploadImage.mThumbImageDimension
                );
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.choosePhotoFragment, choosePhotoFragment,
                "ChoosePhotoFragment").commit();
        // The starting intent must carry extras; getExtras returns null otherwise and the next
        // line would throw.
        Bundle bundle = getIntent().getExtras();
        profileId = bundle.getString(ARG_A_PROFILE_ID);
        // Device key and the two event settings are read once here and reused by every row builder
        // and by the request built in getProfileData.
        deviceKey = EventPreferenceUtil.getPreference("device_key",
                EventEdgeApplication.EVENT_ID);
        defaultPublic = EventSettings.getBoolean("default_is_public",
                EventEdgeApplication.EVENT_ID);
        preConnected = EventSettings.getBoolean("acnt_preconnected",
                EventEdgeApplication.EVENT_ID);
        if (CommonsDAO.isSocialFeatureAvailale("contact_swap")) {
            lblPrivate = getString(R.string.lbl_show_before_connecting);

        } else {
            lblPrivate = getString(R.string.lbl_show_publicly);
        }
        primaryEmail = null;
        // With the Pre login type the login email and access token are stored under the "-1" scope
        // instead of the event id, so both reads switch scope together.
        if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre) {
            primaryEmail = EventPreferenceUtil.getPreference("user_email",
                    "-1");

        } else {
            primaryEmail = EventPreferenceUtil.getPreference("user_email",
                    EventEdgeApplication.EVENT_ID);
        }

        // Edit mode is decided only by the presence of a profile id.
        isInEdit = !TextUtils.isEmpty(profileId);
        isFromLogin = bundle.getBoolean(ARG_FROM_LOGIN);
        if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre) {
            accessToken = EventPreferenceUtil.getPreference("access_token",
                    "-1");
        } else {
            accessToken = EventPreferenceUtil.getPreference("access_token",
                    EventEdgeApplication.EVENT_ID);
        }

        btnDone = (ActionProcessButton) view.findViewById(R.id.btnDone);
        btnDone.setTypeface(CommonUtil.getTypeface(this, R.string.font_regular));
        // First-run branch: the Done button is shown but disabled until GetProfileTask's
        // onPostExecute enables it, so the user cannot save before the field settings are loaded.
        if (isFromLogin) {
            setModuleName(getString(R.string.create_profile_lbl));

            view.findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
            view.findViewById(R.id.progressBar).setVisibility(View.GONE);
            view.findViewById(R.id.layoutDone).setVisibility(View.VISIBLE);
            btnDone.setVisibility(View.VISIBLE);
            btnDone.setEnabled(false);
            btnDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doSave();
                }
            });
            txtModuletitle.setTextColor(Color.WHITE);
            setTopBarColor(EventListActivity.appColor);
            setNoSponsors(true);

        } else {
            btnDone.setVisibility(View.GONE);
            view.findViewById(R.id.layoutDone).setVisibility(View.GONE);
            // Normal branch uses the action bar cancel and save buttons, which route to
            // onLeftActionButton1Click and onRightActionButton1Click.
            setModuleName(R.string.module_profile_title);
            setLeftActionBtn1Resource(R.attr.cancel, false, true);
            setRightActionBtn1Resource(R.attr.save, false, true);
        }
        // Whatever the branch above set, the form stays hidden behind the progress bar until init
        // makes the scroll view visible after the settings load.
        view.findViewById(R.id.scrollView).setVisibility(View.GONE);
        view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        // Both modes load the settings the same way; edit mode also disables the save action, and
        // updateProfile enables it again once the stored profile is on screen.
        if (isInEdit) {
            setRightActionBtn1Enabled(false);
            new GetProfileTask().execute();
        } else {
            new GetProfileTask().execute();
        }
    }

    /**
     * Delegates to the photo fragment; if it cannot be found the tap does nothing.
     */
    private void choosePicture() {
        ChoosePhotoFragment choosePhotoFragment = getChoosePhotoFragment();
        if (choosePhotoFragment != null)
            choosePhotoFragment.chooseNewPhoto(ProfileActivity.this);

    }

    /**
     * Validation runs first and marks errors on the form; creating a profile also needs a network
     * connection and does nothing when offline, while editing goes straight to UpdateProfileTask.
     */
    protected void doSave() {
        hideKeyBoard(etFnm.getWindowToken());
        if (isValid()) {
            if (!isInEdit) {
                if (NetworkUtil.isOnline(this)) {
                    new CreateProfileTask().execute();
                }
            } else {
                new UpdateProfileTask().execute();
            }
        }
    }

    /**
     * Admin rows are always shown once built, so only the read-only case "R" needs handling: the
     * input is disabled and loses key input.
     */
    private void checkVisibilityAdminField(View editView, FieldSettingVO fieldSettingVO) {
        if (fieldSettingVO.getShowOnDevice().equalsIgnoreCase("R")) {
            editView.setEnabled(false);
            editView.setOnKeyListener(null);
        }
    }

    /**
     * Maps a show-on-device code to the view state: "E" visible and editable, "R" visible but
     * disabled, anything else hidden; a null view is ignored.
     */
    private void checkVisibility(View view, FieldSettingVO fieldSettingVO) {
        if (view != null) {
            if (fieldSettingVO.getShowOnDevice().equalsIgnoreCase("E")) {
                view.setVisibility(View.VISIBLE);
            } else if (fieldSettingVO.getShowOnDevice().equalsIgnoreCase("R")) {
                view.setVisibility(View.VISIBLE);
                view.setOnKeyListener(null);
                view.setEnabled(false);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false when no setting has the given ref id, so a group without a setting gets no
     * add-more option.
     */
    private boolean checkIsAllowAddMore(int fieldId) {
        FieldSettingVO fieldSettingVO = getFiledSettingByType(fieldId);
        return (fieldSettingVO != null && fieldSettingVO.isAllowAddMore());
    }

    /**
     * Returns true (missing) only for a required field whose setting is editable "E". With an
     * input layout the value is checked and the error text set or cleared; for example a required
     * first name with value "" sets the error and returns true. With a null layout it returns true
     * outright, which isValid uses for the picture setting 16.
     */
    private boolean checkRequired(int fieldTypeId, TextInputLayout edit, String val) {
        FieldSettingVO fieldSettingVO = getFiledSettingByType(fieldTypeId);
        boolean isEmpty = false;
        if (fieldSettingVO != null && fieldSettingVO.isRequired() &&
                fieldSettingVO.getShowOnDevice().equalsIgnoreCase("E")) {
            if (edit != null) {
                if (TextUtils.isEmpty(val)) {
                    edit.setError(getString(R.string.err_field_empty, fieldSettingVO.getFieldLabel()));
                    isEmpty = true;
                } else {
                    edit.setError(null);
                }
            } else {
                isEmpty = true;
            }
        }
        return isEmpty;
    }

    /**
     * Each basic field inflates the same single-field layout and keeps its EditText and
     * TextInputLayout in fields, so isValid, getProfileData and updateProfile can reach them; a
     * rebuild replaces the references.
     */
    public void addSalutationItem(FieldSettingVO settings) {

        View view = inflater.inflate(R.layout.profile_single_edit_field, null);
        etSalut = (EditText) view.findViewById(R.id.editTexName);
        inputSalut = (TextInputLayout) view.findViewById(R.id.inputTexName);
        setHintTypeface(inputSalut);
        setHint(inputSalut, settings);
        checkVisibility(etSalut, settings);
        profileFieldInfoLayout.addView(view);
    }

    /**
     * Uses the shared font manager so floating hints match the app's regular font.
     */
    private void setHintTypeface(TextInputLayout textInputLayout) {

        textInputLayout.setTypeface(FontManager.getInstance().getFont(getString(R.string.font_regular)));
    }

    /**
     * Same pattern as the salutation row; etFnm is also the window token source used to hide the
     * keyboard in doSave.
     */
    public void addFirstNameItem(FieldSettingVO settings) {
        View firstNameView = inflater.inflate(R.layout.profile_single_edit_field, null);
        etFnm = (EditText) firstNameView.findViewById(R.id.editTexName);
        inputFnm = (TextInputLayout) firstNameView.findViewById(R.id.inputTexName);
        setHintTypeface(inputFnm);
        setHint(inputFnm, settings);
        checkVisibility(etFnm, settings);
        profileFieldInfoLayout.addView(firstNameView);
    }

    /**
     * Hint is the field label plus the required marker string when the setting is required, e.g. a
     * required "Company" becomes its label followed by the marker.
     */
    private void setHint(TextInputLayout input, FieldSettingVO settings) {
        input.setHint(settings.getFieldLabel() + (settings.isRequired() ? getString(R.string.profile_field_required_label) : ""));
    }


    /**
     * Same pattern for last name; etLnm and inputLnm are read back by isValid case 3.
     */
    public void addLastNameItem(FieldSettingVO settings) {
        View lastNameView = inflater.inflate(R.layout.profile_single_edit_field, null);
        etLnm = (EditText) lastNameView.findViewById(R.id.editTexName);
        inputLnm = (TextInputLayout) lastNameView.findViewById(R.id.inputTexName);
        setHintTypeface(inputLnm);
        setHint(inputLnm, settings);
        checkVisibility(etLnm, settings);
        profileFieldInfoLayout.addView(lastNameView);
    }

    /**
     * Same pattern for the nick name row checked in isValid case 4.
     */
    public void addNickNameItem(FieldSettingVO settings) {
        View nickNameView = inflater.inflate(R.layout.profile_single_edit_field, null);
        etNickName = (EditText) nickNameView.findViewById(R.id.editTexName);
        inputNickName = (TextInputLayout) nickNameView.findViewById(R.id.inputTexName);
        setHintTypeface(inputNickName);
        setHint(inputNickName, settings);
        checkVisibility(etNickName, settings);
        profileFieldInfoLayout.addView(nickNameView);
    }

    /**
     * Same pattern for company, sent as "company" by getProfileData.
     */
    public void addCompanyNameItem(FieldSettingVO settings) {
        View companyView = inflater.inflate(R.layout.profile_single_edit_field, null);
        etCompany = (EditText) companyView.findViewById(R.id.editTexName);
        inputCompany = (TextInputLayout) companyView.findViewById(R.id.inputTexName);
        setHintTypeface(inputCompany);
        setHint(inputCompany, settings);
        checkVisibility(etCompany, settings);
        profileFieldInfoLayout.addView(companyView);
    }

    /**
     * Same pattern for job title, sent as "title" by getProfileData and filled from the profile
     * designation in updateProfile.
     */
    public void addJobTitleNameItem(FieldSettingVO settings) {
        View jobView = inflater.inflate(R.layout.profile_single_edit_field, null);
        etJob = (EditText) jobView.findViewById(R.id.editTexName);
        inputJob = (TextInputLayout) jobView.findViewById(R.id.inputTexName);
        setHintTypeface(inputJob);
        setHint(inputJob, settings);
        checkVisibility(etJob, settings);
        profileFieldInfoLayout.addView(jobView);
    }

    /**
     * Builds a multi-select admin row: label with required marker, option list from ProfileDAO,
     * stored selection and public flag. The row's tags let isValid and getAdminFieldsData find it
     * again among all rows.
     */
    private void addAdminMultiSelectItem(FieldSettingVO settingVO) {

        View multiSelectView = inflater.inflate(R.layout.profile_admin_multi_dropdown_item, null);
        LinearLayout linearLayoutPrivate =
                (LinearLayout) multiSelectView.findViewById(R.id.linearLayoutPrivate);
        TextView lblPrivate = (TextView) linearLayoutPrivate.findViewById(R.id.lbl_private);
        lblPrivate.setText(this.lblPrivate);
        // The privacy block is shown only when accounts are not pre-connected and the field is not
        // admin-only.
        if (!preConnected && !settingVO.isOnlyForAdmin())
            linearLayoutPrivate.setVisibility(View.VISIBLE);
        else
            linearLayoutPrivate.setVisibility(View.GONE);

        TextView label = (TextView) multiSelectView.findViewById(R.id.txtSpinnerHint);
        String labelStr = settingVO.getFieldLabel() +
                (settingVO.isRequired() ? getString(R.string.profile_field_required_label) : "");

        label.setText(labelStr);
        MultiSelectSpinner spinner = (MultiSelectSpinner) multiSelectView.findViewById(R.id.btn_multi_choice);
        SwitchCompat ch = (SwitchCompat) multiSelectView.findViewById(R.id.ch_public);
        spinner.setFieldTitle(settingVO.getFieldLabel());
        // Option labels go to the spinner for display, while the full label/value list is kept so
        // getSelectedIds can return option values.
        MultiSelectSpinner.LabelValue[] list = ProfileDAO.getOptionText(settingVO.getFieldId());
        if (list != null && list.length > 0) {

            String[] values = new String[list.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = list[i].getLabel();
            }
            spinner.setItems(values);
            spinner.setList(list);
        }

        // Only the first stored entry for this profile and field is used; its data id is tagged on
        // the row so the save sends it as "id" and the server updates that entry.
        ArrayList<AdminFieldsVO> adminData = ProfileDAO.getAdminFiledData(profileId, settingVO.getFieldId());
        if (adminData != null && adminData.size() > 0) {
            AdminFieldsVO adminFieldsVO = adminData.get(0);
            // Stored selections are a comma-separated list of option values, e.g. "3,7" selects
            // the options with values "3" and "7"; an empty value or the literal text "null" shows
            // the default placeholder instead.
            if (!TextUtils.isEmpty(adminFieldsVO.getValue()) && !adminFieldsVO.getValue().equals("null")) {
                String[] vals = adminFieldsVO.getValue().split(",");
                if (vals.length > 0) {
                    spinner.setSelection(vals);
                }
            } else {
                spinner.setDefaultString(getString(R.string.profile_field_default_value));
            }
            ch.setChecked(adminFieldsVO.getIsPublic());
            multiSelectView.setTag(TAG_FIELD_DATA_ID, adminFieldsVO.getData_id());
        } else {
            ch.setChecked(defaultPublic);
            spinner.setDefaultString(getString(R.string.profile_field_default_value));
        }
        // TAG_FIELD_REF_ID holds the setting's ref id, which is 10 for every admin row built from
        // init's case 10, and that is the marker isValid and getAdminFieldsData look for.
        multiSelectView.setTag(TAG_FIELD_ID, settingVO.getFieldId());
        multiSelectView.setTag(TAG_FIELD_REF_ID, settingVO.getFieldRefId());
        profileFieldInfoLayout.addView(multiSelectView);
        // Read-only only disables the spinner; the public switch stays usable.
        checkVisibilityAdminField(spinner, settingVO);
    }

    /**
     * Builds a single-choice admin row; getOptionText is given the default label, and isValid
     * treats adapter position 0 as nothing chosen. getAdminFieldsData likewise sends no value for
     * position 0.
     */
    private void addAdminSingleSelectItem(FieldSettingVO settingVO) {
        View singleSelectView = inflater.inflate(R.layout.profile_admin_spinner_field, null);
        LinearLayout linearLayoutPrivate =
                (LinearLayout) singleSelectView.findViewById(R.id.linearLayoutPrivate);
        TextView lblPrivate = (TextView) linearLayoutPrivate.findViewById(R.id.lbl_private);
        lblPrivate.setText(this.lblPrivate);
        if (!preConnected && !settingVO.isOnlyForAdmin())
            linearLayoutPrivate.setVisibility(View.VISIBLE);
        else
            linearLayoutPrivate.setVisibility(View.GONE);
        Spinner spinner = (Spinner) singleSelectView.findViewById(R.id.btn_choice);
        SwitchCompat ch = (SwitchCompat) singleSelectView.findViewById(R.id.ch_public);
        MySpinnerAdapter mySpinnerAdapter = new MySpinnerAdapter(this,
                R.layout.profile_admin_spinner_item,
                R.id.txtSponsorText,
                ProfileDAO.getOptionText(settingVO.getFieldId(), getString(R.string.profile_field_default_value)));
        spinner.setAdapter(mySpinnerAdapter);
        // The field name with required marker is drawn by MySpinnerAdapter above the selected
        // option in the closed spinner.
        if (!TextUtils.isEmpty(settingVO.getFieldLabel())) {
            mySpinnerAdapter.setFieldName(settingVO.getFieldLabel() + (settingVO.isRequired() ?
                    getString(R.string.profile_field_required_label) : ""));
        }

        ArrayList<AdminFieldsVO> adminData = ProfileDAO.getAdminFiledData(profileId, settingVO.getFieldId());
        if (adminData != null && adminData.size() > 0) {
            AdminFieldsVO adminFieldsVO = adminData.get(0);
            // Stored value is an option value, not a position, so it is matched through
            // setValueById.
            if (!TextUtils.isEmpty(adminFieldsVO.getValue())) {
                setValueById(spinner, mySpinnerAdapter, adminFieldsVO.getValue());
            }
            ch.setChecked(adminFieldsVO.getIsPublic());
            singleSelectView.setTag(TAG_FIELD_DATA_ID, adminFieldsVO.getData_id());
        } else {
            ch.setChecked(defaultPublic);
        }
        singleSelectView.setTag(TAG_FIELD_ID, settingVO.getFieldId());
        singleSelectView.setTag(TAG_FIELD_REF_ID, settingVO.getFieldRefId());
        profileFieldInfoLayout.addView(singleSelectView);
        checkVisibilityAdminField(spinner, settingVO);
    }

    /**
     * Linear search for the adapter item whose value equals the stored id; with no match the
     * spinner keeps its default position.
     */
    private void setValueById(Spinner spinner, MySpinnerAdapter mySpinnerAdapter, String optionId) {
        for (int i = 0; i < mySpinnerAdapter.getCount(); i++) {
            if (mySpinnerAdapter.getItem(i).getValue().equals(optionId)) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    /**
     * Builds an on/off admin row; the switch value is stored as "Y" or "N", so a stored "Y" checks
     * it and missing data leaves it unchecked.
     */
    private void addAdminSwitchItem(FieldSettingVO settingVO) {
        View itemView = inflater.inflate(R.layout.profile_admin_switch_field, null);
        LinearLayout linearLayoutPrivate =
                (LinearLayout) itemView.findViewById(R.id.linearLayoutPrivate);
        SwitchCompat switchCheck = (SwitchCompat) itemView.findViewById(R.id.ch_switch);
        TextView lbl_switch = (TextView) itemView.findViewById(R.id.lbl_switch);
        // The required flag is kept on the switch under TAG_IS_REQ.
        switchCheck.setTag(TAG_IS_REQ, settingVO.isRequired());
        SwitchCompat ch = (SwitchCompat) itemView.findViewById(R.id.ch_public);
        TextView lblPrivate = (TextView) linearLayoutPrivate.findViewById(R.id.lbl_private);
        lblPrivate.setText(this.lblPrivate);
        if (!preConnected && !settingVO.isOnlyForAdmin())
            linearLayoutPrivate.setVisibility(View.VISIBLE);
        else
            linearLayoutPrivate.setVisibility(View.GONE);
        String label = settingVO.getFieldLabel() +
                (settingVO.isRequired() ? getString(R.string.profile_field_required_label) : "");
        lbl_switch.setText(label);
        ArrayList<AdminFieldsVO> adminData = ProfileDAO.getAdminFiledData(profileId, settingVO.getFieldId());
        if (adminData != null && adminData.size() > 0) {
            AdminFieldsVO adminFieldsVO = adminData.get(0);
            if (!TextUtils.isEmpty(adminFieldsVO.getValue())) {
                switchCheck.setChecked(isTrue(adminFieldsVO.getValue()));
            }
            if (adminFieldsVO.getIsPublic()) {
                ch.setChecked(true);
            } else {
                ch.setChecked(false);
            }
            itemView.setTag(TAG_FIELD_DATA_ID, adminFieldsVO.getData_id());
        } else {
            switchCheck.setChecked(false);
            ch.setChecked(defaultPublic);
        }
        itemView.setTag(TAG_FIELD_ID, settingVO.getFieldId());
        itemView.setTag(TAG_FIELD_REF_ID, settingVO.getFieldRefId());

        profileFieldInfoLayout.addView(itemView);
        checkVisibilityAdminField(switchCheck, settingVO);
    }

    /**
     * Builds a free-text admin row whose input type depends on the field type id;
     * isSupportedAdminField lists the same eight type ids, so only these reach this method.
     */
    private void addAdminSimpleEditItem(FieldSettingVO settingVO) {
        View itemView = inflater.inflate(R.layout.profile_admin_editfield, null);
        LinearLayout linearLayoutPrivate =
                (LinearLayout) itemView.findViewById(R.id.linearLayoutPrivate);
        EditText editVal = (EditText) itemView.findViewById(R.id.editValue);
        TextInputLayout inputValue = (TextInputLayout) itemView.findViewById(R.id.inputValue);
        SwitchCompat ch = (SwitchCompat) itemView.findViewById(R.id.ch_public);
        TextView lblPrivate = (TextView) linearLayoutPrivate.findViewById(R.id.lbl_private);
        lblPrivate.setText(this.lblPrivate);
        if (!preConnected && !settingVO.isOnlyForAdmin())
            linearLayoutPrivate.setVisibility(View.VISIBLE);
        else
            linearLayoutPrivate.setVisibility(View.GONE);
        setHintTypeface(inputValue);
        inputValue.setHint(settingVO.getFieldLabel() +
                (settingVO.isRequired() ? getString(R.string.profile_field_required_label) : ""));
        switch (settingVO.getFieldTypeId()) {
            case "1":
                editVal.setInputType(InputType.TYPE_CLASS_TEXT);
                editVal.setMaxLines(1);
                break;
            // Type "19" is the only multi-line case: the enter key inserts new lines and up to
            // 1000 lines are allowed.
            case "19":
                editVal.setInputType(InputType.TYPE_CLASS_TEXT);
                editVal.setSingleLine(false);
                editVal.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                editVal.setMaxLines(1000);
                break;
            case "9":
                editVal.setInputType(InputType.TYPE_CLASS_TEXT);
                editVal.setMaxLines(1);
                break;
            case "14":
                editVal.setInputType(InputType.TYPE_CLASS_TEXT);
                editVal.setMaxLines(1);
                break;
            case "4":
                editVal.setInputType(InputType.TYPE_CLASS_TEXT);
                editVal.setMaxLines(1);
                break;
            case "20":
                editVal.setInputType(InputType.TYPE_CLASS_TEXT);
                editVal.setMaxLines(1);
                break;
            // Type "3" gets the phone keyboard and keeps the default line settings.
            case "3":
                editVal.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case "2":
                editVal.setInputType(InputType.TYPE_CLASS_TEXT);
                editVal.setMaxLines(1);
                break;
            default:
                editVal.setInputType(InputType.TYPE_CLASS_TEXT);
                editVal.setMaxLines(1);
                break;
        }
        // As with the other admin rows, the first stored entry supplies the text, the public flag
        // and the data id used for updates.
        ArrayList<AdminFieldsVO> adminData = ProfileDAO.getAdminFiledData(profileId, settingVO.getFieldId());
        if (adminData != null && adminData.size() > 0) {
            AdminFieldsVO adminFieldsVO = adminData.get(0);
            if (!TextUtils.isEmpty(adminFieldsVO.getValue())) {
                editVal.setText(adminFieldsVO.getValue());
            }
            if (adminFieldsVO.getIsPublic()) {
                ch.setChecked(true);
            } else {
                ch.setChecked(false);
            }
            itemView.setTag(TAG_FIELD_DATA_ID, adminFieldsVO.getData_id());
        } else {
            ch.setChecked(defaultPublic);
        }
        itemView.setTag(TAG_FIELD_ID, settingVO.getFieldId());
        itemView.setTag(TAG_FIELD_REF_ID, settingVO.getFieldRefId());

        profileFieldInfoLayout.addView(itemView);
        checkVisibilityAdminField(editVal, settingVO);
    }

    /**
     * Rebuilds the whole form from the ordered field settings: shows the form, drops every row
     * after the picture block, resets the row counters and creates one row or container per
     * setting by its ref id. Contact groups (7, 8, 9, 15) only get their containers here; their
     * rows come later from updateProfile and showMiniumFields.
     */
    private void init() {
        view.findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
        view.findViewById(R.id.progressBar).setVisibility(View.GONE);
        profileFieldInfoLayout = (LinearLayout) view.findViewById(R.id.basicInfo);
        // A rebuild starts again from the picture block (child 0), with no rows counted.
        profileFieldInfoLayout.removeViews(1, profileFieldInfoLayout.getChildCount() - 1);
        addedEmail = addedAddress = addedPhone = 0;
        addedSocialFB = addedSocialLI = addedSocialTwiter = addedSocialGoogle = 0;
        isPrimaryEmailAdded = false;
        ArrayList<FieldSettingVO> fieldSettingVOArrayList =
                ProfileDAO.getFieldSettingsOrder(EventEdgeApplication.EVENT_ID);
        // Settings are reloaded on every rebuild so the rows match what GetProfileTask just
        // synced.
        fieldSettings = ProfileDAO.getFieldSettings(EventEdgeApplication.EVENT_ID);
        if (fieldSettingVOArrayList != null) {
            for (int i = 0; i < fieldSettingVOArrayList.size(); i++) {
                int fieldRefId = fieldSettingVOArrayList.get(i).getFieldRefId();
                // The ordered list gives only ids; the full setting comes from the map, and for
                // the basic and admin cases it must exist or the show-on-device check throws.
                FieldSettingVO settings = fieldSettings.get(fieldSettingVOArrayList.get(i).getFieldId());

                switch (fieldRefId) {
                    // Hidden "H" basic fields get no row, so their EditText fields stay null (or
                    // keep a reference from an earlier build) and the null checks in isValid and
                    // getProfileData skip a field that was never built.
                    case 1:
                        if (!settings.getShowOnDevice().equals("H"))
                            addSalutationItem(settings);
                        break;
                    case 2:
                        if (!settings.getShowOnDevice().equals("H"))
                            addFirstNameItem(settings);
                        break;
                    case 3:
                        if (!settings.getShowOnDevice().equals("H"))
                            addLastNameItem(settings);
                        break;
                    case 4:
                        if (!settings.getShowOnDevice().equals("H"))
                            addNickNameItem(settings);
                        break;
                    case 5:
                        if (!settings.getShowOnDevice().equals("H"))
                            addCompanyNameItem(settings);
                        break;
                    case 6:
                        if (!settings.getShowOnDevice().equals("H"))
                            addJobTitleNameItem(settings);
                        break;
                    case 7:
                        addPhoneLayout();
                        break;
                    case 8:
                        addSocialLayout();
                        break;
                    case 9:
                        addAddressLayout();
                        break;
                    // Admin fields are dispatched by type id: "26" multi-select, "25" single
                    // choice, "27" switch, the eight text types to the edit row; any other type id
                    // gets no row.
                    case 10:
                        if (!settings.getShowOnDevice().equals("H")) {
                            if (settings.getFieldTypeId().equals("26")) {
                                addAdminMultiSelectItem(settings);
                            } else if (settings.getFieldTypeId().equals("25")) {
                                addAdminSingleSelectItem(settings);
                            } else if (settings.getFieldTypeId().equals("27")) {
                                addAdminSwitchItem(settings);
                            } else if (isSupportedAdminField(settings.getFieldTypeId())) {
                                addAdminSimpleEditItem(settings);
                            }
                        }
                        break;
                    case 15:
                        addEmailLayout();
                        break;
                    default:
                        break;
                }
            }

            // Picture setting (ref 16): "H" hides the whole picture block, "R" keeps the picture
            // but disables tapping and hides the hint, any other value enables it with the hint;
            // with no setting at all the block is hidden.
            FieldSettingVO settings = getFiledSettingByType(16);
            // setting default image
            imgProfile.setDefaultImageResId(R.drawable.default_people);
            // A null URL makes the image view show the default drawable set on the line above
            // until updateProfile or a crop supplies a real picture.
            imgProfile.setImageUrl(null, EventEdgeApplication.mImageLoader);
            if (settings != null) {
                switch (settings.getShowOnDevice()) {
                    case "H":
                        imgProfile.setEnabled(true);
                        findViewById(R.id.layoutProfilePicture).setVisibility(View.GONE);
                        break;
                    case "R":
                        imgProfile.setEnabled(false);
                        findViewById(R.id.lblProfilePicHint).setVisibility(View.GONE);
                        break;
                    default:

                        imgProfile.setEnabled(true);
                        findViewById(R.id.lblProfilePicHint).setVisibility(View.VISIBLE);
                        break;
                }
            } else {
                imgProfile.setEnabled(true);
                findViewById(R.id.layoutProfilePicture).setVisibility(View.GONE);
            }
        }

        chSearchable = (SwitchCompat) view.findViewById(R.id.chIsSearchable);
        // The searchable switch is shown only when the event has the feature.
        if (EventDAO.isFeatureAvialable("searchable_for_profile")) {
            chSearchable.setVisibility(View.VISIBLE);
        } else {
            chSearchable.setVisibility(View.GONE);
            //if feature is not available for event making default value as checked
            chSearchable.setChecked(true);
        }
    }


    /**
     * Keeps only the first flagged view of a validation pass; since isValid walks the settings in
     * display order, focus ends on the topmost error.
     */
    private void setTobeFocused(View editText) {
        if (firstTobeFocused == null)
            firstTobeFocused = editText;
    }

    /**
     * Walks the same ordered settings as init and validates each group in place, writing or
     * clearing error marks as it goes. All groups are checked in one pass, apart from social rows,
     * so several errors can show at once. The first flagged view gets focus, and the required
     * picture is checked last, only when everything else passed. Returns false if any check fails.
     */
    private boolean isValid() {
        boolean result = true;
        String fnm;
        String lnm;
        String nnm;
        String company;
        String job;
        ArrayList<FieldSettingVO> fieldSettingVOArrayList =
                ProfileDAO.getFieldSettingsOrder(EventEdgeApplication.EVENT_ID);
        // Settings are reloaded here as well, so the checks use the same map that
        // getFiledSettingByType scans.
        fieldSettings = ProfileDAO.getFieldSettings(EventEdgeApplication.EVENT_ID);
        if (fieldSettingVOArrayList != null) {
            for (int k = 0; k < fieldSettingVOArrayList.size(); k++) {
                int fieldRefId = fieldSettingVOArrayList.get(k).getFieldRefId();

                switch (fieldRefId) {
                    case 1:
                        //salutation
                        if (etSalut != null) {
                            String snm = etSalut.getText().toString().trim();
                            if (checkRequired(1, inputSalut, snm)) {
                                result = false;
                                setTobeFocused(etSalut);
                            }
                        }
                        break;
                    case 2:
                        //First name
                        if (etFnm != null) {
                            fnm = etFnm.getText().toString().trim();
                            if (checkRequired(2, inputFnm, fnm)) {
                                if (TextUtils.isEmpty(fnm)) {
                                    result = false;
                                    setTobeFocused(etFnm);
                                }

                            }
                        }
                        break;
                    case 3:
                        //last name
                        if (etLnm != null) {
                            lnm = etLnm.getText().toString().trim();

                            if (checkRequired(3, inputLnm, lnm)) {
                                result = false;
                                setTobeFocused(etLnm);
                            }

                        }
                        break;
                    case 4:
                        //nick names
                        if (etNickName != null) {
                            nnm = etNickName.getText().toString().trim();
                            if (checkRequired(4, inputNickName, nnm)) {
                                result = false;
                                setTobeFocused(etNickName);
                            }
                        }
                        break;
                    case 5:
                        //company
                        if (etCompany != null) {
                            company = etCompany.getText().toString().trim();
                            if (checkRequired(5, inputCompany, company)) {
                                result = false;
                                setTobeFocused(etCompany);
                            }
                        }
                        break;
                    case 6:
                        //job
                        if (etJob != null) {
                            job = etJob.getText().toString().trim();
                            if (checkRequired(6, inputJob, job)) {
                                result = false;
                                setTobeFocused(etJob);
                            }
                        }
                        break;
                    case 7:
                        //Phone
                        FieldSettingVO settingVO = getFiledSettingByType(7);
                        if (settingVO == null || settingVO.getShowOnDevice().equalsIgnoreCase("E")) {
                            int minRequired;
                            if (settingVO == null)
                                minRequired = 0;
                            else
                                minRequired = settingVO.getMinAdd();

                            // First pass counts rows that already hold at least 10 characters and
                            // subtracts each from the minimum, so the second pass knows if empty
                            // rows still need filling.
                            int childCount = phoneLayout.getChildCount();
                            for (int i = 0; i < childCount; i++) {
                                EditText countEdit = (EditText) phoneLayout.getChildAt(i).findViewById(R.id.editText);
                                if (countEdit.getText().toString().trim().length() >= 10)
                                    minRequired--;
                            }

                            for (int i = 0; i < childCount; i++) {
                                View phoneView = phoneLayout.getChildAt(i);
                                EditText edit = (EditText) phoneView.findViewById(R.id.editText);
                                EditText txtError = (EditText) phoneView.findViewById(R.id.txtError);
                                String phone = edit.getText().toString().trim();
                                if (TextUtils.isEmpty(phone)) {
                                    // minRequired drops by one for each valid row in the group, so
                                    // an empty row is flagged only while fewer than minAdd valid
                                    // rows exist. With minAdd 1 and rows ["", "5551234567"], the
                                    // empty first row is not flagged.
                                    if (minRequired > 0) {
                                        setTobeFocused(txtError);
                                        setErrorForOptionField(edit, txtError, getString(R.string.err_msg_required));
                                        result = false;
                                    } else {
                                        setErrorForOptionField(edit, txtError, null);
                                    }
                                } else if (phone.length() < 10) {
                                    setErrorForOptionField(edit, txtError, getString(R.string.err_msg_phone_invalid));
                                    result = false;
                                    setTobeFocused(txtError);
                                } else {

                                    setErrorForOptionField(edit, txtError, null);

                                }
                            }
                        }
                        break;
                    case 8:
                        //Social

                        if (result) {
                            // Each call pairs a spinner label with its social ref id: 11 Facebook,
                            // 13 Twitter, 12 LinkedIn, 14 Google; all four must pass.
                            boolean facebookValid = validateSocial(getString(R.string.social_type_choice_facebook), 11);
                            boolean twitterValid = validateSocial(getString(R.string.social_type_choice_twitter), 13);
                            boolean linkedInValid = validateSocial(getString(R.string.social_type_choice_linkedIn), 12);
                            boolean googleValid = validateSocial(getString(R.string.social_type_choice_google), 14);


                            if (facebookValid && twitterValid && linkedInValid && googleValid) {
                                result = true;
                            } else {
                                result = false;
                            }

                        }
                        break;
                    case 9:
                        //Address
                        settingVO = getFiledSettingByType(9);
                        if (settingVO == null || settingVO.getShowOnDevice().equalsIgnoreCase("E")) {
                            int minRequired;
                            if (settingVO == null)
                                minRequired = 0;
                            else
                                minRequired = settingVO.getMinAdd();
                            int childCount = addressLayout.getChildCount();
                            for (int i = 0; i < childCount; i++) {
                                if (((EditText) addressLayout.getChildAt(i).findViewById(R.id.editText)).getText().toString().trim().length() >= 2)
                                    minRequired--;
                            }

                            for (int i = 0; i < childCount; i++) {
                                View addressView = addressLayout.getChildAt(i);
                                EditText edit = (EditText) addressView.findViewById(R.id.editText);
                                EditText txtError = (EditText) addressView.findViewById(R.id.txtError);

                                String address = edit.getText().toString().trim();

                                if (TextUtils.isEmpty(address)) {
                                    if (minRequired > 0) {
                                        setTobeFocused(txtError);
                                        setErrorForOptionField(edit, txtError, getString(R.string.err_msg_required));
                                        result = false;
                                    } else {
                                        setErrorForOptionField(edit, txtError, null);
                                    }
                                } else {
                                    if (address.length() < 2) {
                                        setErrorForOptionField(edit, txtError, getString(R.string.err_msg_invalid_value));
                                        result = false;
                                        setTobeFocused(txtError);
                                    } else {
                                        setErrorForOptionField(edit, txtError, null);
                                    }
                                }
                            }
                        }
                        break;

                    case 10:

                        // Admin Data
                        for (int i = 1; i < profileFieldInfoLayout.getChildCount(); i++) {
                            View view = profileFieldInfoLayout.getChildAt(i);
                            try {
                                if (view.getTag(TAG_FIELD_REF_ID) != null) {
                                    fieldRefId = (int) view.getTag(TAG_FIELD_REF_ID);
                                    if (fieldRefId == 10) {
                                        int fieldId = (int) view.getTag(TAG_FIELD_ID);
                                        FieldSettingVO settingsVO = fieldSettings.get(fieldId);
                                        // A required, editable multi-select with no selected ids
                                        // shows the error text and a red 1.5dp underline;
                                        // otherwise the underline returns to the divider colour at
                                        // 0.75dp.
                                        if (settingsVO.getFieldTypeId().equals("26")) {
                                            MultiSelectSpinner spinner = (MultiSelectSpinner) view.findViewById(R.id.btn_multi_choice);
                                            EditText txtError = (EditText) view.findViewById(R.id.txtError);
                                            View imageViewLine = view.findViewById(R.id.imageViewLine);
                                            if (settingsVO.isRequired() &&
                                                    settingsVO.getShowOnDevice().equalsIgnoreCase("E") &&
                                                    TextUtils.isEmpty(spinner.getSelectedIds())) {
                                                txtError.setText(getString(R.string.err_msg_admin_empty));
                                                txtError.setVisibility(View.VISIBLE);
                                                setTobeFocused(txtError);
                                                result = false;
                                                imageViewLine.setBackgroundColor(ContextCompat.getColor(this, R.color.profile_field_error_red));
                                                ViewGroup.LayoutParams params = imageViewLine.getLayoutParams();
                                                params.height = DeviceUtil.convertDpToPixel(1.5f, this);

                                            } else {
                                                txtError.setVisibility(View.GONE);
                                                imageViewLine.setBackgroundColor(ContextCompat.getColor(this, R.color.profile_field_divider_color));
                                                ViewGroup.LayoutParams params = imageViewLine.getLayoutParams();
                                                params.height = DeviceUtil.convertDpToPixel(0.75f, this);
                                            }
                                        } else if (settingsVO.getFieldTypeId().equals("25")) {
                                            Spinner spinner = (Spinner) view.findViewById(R.id.btn_choice);
                                            EditText txtError = (EditText) view.findViewById(R.id.txtError);
                                            View imageViewLine = view.findViewById(R.id.imageViewLine);
                                            if (settingsVO.isRequired() &&
                                                    settingsVO.getShowOnDevice().equalsIgnoreCase("E") &&
                                                    (spinner.getCount() != 0 && spinner.getSelectedItemPosition() == 0)) {
                                                txtError.setText(getString(R.string.err_msg_admin_empty));
                                                txtError.setVisibility(View.VISIBLE);
                                                setTobeFocused(txtError);
                                                result = false;
                                                imageViewLine.setBackgroundColor(ContextCompat.getColor(this, R.color.profile_field_error_red));
                                                ViewGroup.LayoutParams params = imageViewLine.getLayoutParams();
                                                params.height = DeviceUtil.convertDpToPixel(1.5f, this);


                                            } else {
                                                txtError.setVisibility(View.GONE);
                                                imageViewLine.setBackgroundColor(ContextCompat.getColor(this, R.color.profile_field_divider_color));
                                                ViewGroup.LayoutParams params = imageViewLine.getLayoutParams();
                                                params.height = DeviceUtil.convertDpToPixel(0.75f, this);
                                            }
                                        } else if (isSupportedAdminField(settingsVO.getFieldTypeId())) {
                                            EditText editValue = (EditText) view.findViewById(R.id.editValue);
                                            TextInputLayout inputValue = (TextInputLayout) view.findViewById(R.id.inputValue);
                                            String val = editValue.getText().toString().trim();
                                            if (settingsVO.isRequired() &&
                                                    settingsVO.getShowOnDevice().equalsIgnoreCase("E") &&
                                                    TextUtils.isEmpty(val)) {
                                                inputValue.setError(getString(R.string.err_msg_admin_empty));
                                                setTobeFocused(editValue);
                                                result = false;
                                            } else {
                                                // Types "4" and "20" must match the platform web URL
                                                // pattern when filled; an empty optional value
                                                // clears the error.
                                                if (settingsVO.getFieldTypeId().equals("4")
                                                        || settingsVO.getFieldTypeId().equals("20")) {
                                                    if (!TextUtils.isEmpty(val)) {
                                                        if (!PatternsCompat.WEB_URL.matcher(val).matches()) {
                                                            setTobeFocused(editValue);
                                                            result = false;
                                                            inputValue.setError(getString(R.string.err_msg_invalid_url));
                                                        } else {
                                                            inputValue.setError(null);
                                                        }
                                                    } else {
                                                        inputValue.setError(null);
                                                    }
                                                } else {
                                                    inputValue.setError(null);
                                                }

                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        break;


                    case 15:
                        // Email

                        settingVO = getFiledSettingByType(15);
                        // Email rows use CommonUtil.isEmailValid both to count toward the minimum
                        // and to flag malformed entries.
                        if (settingVO == null || settingVO.getShowOnDevice().equalsIgnoreCase("E")) {

                            int minRequired;
                            if (settingVO == null)
                                minRequired = 0;
                            else
                                minRequired = settingVO.getMinAdd();
                            int childCount = emailLayout.getChildCount();
                            for (int i = 0; i < childCount; i++) {
                                if (CommonUtil.isEmailValid(((EditText) emailLayout.getChildAt(i).findViewById(R.id.editText)).getText().toString().trim()))
                                    minRequired--;
                            }

                            for (int i = 0; i < childCount; i++) {
                                View emailView = emailLayout.getChildAt(i);

                                EditText edit = (EditText) emailView.findViewById(R.id.editText);
                                EditText txtError = (EditText) emailView.findViewById(R.id.txtError);
                                String email = edit.getText().toString().trim();
                                if (TextUtils.isEmpty(email)) {
                                    if (minRequired > 0) {
                                        result = false;
                                        setErrorForOptionField(edit, txtError, getString(R.string.err_msg_email_required));
                                        setTobeFocused(txtError);
                                    } else {
                                        setErrorForOptionField(edit, txtError, null);
                                    }
                                } else if (!CommonUtil.isEmailValid(email)) {
                                    setErrorForOptionField(edit, txtError, getString(R.string.err_msg_email_invalid));
                                    result = false;
                                    setTobeFocused(txtError);
                                } else {
                                    setErrorForOptionField(edit, txtError, null);
                                }
                            }

                        }
                        break;
                    default:
                        break;
                }
            }
            // Focus goes to the first flagged view, and the field is reset so the next pass starts
            // clean.
            if (firstTobeFocused != null) {
                firstTobeFocused.requestFocus();
                firstTobeFocused = null;
            }
            if (result) {
                // The picture check runs only after all rows passed: checkRequired with a null
                // layout returns true when the picture setting is required and editable, and then
                // a missing picture shows a snackbar whose action opens the chooser.
                if (checkRequired(16, null, null)) {

                    if (!isPicSet) {
                        Snackbar snackbar = Snackbar.make(profileFieldInfoLayout, R.string.profile_picture_required_message, Snackbar.LENGTH_LONG)
                                .setAction(R.string.profile_picture_required_choose_button, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        choosePicture();
                                    }
                                });
                        snackbar.show();
                        result = false;
                    }
                }

            }
        }
        return result;
    }

    /**
     * Admin text field type ids handled by addAdminSimpleEditItem; the same list decides which
     * rows isValid and getAdminFieldsData treat as text.
     */
    private boolean isSupportedAdminField(String fieldTypeId) {
        return fieldTypeId.equals("1") || fieldTypeId.equals("19") || fieldTypeId.equals("9") || fieldTypeId.equals("14") ||
                fieldTypeId.equals("4") || fieldTypeId.equals("20") || fieldTypeId.equals("3") || fieldTypeId.equals("2");
    }

    private boolean validateSocial(String socialType, int socialFieldId) {

        if (socialLayout != null) {
            FieldSettingVO settingVO = getFiledSettingByType(socialFieldId);
            if (settingVO == null || settingVO.getShowOnDevice().equalsIgnoreCase("E")) {

                int minRequired;
                if (settingVO == null)
                    minRequired = 0;
                else
                    minRequired = settingVO.getMinAdd();
                int childCount = socialLayout.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View view = socialLayout.getChildAt(i);
                    Spinner spinner = (Spinner) view.findViewById(R.id.btn_choice_type);
                    if (spinner.getSelectedItem().toString().equalsIgnoreCase(socialType)) {
                        EditText edit = (EditText) view.findViewById(R.id.editText);
                        EditText txtError = (EditText) view.findViewById(R.id.txtError);

                        String val = edit.getText().toString().trim();
                        val = getSocialValueWithoutPrefix(socialFieldId, val);

                        if (TextUtils.isEmpty(val)) {

                            if (minRequired > 0) {
                                setErrorForOptionField(edit, txtError, getString(R.string.err_msg_required));
                                setTobeFocused(txtError);
                                return false;
                            } else {
                                setErrorForOptionField(edit, txtError, null);
                                return true;
                            }
                        } else if (val.length() < 3) {
                            setErrorForOptionField(edit, txtError, getString(R.string.err_msg_invalid_value));
                            setTobeFocused(txtError);
                            return false;
                        } else {
                            minRequired--;
                            setErrorForOptionField(edit, txtError, null);
                        }

                        break;
                    }
                }

            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * A non-empty error shows the message under the row and tints the edit text background red. A
     * null error undoes that only when a message is currently visible, swapping in a fresh copy of
     * a plain edit text background, because the tint changed the existing drawable.
     */
    private void setErrorForOptionField(EditText editValue, EditText errorView, String error) {

        if (!TextUtils.isEmpty(error)) {
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(error);
            DrawableCompat.setTint(editValue.getBackground(), ContextCompat.getColor(this, R.color.profile_field_error_red));

        } else if (errorView.getVisibility() == View.VISIBLE) {

            errorView.setVisibility(View.GONE);
            if (dummy == null) {

                dummy = new CustomEditText(this);
                dummy.setTypeface(FontManager.getInstance().getFont(getString(R.string.font_regular)));
            }
            ViewCompat.setBackground(editValue, dummy.getBackground().getConstantState().newDrawable());

        }
    }

    private String getSocialValueWithoutPrefix(int socialFieldId, String val) {
        if (socialFieldId == 11) {
            if (val.contains(FACEBOOK_DEFAULT_TEXT)) {
                val = val.substring(FACEBOOK_DEFAULT_TEXT.length());
            }
        } else if (socialFieldId == 13) {
            if (val.contains(TWITTER_DEFAULT_TEXT)) {
                val = val.substring(TWITTER_DEFAULT_TEXT.length());
            }
        } else if (socialFieldId == 12) {
            if (val.contains(LINKED_IN_DEFAULT_TEXT)) {
                val = val.substring(LINKED_IN_DEFAULT_TEXT.length());
            }
        } else if (socialFieldId == 14) {
            if (val.contains(GOOGLE_PLUS_IN_DEFAULT_TEXT)) {
                val = val.substring(GOOGLE_PLUS_IN_DEFAULT_TEXT.length());
            }
        }
        return val;
    }

    /**
     * Stores the profile id for the event and marks it as logged in with profile status 2. Screens
     * reached from the dashboard relaunch it with reload flags, clearing the activities above it;
     * other callers get RESULT_OK with the event id.
     */
    private void moveToDashboard(String profileId) {
        ProfileDAO.saveLoggedInProfileIdForEvent(profileId, EventEdgeApplication.EVENT_ID);
        EventPreferenceUtil.savePreference("profile_status", String.valueOf(2),
                EventEdgeApplication.EVENT_ID);
        EventPreferenceUtil.savePreference("logged_in", "1",
                EventEdgeApplication.EVENT_ID);
        // The transition extra is compared by reference, which works because it holds an enum
        // constant.
        if (getIntent().getSerializableExtra("arg_transition_from") == Constants.TransitionFrom.Dashboard) {
            Intent intent = new Intent(this, DashBoardActivity.class);
            intent.putExtra("arg_reload", true);
            intent.putExtra("arg_relogin", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            Intent data = new Intent();
            data.putExtra(ARG_EVENT_ID, EventEdgeApplication.EVENT_ID);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Creates the email container only when an email setting exists and is not hidden; otherwise
     * emailLayout is not set here and addEmailItem does nothing. The add-more button appears only
     * when the setting allows more rows and is not read-only.
     */
    public void addEmailLayout() {
        FieldSettingVO settingVO = getFiledSettingByType(15);
        if (settingVO != null && !settingVO.getShowOnDevice().equals("H")) {
            View emailLayoutView = inflater.inflate(R.layout.profile_add_custom_layout, null);
            emailLayout = (LinearLayout) emailLayoutView.findViewById(R.id.lytNewProfileInfo);
            CustomTextView btnAddMoreEmail = (CustomTextView) emailLayoutView.findViewById(R.id.btnAddMoreItem);
            btnAddMoreEmail.setText(getString(R.string.profile_label_add_more, settingVO.getFieldLabel()));
            btnAddMoreEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows added by the user are animated, deletable and not primary; the
                    // animation flag also drops the required marker from the hint.
                    addEmailItem(null, true, true,false);
                }
            });
            if (settingVO.isAllowAddMore() && !settingVO.getShowOnDevice().equals("R"))
                btnAddMoreEmail.setVisibility(View.VISIBLE);
            else
                btnAddMoreEmail.setVisibility(View.GONE);
            profileFieldInfoLayout.addView(emailLayoutView);
        }
    }

    /**
     * Phone container, built like the email one; addPhoneItem needs both phoneLayout and the phone
     * setting.
     */
    public void addPhoneLayout() {
        FieldSettingVO settingVO = getFiledSettingByType(7);
        if (settingVO != null && !settingVO.getShowOnDevice().equals("H")) {
            View phoneLayoutView = inflater.inflate(R.layout.profile_add_custom_layout, null);
            phoneLayout = (LinearLayout) phoneLayoutView.findViewById(R.id.lytNewProfileInfo);
            CustomTextView btnAddMorePhone = (CustomTextView) phoneLayoutView.findViewById(R.id.btnAddMoreItem);
            btnAddMorePhone.setText(getString(R.string.profile_label_add_more, settingVO.getFieldLabel()));
            if (settingVO.isAllowAddMore() && !settingVO.getShowOnDevice().equals("R"))
                btnAddMorePhone.setVisibility(View.VISIBLE);
            else
                btnAddMorePhone.setVisibility(View.GONE);
            btnAddMorePhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addPhoneItem(null, true, true);
                }
            });
            profileFieldInfoLayout.addView(phoneLayoutView);
        }
    }

    /**
     * Unlike the other groups, the social container is built even without a group setting (ref 8),
     * with an empty label; add-more is shown only when that setting exists and allows more.
     */
    public void addSocialLayout() {
        FieldSettingVO settingVO = getFiledSettingByType(8);
        {
            View socialLayoutView = inflater.inflate(R.layout.profile_add_custom_layout, null);
            socialLayout = (LinearLayout) socialLayoutView.findViewById(R.id.lytNewProfileInfo);
            btnAddMoreSocial = (CustomTextView) socialLayoutView.findViewById(R.id.btnAddMoreItem);
            btnAddMoreSocial.setText(getString(R.string.profile_label_add_more,
                    settingVO != null ? settingVO.getFieldLabel() : ""));
            if (checkIsAllowAddMore(8))
                btnAddMoreSocial.setVisibility(View.VISIBLE);
            else
                btnAddMoreSocial.setVisibility(View.GONE);
            btnAddMoreSocial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows from the add-more button start on type "15", which getSocialTypePos
                    // maps to the Facebook label.
                    addSocialItem(null, "15", true, true);
                }
            });
            profileFieldInfoLayout.addView(socialLayoutView);
        }
    }


    /**
     * Address container, built like the email one and only when the address setting exists and is
     * not hidden.
     */
    public void addAddressLayout() {
        FieldSettingVO settingVO = getFiledSettingByType(9);

        if (settingVO != null && !settingVO.getShowOnDevice().equals("H")) {
            View addressLayoutView = inflater.inflate(R.layout.profile_add_custom_layout, null);
            addressLayout = (LinearLayout) addressLayoutView.findViewById(R.id.lytNewProfileInfo);
            btnAddMoreAddreess = (CustomTextView) addressLayoutView.findViewById(R.id.btnAddMoreItem);
            btnAddMoreAddreess.setText(getString(R.string.profile_label_add_more, settingVO.getFieldLabel()));
            if (settingVO.isAllowAddMore() && !settingVO.getShowOnDevice().equals("R"))
                btnAddMoreAddreess.setVisibility(View.VISIBLE);
            else
                btnAddMoreAddreess.setVisibility(View.GONE);

            btnAddMoreAddreess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addAddressItem(null, true, true);
                }
            });
            profileFieldInfoLayout.addView(addressLayoutView);
        }
    }

    /**
     * Adds one email row inside emailLayout. A primary row is locked and has no delete button.
     * Rows added while fewer than the minimum exist also lose the delete button. New rows start
     * with the event's default public flag, while stored contacts bring their own value, type and
     * id.
     */
    private void addEmailItem(ProfileContactVO profileContactVO, boolean shouldAnimate, boolean allowDelete,boolean isPrimaryEmail) {

        if (emailLayout != null) {
            if (isPrimaryEmail) {
                isPrimaryEmailAdded = true;
            }
            View valueView = inflater.inflate(R.layout.profile_edit_field_with_options, null);
            Spinner spinnerEmail = (Spinner) valueView.findViewById(R.id.btn_choice_type);
            spinnerEmail.setAdapter(ArrayAdapter.createFromResource(this, R.array.type_choice, R.layout.profile_field_option_spinner_item));
            EditText editValue = (EditText) valueView.findViewById(R.id.editText);
            TextInputLayout inputValue = (TextInputLayout) valueView.findViewById(R.id.inputText);
            setHintTypeface(inputValue);
            FieldSettingVO settingVO = getFiledSettingByType(15);
            if (settingVO != null) {
                inputValue.setHint(settingVO.getFieldLabel() +
                        ((settingVO.isRequired() && !shouldAnimate) ? getString(R.string.profile_field_required_label) :
                                ""));
            }
            TextView btn_delete = (TextView) valueView.findViewById(R.id.btn_delete);
            // The email setting is used without a null check here; this holds because emailLayout
            // is only created when that setting exists.
            btn_delete.setText(getString(R.string.profile_remove_field, settingVO.getFieldLabel()));
            SwitchCompat ch = (SwitchCompat) valueView.findViewById(R.id.ch_public);
            TextView lbl_private = (TextView) valueView.findViewById(R.id.lbl_private);
            lbl_private.setText(lblPrivate);


            if (preConnected) {
                ch.setVisibility(View.GONE);
                lbl_private.setVisibility(View.GONE);
            }

            editValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            if (settingVO.getShowOnDevice().equals("R")) {
                spinnerEmail.setEnabled(false);
                editValue.setEnabled(false);
                editValue.setFocusable(false);
                btn_delete.setVisibility(View.GONE);
            }

            int minRequired;
            if (settingVO == null)
                minRequired = 0;
            else
                minRequired = settingVO.getMinAdd();
            // Delete is hidden for the primary row and while the rows added so far are below the
            // minimum; with minimum 2, the first two rows have no delete and the third does.
            if (isPrimaryEmail || addedEmail < minRequired) {
                btn_delete.setVisibility(View.INVISIBLE);
            } else {
                btn_delete.setOnClickListener(new RemoveClickListener(this,
                        new RemoveEmailListener(profileContactVO, valueView), settingVO.getFieldLabel()));
            }

            if (profileContactVO != null) {
                editValue.setText(profileContactVO.getValue());
                // Contact types are matched case-insensitively against the value_choice array,
                // whose order matches the type_choice spinner entries; no match keeps the first
                // entry.
                int pos = getChoicePos(profileContactVO.getContact_type());
                if (pos >= 0)
                    spinnerEmail.setSelection(pos);
                ch.setChecked(isTrue(profileContactVO.getIspublic()));
                // The contact id tag makes getFieldObject send "id" so the server updates this
                // contact instead of adding one.
                editValue.setTag(TAG_FIELD_DATA_ID, profileContactVO.getContact_id());
                // The primary email is made read-only and shown as plain grey text: no key
                // listener, no focus, no underline, no type spinner, and right padding set equal
                // to the left.
                if (isPrimaryEmail) {
                    editValue.setKeyListener(null);
                    editValue.setFocusable(false);
                    editValue.setTextColor(Color.GRAY);
                    editValue.setCompoundDrawablePadding(0);
                    valueView.findViewById(R.id.imageViewLine).setVisibility(View.GONE);
                    spinnerEmail.setVisibility(View.GONE);
                    editValue.setPadding(editValue.getPaddingLeft(), editValue.getPaddingTop(), editValue.getPaddingLeft(), editValue.getPaddingBottom());
                }
            } else {
                ch.setChecked(defaultPublic);
            }

            // User-added rows appear through addView after a delay and take focus; rows built on
            // load are added at once.
            if (shouldAnimate) {
                addView(emailLayout, valueView);
                editValue.requestFocus();
            } else {
                emailLayout.addView(valueView);
            }

            // Counted immediately even when the row is added after the delay, so the minimum
            // checks already include it.
            addedEmail++;
        }
    }

    /**
     * Adds one address row; delete is allowed only when the caller allows it and at least the
     * minimum number of rows already exist. With minimum 1, the first row has no delete button and
     * the second one does.
     */
    private void addAddressItem(ProfileContactVO contactVO, boolean shouldAnimate, boolean allowDelete) {
        if (addressLayout != null) {
            FieldSettingVO settingVO = getFiledSettingByType(9);
            if (settingVO != null) {
                LinearLayout linearLayout = new LinearLayout(this);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                View valueView = inflater.inflate(R.layout.profile_edit_field_with_options, null);
                Spinner spinnerEmail = (Spinner) valueView.findViewById(R.id.btn_choice_type);
                spinnerEmail.setAdapter(ArrayAdapter.createFromResource(this, R.array.type_choice, R.layout.profile_field_option_spinner_item));
                EditText editValue = (EditText) valueView.findViewById(R.id.editText);
                TextInputLayout inputValue = (TextInputLayout) valueView.findViewById(R.id.inputText);
                setHintTypeface(inputValue);
                inputValue.setHint(settingVO.getFieldLabel() +
                        ((settingVO.isRequired() && !shouldAnimate) ? getString(R.string.profile_field_required_label) :
                                ""));
                TextView btn_delete = (TextView) valueView.findViewById(R.id.btn_delete);
                btn_delete.setText(getString(R.string.profile_remove_field, settingVO.getFieldLabel()));
                SwitchCompat ch = (SwitchCompat) valueView.findViewById(R.id.ch_public);
                TextView lbl_private = (TextView) valueView.findViewById(R.id.lbl_private);
                lbl_private.setText(lblPrivate);
                if (preConnected) {
                    ch.setVisibility(View.GONE);
                    lbl_private.setVisibility(View.GONE);
                }
                if (settingVO.getShowOnDevice().equals("R")) {
                    spinnerEmail.setEnabled(false);
                    editValue.setEnabled(false);
                    btn_delete.setVisibility(View.GONE);
                }
                int minRequired;
                if (settingVO == null)
                    minRequired = 0;
                else
                    minRequired = settingVO.getMinAdd();
                if (!(allowDelete && addedAddress >= minRequired)) {
                    btn_delete.setVisibility(View.INVISIBLE);
                } else {
                    btn_delete.setOnClickListener(new RemoveClickListener(this,
                            new RemoveAddressListener(contactVO, valueView), settingVO.getFieldLabel()));
                }
                if (contactVO != null) {
                    editValue.setText(contactVO.getValue());
                    int pos = getChoicePos(contactVO.getContact_type());
                    if (pos >= 0)
                        spinnerEmail.setSelection(pos);
                    ch.setChecked(isTrue(contactVO.getIspublic()));
                    editValue.setTag(TAG_FIELD_DATA_ID, contactVO.getContact_id());
                } else {
                    ch.setChecked(defaultPublic);
                }
                // The field id tag on the edit text lets getFieldObject look up the setting for
                // this row.
                editValue.setTag(TAG_FIELD_ID, settingVO.getFieldId());
                if (shouldAnimate) {
                    addView(addressLayout, valueView);
                    editValue.requestFocus();
                } else {
                    addressLayout.addView(valueView);
                }

                addedAddress++;
            }
        }
    }

    /**
     * Adds one phone row with the same delete, public and tag rules as the address rows; it does
     * nothing without phoneLayout or a phone setting.
     */
    private void addPhoneItem(ProfileContactVO profileContactVO, boolean shouldAnimate, boolean allowDelete) {
        FieldSettingVO settingVO = getFiledSettingByType(7);
        if (phoneLayout != null && settingVO != null) {
            View valueView = inflater.inflate(R.layout.profile_edit_field_with_options, null);
            Spinner spinner = (Spinner) valueView.findViewById(R.id.btn_choice_type);
            spinner.setAdapter(ArrayAdapter.createFromResource(this, R.array.type_choice, R.layout.profile_field_option_spinner_item));
            EditText editValue = (EditText) valueView.findViewById(R.id.editText);
            TextInputLayout inputValue = (TextInputLayout) valueView.findViewById(R.id.inputText);
            inputValue.setHint(settingVO.getFieldLabel() +
                    (settingVO.isRequired() && !shouldAnimate ? getString(R.string.profile_field_required_label) :
                            ""));
            setHintTypeface(inputValue);


            editValue.setInputType(InputType.TYPE_CLASS_PHONE);
            TextView btn_delete = (TextView) valueView.findViewById(R.id.btn_delete);
            btn_delete.setText(getString(R.string.profile_remove_field, settingVO.getFieldLabel()));
            SwitchCompat ch = (SwitchCompat) valueView.findViewById(R.id.ch_public);
            TextView lbl_private = (TextView) valueView.findViewById(R.id.lbl_private);
            lbl_private.setText(lblPrivate);
            if (preConnected) {
                ch.setVisibility(View.GONE);
                lbl_private.setVisibility(View.GONE);
            }

            if (settingVO.getShowOnDevice().equals("R")) {
                spinner.setEnabled(false);
                editValue.setEnabled(false);
                btn_delete.setVisibility(View.GONE);
            }

            int minRequired = settingVO.getMinAdd();
            if (!(allowDelete && addedPhone >= minRequired)) {
                btn_delete.setVisibility(View.INVISIBLE);
            } else {
                btn_delete.setOnClickListener(new RemoveClickListener(this,
                        new RemovePhoneListener(profileContactVO, valueView), settingVO.getFieldLabel()));
            }
            if (profileContactVO != null) {
                editValue.setText(profileContactVO.getValue());
                int pos = getChoicePos(profileContactVO.getContact_type());
                if (pos >= 0)
                    spinner.setSelection(pos);
                ch.setChecked(isTrue(profileContactVO.getIspublic()));
                editValue.setTag(TAG_FIELD_DATA_ID, profileContactVO.getContact_id());
            } else {
                ch.setChecked(defaultPublic);
            }
            editValue.setTag(TAG_FIELD_ID, settingVO.getFieldId());
            if (shouldAnimate) {

                addView(phoneLayout, valueView);
                editValue.requestFocus();
            } else {
                phoneLayout.addView(valueView);
            }
            addedPhone++;
        }
    }

    /**
     * Finds a setting by ref id by scanning the map in key order and returning the first match, or
     * null; fieldSettings must already be loaded.
     */
    private FieldSettingVO getFiledSettingByType(int filedType) {
        FieldSettingVO vo;
        for (int i = 0; i < fieldSettings.size(); i++) {
            int fieldId = fieldSettings.keyAt(i);
            vo = fieldSettings.get(fieldId);
            if (vo != null && vo.getFieldRefId() == filedType)
                return vo;
        }
        return null;
    }

    /**
     * Adds one social row for a contact field type code, mapped to a social ref id: "15" to 11,
     * "16" to 12, "17" to 13, "18" to 14. An unknown code maps to 0, finds no setting and adds
     * nothing. The row's spinner lists all enabled social types, its hint comes from the social
     * group setting (ref 8), and its text keeps the type's prefix.
     */
    private void addSocialItem(ProfileContactVO contactVO, String fieldTypeId, boolean shouldAnimate, boolean allowDelete) {
        if (socialLayout != null) {
            int socialFieldType = 0;
            switch (fieldTypeId) {
                case "15":
                    socialFieldType = 11;
                    break;

                case "16":
                    socialFieldType = 12;
                    break;

                case "17":
                    socialFieldType = 13;
                    break;

                case "18":
                    socialFieldType = 14;
                    break;
            }
            FieldSettingVO settingVO = getFiledSettingByType(socialFieldType);

            if (settingVO != null && !settingVO.getShowOnDevice().equalsIgnoreCase("H")) {
                View valueView = inflater.inflate(R.layout.profile_edit_field_with_options, null);
                Spinner spinner = (Spinner) valueView.findViewById(R.id.btn_choice_type);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                        R.layout.profile_field_option_spinner_item, getSocialListArray());
                spinner.setAdapter(adapter);
                // The group setting supplies the hint and delete texts, so it must exist whenever
                // a social type setting does, or these lines throw.
                FieldSettingVO socialSettingVO = getFiledSettingByType(8);

                EditText editValue = (EditText) valueView.findViewById(R.id.editText);
                editValue.setMaxLines(1);
                editValue.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_URI);
                TextInputLayout inputValue = (TextInputLayout) valueView.findViewById(R.id.inputText);
                inputValue.setHint(socialSettingVO.getFieldLabel() +
                        ((settingVO.isRequired() && !shouldAnimate) ? getString(R.string.profile_field_required_label) :
                                ""));
                setHintTypeface(inputValue);
                TextView btn_delete = (TextView) valueView.findViewById(R.id.btn_delete);
                btn_delete.setText(getString(R.string.profile_remove_field, socialSettingVO.getFieldLabel()));
                SwitchCompat ch = (SwitchCompat) valueView.findViewById(R.id.ch_public);
                TextView lbl_private = (TextView) valueView.findViewById(R.id.lbl_private);
                lbl_private.setText(lblPrivate);
                if (preConnected) {
                    ch.setVisibility(View.GONE);
                    lbl_private.setVisibility(View.GONE);
                }

                // Each type keeps its own counter, so the minimum applies per social type; the
                // counter is increased here, before the row is added.
                int minRequired = settingVO.getMinAdd();
                String defaultPretext = null;
                if (socialFieldType == 11) {
                    if (allowDelete && addedSocialFB >= minRequired) {
                        allowDelete = true;
                    } else {
                        allowDelete = false;
                    }
                    addedSocialFB++;
                    defaultPretext = FACEBOOK_DEFAULT_TEXT;
                } else if (socialFieldType == 13) {
                    if (allowDelete && addedSocialTwiter >= minRequired) {
                        allowDelete = true;
                    } else {
                        allowDelete = false;
                    }
                    addedSocialTwiter++;
                    defaultPretext = TWITTER_DEFAULT_TEXT;
                } else if (socialFieldType == 12) {
                    if (allowDelete && addedSocialLI >= minRequired) {
                        allowDelete = true;
                    } else {
                        allowDelete = false;
                    }

                    addedSocialLI++;
                    defaultPretext = LINKED_IN_DEFAULT_TEXT;
                } else if (socialFieldType == 14) {
                    if (allowDelete && addedSocialGoogle >= minRequired) {
                        allowDelete = true;
                    } else {
                        allowDelete = false;
                    }

                    addedSocialGoogle++;
                    defaultPretext = GOOGLE_PLUS_IN_DEFAULT_TEXT;
                }
                // The watcher is tagged under TAG_FIELD_REF_ID (R.id.ch_public) so
                // SocialTypeChangeListener can change its prefix when the type changes.
                if (!TextUtils.isEmpty(defaultPretext)) {
                    SocialTextWatcher watcher = new SocialTextWatcher(editValue, defaultPretext);
                    editValue.addTextChangedListener(watcher);
                    editValue.setTag(TAG_FIELD_REF_ID, watcher);
                }

                if (!allowDelete) {
                    btn_delete.setVisibility(View.INVISIBLE);
                } else {
                    btn_delete.setOnClickListener(new RemoveClickListener(this,
                            new DeleteSocialListener(fieldTypeId, contactVO, valueView), socialSettingVO.getFieldLabel()));
                }

                // Read-only is applied after the delete decision and hides the button whatever
                // that decision was.
                if (settingVO.getShowOnDevice().equals("R")) {
                    spinner.setEnabled(false);
                    editValue.setEnabled(false);
                    btn_delete.setVisibility(View.GONE);
                }
                if (contactVO != null) {

                    String val = contactVO.getValue();
                    // Stored values without the prefix get it added for display, e.g. a Twitter
                    // value "handle" is shown as "@handle".
                    if (!TextUtils.isEmpty(val) && !val.startsWith(defaultPretext))
                        editValue.setText(defaultPretext + val);
                    else
                        editValue.setText(val);
                    int pos = getSocialTypePos(contactVO.getFk_field_type_id());
                    if (pos >= 0)
                        spinner.setSelection(pos);
                    ch.setChecked(isTrue(contactVO.getIspublic()));
                    editValue.setTag(TAG_FIELD_DATA_ID, contactVO.getContact_id());

                } else {

                    // New rows preselect the requested type in the spinner.
                    spinner.setSelection(getSocialTypePos(fieldTypeId));
                    ch.setChecked(defaultPublic);
                }
                editValue.setTag(TAG_FIELD_ID, settingVO.getFieldId());
                if (shouldAnimate) {
                    addView(socialLayout, valueView);
                    editValue.requestFocus();
                } else
                    socialLayout.addView(valueView);

                // Setting an empty text again makes the watcher insert the prefix, so every blank
                // row shows it; a row holding only the prefix is greyed.
                String eval = editValue.getText().toString().trim();
                if (eval.length() == 0) {
                    editValue.setText(eval);
                } else if (eval.equals(defaultPretext)) {
                    editValue.setTextColor(Color.GRAY);
                }
                // Type changes are watched only from here on, after the initial selection.
                spinner.setOnItemSelectedListener(new SocialTypeChangeListener(editValue));

            }

        }
    }


    /**
     * Builds the save request: device, event, app version and token at the top level, "profile"
     * with whichever basic fields exist plus searchable and picture, "contacts" with data and
     * deleted ids, and "admin_fields". Any exception is printed, and the object built up to that
     * point is returned.
     */
    public JSONObject getProfileData(String imageName) {
        JSONObject mainRequest = new JSONObject();
        JSONObject basic;
        try {
            // The app device id is loaded from preferences into the shared static the first time
            // it is needed.
            if (EventEdgeApplication.APP_DEVICE_ID == null)
                EventEdgeApplication.APP_DEVICE_ID = EventPreferenceUtil.getPreference("app_device_id",
                        EventEdgeApplication.EVENT_ID);
            mainRequest.put("app_device_id", EventEdgeApplication.APP_DEVICE_ID);

            mainRequest.put("event_id", EventEdgeApplication.EVENT_ID);
            mainRequest.put("device_key", deviceKey);
            mainRequest.put("app_version", EventEdgeApplication.versionName);
            mainRequest.put("access_token", accessToken);
            basic = new JSONObject();

            if (etSalut != null)
                basic.put("salut", etSalut.getText().toString().trim());

            if (etFnm != null)
                basic.put("fname", etFnm.getText().toString().trim());

            if (etLnm != null)
                basic.put("lname", etLnm.getText().toString().trim());


            if (etNickName != null)
                basic.put("nname", etNickName.getText().toString().trim());

            if (etCompany != null)
                basic.put("company", etCompany.getText().toString().trim());

            if (etJob != null)
                basic.put("title", etJob.getText().toString().trim());

            // Searchable is sent as "Y" or "N"; init checks the switch when the feature is off, so
            // it is then sent as "Y".
            if (chSearchable != null)
                basic.put("search", chSearchable.isChecked() ? "Y" : "N");

            basic.put("fk_event_id", EventEdgeApplication.EVENT_ID);

            // "pic" is only sent for a non-empty image name, so an empty or failed upload leaves
            // the picture field out of the request.
            if (!TextUtils.isEmpty(imageName))
                basic.put("pic", imageName);
            mainRequest.put("profile", basic);
            JSONArray contacts = getContacts();
            // The contacts block, including deleted ids, is added only when at least one contact
            // row produced an entry.
            if (contacts != null && contacts.length() > 0) {
                JSONObject main = new JSONObject();
                main.put("data", contacts);
                if (deletedContactsArray != null && deletedContactsArray.length() > 0)
                    main.put("deleted", deletedContactsArray);
                mainRequest.put("contacts", main);
            }
            JSONArray adminFields = getAdminFieldsData();
            if (adminFields != null && adminFields.length() > 0) {
                JSONObject main = new JSONObject();
                main.put("data", adminFields);
                mainRequest.put("admin_fields", main);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mainRequest;
    }


    /**
     * Returns the base64 form of the bitmap, or "" when there is none.
     */
    private String getProfilePic(Bitmap bm) {
        String data = "";
        if (bm != null)
            data = CommonUtil.getBitmapBase64(bm);
        return data;
    }

    /**
     * Collects admin rows (ref-id tag 10) in form order. An entry is sent when the row has a value
     * or a stored data id, so a cleared field that was saved before is still sent. Switch rows
     * always give "Y" or "N" and so are always sent.
     */
    private JSONArray getAdminFieldsData() {
        JSONArray array = new JSONArray();
        String val;
        for (int i = 1, length = profileFieldInfoLayout.getChildCount(); i < length; i++) {
            val = null;
            View view = profileFieldInfoLayout.getChildAt(i);
            try {
                if (view.getTag(TAG_FIELD_REF_ID) != null &&
                        (int) view.getTag(TAG_FIELD_REF_ID) == 10) {
                    SwitchCompat ch = (SwitchCompat) view.findViewById(R.id.ch_public);
                    int fieldId = (int) view.getTag(TAG_FIELD_ID);
                    // Data ids are tagged as strings, so this cast expects a String on every admin
                    // row that has one.
                    String id = (String) view.getTag(TAG_FIELD_DATA_ID);
                    FieldSettingVO settingsVO = fieldSettings.get(fieldId);
                    if (settingsVO.getFieldTypeId().equals("26")) {
                        MultiSelectSpinner spinner = (MultiSelectSpinner) view.findViewById(R.id.btn_multi_choice);
                        val = spinner.getSelectedIds();
                    } else if (settingsVO.getFieldTypeId().equals("25")) {
                        Spinner spinner = (Spinner) view.findViewById(R.id.btn_choice);
                        // Position 0 is the placeholder, so val stays null; if the row has a
                        // stored id, JSONObject.put with a null value leaves "val" out of the
                        // entry.
                        if (spinner.getSelectedItemPosition() > 0) {
                            val = ((MultiSelectSpinner.LabelValue) spinner.getSelectedItem()).getValue();
                        }
                    } else if (settingsVO.getFieldTypeId().equals("27")) {
                        SwitchCompat switchCheck = (SwitchCompat) view.findViewById(R.id.ch_switch);
                        if (switchCheck.isChecked()) {
                            val = "Y";
                        } else {
                            val = "N";
                        }
                    } else if (isSupportedAdminField(settingsVO.getFieldTypeId())) {
                        EditText editValue = (EditText) view.findViewById(R.id.editValue);
                        val = editValue.getText().toString().trim();
                    }
                    if (!TextUtils.isEmpty(val) || !TextUtils.isEmpty(id)) {
                        JSONObject obj = new JSONObject();
                        try {
                            if (!TextUtils.isEmpty(id))
                                obj.put("id", id);
                            obj.put("ftype", settingsVO.getFieldTypeId());
                            obj.put("field_id", fieldId);
                            obj.put("val", val);
                            if (ch != null)
                                obj.put("pub", ch.isChecked() ? "Y" : "N");
                            // Order is the row's position in profileFieldInfoLayout, counting the
                            // picture block as 0.
                            obj.put("order", i);
                            array.put(obj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * Appends entries for each contact group in a fixed order with its type code: "2" email, "3"
     * phone, "14" address; social passes no code, so each row's own setting supplies it.
     */
    private JSONArray getContacts() {
        JSONArray contacts = new JSONArray();
        contacts = getFieldObject(emailLayout, contacts, "2", false);
        contacts = getFieldObject(phoneLayout, contacts, "3", false);
        contacts = getFieldObject(addressLayout, contacts, "14", false);
        contacts = getFieldObject(socialLayout, contacts, null, true);
        return contacts;
    }

    private JSONArray getFieldObject(LinearLayout parent, JSONArray array, String fieldType, boolean isSocial) {
        if (parent != null) {
            View valueView;
            EditText editValue;
            String fullValue;
            String val;
            String id;
            for (int i = 0, length = parent.getChildCount(); i < length; i++) {
                valueView = parent.getChildAt(i);
                editValue = (EditText) valueView.findViewById(R.id.editText);
                fullValue = editValue.getText().toString().trim();
                val = fullValue;
                FieldSettingVO settingVO = null;
                if (editValue.getTag(TAG_FIELD_ID) != null) {
                    settingVO = fieldSettings.get((int) editValue.getTag(TAG_FIELD_ID));
                    if (isSocial && settingVO != null) {
                        val = getSocialValueWithoutPrefix(settingVO.getFieldRefId(), fullValue);
                    }
                }
                id = (String) editValue.getTag(TAG_FIELD_DATA_ID);
                if (!TextUtils.isEmpty(val) || !TextUtils.isEmpty(id)) {
                    JSONObject obj = new JSONObject();
                    Spinner spinner = (Spinner) valueView.findViewById(R.id.btn_choice_type);
                    SwitchCompat ch = (SwitchCompat) valueView.findViewById(R.id.ch_public);
                    try {
                        if (!TextUtils.isEmpty(id))
                            obj.put("id", id);
                        obj.put("val", fullValue);
                        if (fieldType != null) {
                            obj.put("ftype", fieldType);
                        } else if (settingVO != null) {
                            obj.put("ftype", getSocialTypeCode(settingVO.getFieldRefId()));
                        }
                        // Only non-social rows have a contact type spinner position to map to "H",
                        // "W" or "O".
                        if (!isSocial)
                            obj.put("ctype", getContactTypeCode(spinner.getSelectedItemPosition()));

                        if (ch != null)
                            obj.put("pub", ch.isChecked() ? "Y" : "N");
                        obj.put("order", i);
                        array.put(obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return array;
    }

    private String getContactTypeCode(int typePos) {
        return typePos == TYPE_HOME ? "H" : typePos == TYPE_WORK ? "W" : "O";
    }

    /**
     * Inverse of the code-to-ref mapping in addSocialItem; an unknown ref id gives "".
     */
    private String getSocialTypeCode(int fieldRefId) {
        String s = "";
        switch (fieldRefId) {
            case 11:
                s = "15";
                break;
            case 12:
                s = "16";
                break;
            case 13:
                s = "17";
                break;
            case 14:
                s = "18";
                break;
        }
        return s;
    }

    /**
     * Returns the index in the cached social list of the label matching a type code, or -1 when
     * that type is not offered.
     */
    private int getSocialTypePos(String typeCode) {
        String[] socials = getSocialListArray();
        for (int i = 0; i < socials.length; i++) {
            if (typeCode.equals("15")
                    && socials[i].equals(getString(R.string.social_type_choice_facebook))) {
                return i;
            } else if (typeCode.equals("16")
                    && socials[i].equals(getString(R.string.social_type_choice_linkedIn))) {
                return i;
            } else if (typeCode.equals("17")
                    && socials[i].equals(getString(R.string.social_type_choice_twitter))) {
                return i;
            } else if (typeCode.equals("18")
                    && socials[i].equals(getString(R.string.social_type_choice_google))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only "Y", in any case, counts as true; null, empty and other values are false.
     */
    private boolean isTrue(String bool) {
        if (!TextUtils.isEmpty(bool) && bool.equalsIgnoreCase("Y"))
            return true;
        return false;
    }

    /**
     * On API levels above Honeycomb the row is added 400 ms later through the base activity's
     * handler; older devices play the fade animation and add it at once. Until the delay passes,
     * the container's child count does not include the row.
     */
    private void addView(final LinearLayout parent, final View child) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    parent.addView(child);
                }
            }, 400);
        } else {
            child.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade));
            parent.addView(child);
        }
    }

    /**
     * Returns the index of a contact type code in value_choice, or -1 for an empty or unknown
     * code.
     */
    private int getChoicePos(String choice) {
        if (!TextUtils.isEmpty(choice)) {
            String[] choices = getResources().getStringArray(R.array.value_choice);
            for (int i = 0; i < choices.length; i++) {

                if (choice.equalsIgnoreCase(choices[i]))
                    return i;
            }
        }
        return -1;
    }


    /**
     * Built once and cached: a social type is offered when its setting exists and either has a
     * minimum above 0 or is editable. Later settings changes do not update the cached list.
     */
    private String[] getSocialListArray() {
        if (socialArraylist == null) {
            ArrayList<String> list = new ArrayList<>();
            FieldSettingVO settingVO = getFiledSettingByType(11);
            if (settingVO != null && (settingVO.getMinAdd() > 0 ||
                    settingVO.getShowOnDevice().equalsIgnoreCase("E")))
                list.add(getString(R.string.social_type_choice_facebook));
            settingVO = getFiledSettingByType(12);
            if (settingVO != null && (settingVO.getMinAdd() > 0 ||
                    settingVO.getShowOnDevice().equalsIgnoreCase("E")))
                list.add(getString(R.string.social_type_choice_linkedIn));
            settingVO = getFiledSettingByType(13);
            if (settingVO != null && (settingVO.getMinAdd() > 0 ||
                    settingVO.getShowOnDevice().equalsIgnoreCase("E")))
                list.add(getString(R.string.social_type_choice_twitter));
            settingVO = getFiledSettingByType(14);
            if (settingVO != null && (settingVO.getMinAdd() > 0 ||
                    settingVO.getShowOnDevice().equalsIgnoreCase("E")))
                list.add(getString(R.string.social_type_choice_google));
            socialArraylist = list.toArray(new String[0]);
        }
        return socialArraylist;
    }

    /**
     * Fills the rebuilt form from the stored profile. It runs init, sets the basic fields and
     * picture, adds the matching primary email first, then every other contact by type, and
     * finally tops each group up to its minimum. The save action is enabled again here.
     */
    private void updateProfile() {
        ProfileVO profile = ProfileDAO.getProfile(profileId, true);
        setRightActionBtn1Enabled(true);
        init();
        if (isFromLogin) {
            view.findViewById(R.id.layoutDone).setVisibility(View.VISIBLE);
        }
        if (etSalut != null)
            etSalut.setText(profile.getSalutation());
        if (etFnm != null)
            etFnm.setText(profile.getFirstName());
        if (etLnm != null)
            etLnm.setText(profile.getLastName());
        if (etNickName != null)
            etNickName.setText(profile.getNickName());
        if (etCompany != null)
            etCompany.setText(profile.getCompany());
        if (etJob != null)
            etJob.setText(profile.getDesignation());
        if (chSearchable != null)
            chSearchable.setChecked(!profile.getSearchable().equals("N"));
        // The stored picture name is kept on the image view; both save tasks reuse it when no new
        // picture was picked.
        imgProfile.setTag(R.id.imgProfile, profile.getPicture());
        imgProfile.setDefaultImageResId(R.drawable.default_people);
        if (!TextUtils.isEmpty(profile.getPicture())) {
            isPicSet = true;
            imgProfile.setImageUrl(UrlUtil.EE_BASE_URL +
                            getString(R.string.profile_image_path) + profile.getPicture(),
                    EventEdgeApplication.mImageLoader);
        } else {
            imgProfile.setImageUrl(null, EventEdgeApplication.mImageLoader);
        }
        ArrayList<ProfileContactVO> profileContactVOs = profile.getContactsList();
        ProfileContactVO profileContactVO;
        if (profileContactVOs != null && profileContactVOs.size() > 0) {

            String primaryEmailId = null;

            // The first email contact equal to the login email becomes the locked primary row, and
            // its id is remembered so the loop below does not add it again.
            if (!TextUtils.isEmpty(primaryEmail)) {
                for (int i = 0; i < profileContactVOs.size(); i++) {
                    profileContactVO = profileContactVOs.get(i);
                    if (profileContactVO.getFk_field_type_id().equals("2") &&
                            primaryEmail.equals(profileContactVO.getValue())) {
                        primaryEmailId = profileContactVO.getContact_id();
                        addEmailItem(profileContactVO, false, true,true);
                        break;
                    }
                }
            }

            // When no stored contact matches, a locked row is built from the login email instead.
            if(!isPrimaryEmailAdded){

                showPrimaryEmail();
            }
            // Contacts are dispatched by field type code: "2" email, "3" phone, "14" address, "15"
            // to "18" social; other codes are ignored.
            for (int i = 0; i < profileContactVOs.size(); i++) {
                profileContactVO = profileContactVOs.get(i);
                switch (profileContactVO.getFk_field_type_id()) {
                    case "2":
                        // the primary email is already shown above
                        if (!TextUtils.isEmpty(primaryEmailId) && primaryEmailId.equals(profileContactVO.getContact_id())) {
                        } else {

                            addEmailItem(profileContactVO, false, true,false);
                        }
                        break;

                    case "3":
                        addPhoneItem(profileContactVO, false, true);
                        break;

                    case "14":
                        addAddressItem(profileContactVO, false, true);
                        break;

                    case "15":
                    case "18":
                    case "16":
                    case "17":
                        addSocialItem(profileContactVO, profileContactVO.getFk_field_type_id(), false, true);
                        break;
                }

            }
        }
        showMiniumFields();
    }

    /**
     * Builds a primary email row from the login email preference, with work type and the default
     * public flag. It has no contact id, so getFieldObject sends it without "id" and no deletion
     * is possible.
     */
    private void showPrimaryEmail() {

        if (!isPrimaryEmailAdded) {
            ProfileContactVO profileContactVO = new ProfileContactVO();
            if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre) {
                profileContactVO.setValue(EventPreferenceUtil.getPreference("user_email", "-1"));
            } else {
                profileContactVO.setValue(EventPreferenceUtil.getPreference("user_email", EventEdgeApplication.EVENT_ID));

            }
            profileContactVO.setContact_type("W");
            profileContactVO.setIspublic(defaultPublic ? "Y" : "N");
            addEmailItem(profileContactVO, false, false,true);
        }
    }

    /**
     * Adds empty rows until each contact group reaches its minimum. Phone, address and each social
     * type also get one empty row when they have none and are editable. Example: phone minimum 2
     * with one stored phone adds one empty row. Remove listeners call it again, so a deleted row
     * can be replaced by an empty one.
     */
    private void showMiniumFields() {
        FieldSettingVO settingVO = getFiledSettingByType(15);
        int minRequired;
        // With no email rows at all, the primary row comes first, so it counts toward the email
        // minimum.
        if(!isPrimaryEmailAdded && addedEmail == 0)
        {
            showPrimaryEmail();
        }
        if (settingVO == null)
            minRequired = 0;
        else
            minRequired = settingVO.getMinAdd();
        if (addedEmail < minRequired) {
            minRequired = minRequired - addedEmail;
            for (int i = 0; i < minRequired; i++) {
                addEmailItem(null, false, false,false);
            }
        }

        settingVO = getFiledSettingByType(7);
        if (settingVO == null)
            minRequired = 0;
        else
            minRequired = settingVO.getMinAdd();
        if (addedPhone < minRequired) {
            minRequired = minRequired - addedPhone;
            for (int i = 0; i < minRequired; i++) {
                addPhoneItem(null, false, false);
            }
        }
        if (addedPhone == 0) {
            if (settingVO != null && settingVO.getShowOnDevice().equalsIgnoreCase("E")) {
                addPhoneItem(null, false, false);
            }
        }
        settingVO = getFiledSettingByType(9);
        if (settingVO == null)
            minRequired = 0;
        else
            minRequired = settingVO.getMinAdd();
        if (addedAddress < minRequired) {
            minRequired = minRequired - addedAddress;
            for (int i = 0; i < minRequired; i++) {
                addAddressItem(null, false, false);
            }
        }
        if (addedAddress == 0) {

            if (settingVO != null && settingVO.getShowOnDevice().equalsIgnoreCase("E")) {
                addAddressItem(null, false, false);
            }
        }
        settingVO = getFiledSettingByType(11);
        if (settingVO == null)
            minRequired = 0;
        else
            minRequired = settingVO.getMinAdd();
        if (addedSocialFB < minRequired) {
            minRequired = minRequired - addedSocialFB;
            for (int i = 0; i < minRequired; i++) {
                addSocialItem(null, "15", false, false);
            }
        }
        if (addedSocialFB == 0) {
            if (settingVO != null && settingVO.getShowOnDevice().equalsIgnoreCase("E"))
                addSocialItem(null, "15", false, false);
        }
        settingVO = getFiledSettingByType(13);
        if (settingVO == null)
            minRequired = 0;
        else
            minRequired = settingVO.getMinAdd();
        if (addedSocialTwiter < minRequired) {
            minRequired = minRequired - addedSocialTwiter;
            for (int i = 0; i < minRequired; i++) {
                addSocialItem(null, "17", false, false);
            }
        }
        if (addedSocialTwiter == 0) {
            if (settingVO != null && settingVO.getShowOnDevice().equalsIgnoreCase("E"))
                addSocialItem(null, "17", false, false);
        }
        settingVO = getFiledSettingByType(12);
        if (settingVO == null)
            minRequired = 0;
        else
            minRequired = settingVO.getMinAdd();
        if (addedSocialLI < minRequired) {
            minRequired = minRequired - addedSocialLI;
            for (int i = 0; i < minRequired; i++) {
                addSocialItem(null, "16", false, false);
            }
        }
        if (addedSocialLI == 0) {
            if (settingVO != null && settingVO.getShowOnDevice().equalsIgnoreCase("E"))
                addSocialItem(null, "16", false, false);
        }
        settingVO = getFiledSettingByType(14);
        if (settingVO == null)
            minRequired = 0;
        else
            minRequired = settingVO.getMinAdd();
        if (addedSocialGoogle < minRequired) {
            minRequired = minRequired - addedSocialGoogle;
            for (int i = 0; i < minRequired; i++) {
                addSocialItem(null, "18", false, false);
            }
        }
        if (addedSocialGoogle == 0) {
            if (settingVO != null && settingVO.getShowOnDevice().equalsIgnoreCase("E"))
                addSocialItem(null, "18", false, false);
        }
        // With no social rows of any type, the social add-more button is hidden.
        if (addedSocialFB + addedSocialGoogle + addedSocialLI + addedSocialTwiter == 0) {
            if (btnAddMoreSocial != null)
                btnAddMoreSocial.setVisibility(View.GONE);
        }
    }

    private void consumePoint() {
    }

    /**
     * Request code 100 is the crop started by moveToCrop. The cropped file becomes profileImage;
     * edit mode uploads it at once, while create mode keeps it until CreateProfileTask encodes it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,
                resultCode,
                data
        );
        switch (requestCode) {
            case 100:
                if (resultCode == RESULT_OK) {
                    if (data.getExtras() != null) {
                        String imagePath = data.getExtras().getString("croppedImage");
                        this.profileImage = CommonUtil.getLargeEfficientBitmap(this, imagePath);
                        if (this.profileImage != null) {
                            isPicSet = true;
                            imgProfile.setImageBitmap(this.profileImage);
                            if (isInEdit) {
                                String imsSrc = getProfilePic(this.profileImage);
                                if (imsSrc != null)
                                    new UpdateProfilePicture().execute(imsSrc);
                                else
                                    showMessage(this, getString(R.string.msg_profile_pic_load_fail));
                            }
                        } else
                            showMessage(this, getString(R.string.msg_profile_pic_load_fail));
                    }
                }
                break;
        }
    }


    /**
     * Opens the crop screen on the chosen image, passing whether the temporary file should be
     * deleted, and waits for its result under request code 100.
     */
    private void moveToCrop(String imagePath, boolean toDeleteTmpFile) {
        Intent intent = new Intent(this, ImageCropActivity.class);
        intent.putExtra(ImageCropActivity.IMAGE_PATH, imagePath);
        intent.putExtra("toDeleteTemp", toDeleteTmpFile);
        startActivityForResult(intent, 100);
    }

    @Override
    public void onRightActionButton1Click() {
        // The action bar save runs the same validation and save path as the Done button.
        doSave();
    }

    @Override
    public void onRightActionButton2Click() {

    }

    @Override
    public void onLeftActionButton1Click() {
        onBackPressed();
    }

    @Override
    public void onLeftActionButton2Click() {
    }

    /**
     * Any sync state change reruns the settings load and rebuilds the form, so edits not yet saved
     * are replaced by the stored profile or by empty rows.
     */
    @Override
    public void stateChange(int state, String value) {

        new GetProfileTask().execute();
    }

    /**
     * The preview bitmap is not used; the saved file is cropped and its temporary copy flagged for
     * deletion.
     */
    @Override
    public void onImageSelect(Bitmap preview, String savedPath) {

        moveToCrop(savedPath, true);
    }


    /**
     * Uploads a new picture for an existing profile on its own, outside the profile save, and
     * shows the small progress indicator over the picture while it runs.
     */
    private class UpdateProfilePicture extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.progressProfilePic).setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String imageName = null;
            try {
                // Upload errors are printed and leave imageName null, which onPostExecute reports
                // as a failed update.
                imageName = AccountsAPI.imageUpload(ProfileActivity.this, params[0], profileId, deviceKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return imageName;
        }

        @Override
        protected void onPostExecute(String result) {
            findViewById(R.id.progressProfilePic).setVisibility(View.GONE);
            if (!TextUtils.isEmpty(result)) {
                // On success the new image name is stored locally and tagged on the image view so
                // a later save sends it, and the picture is reloaded from the server path;
                // RESULT_OK tells the caller the profile changed.
                ProfileDAO.updateMyProfilePicture(result);
                imgProfile.setTag(R.id.imgProfile, result);
                if (!TextUtils.isEmpty(result)) {
                    imgProfile.setImageUrl(UrlUtil.EE_BASE_URL +
                                    getString(R.string.profile_image_path) + result,
                            EventEdgeApplication.mImageLoader);
                } else {
                    imgProfile.setImageUrl(null, EventEdgeApplication.mImageLoader);
                }
                setResult(RESULT_OK);
                consumePoint();
                showMessage(ProfileActivity.this, getString(R.string.msg_profile_pic_update_success));
            } else {
                showAlert(ProfileActivity.this, getString(R.string.msg_profile_pic_update_fail));
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Creates a new profile: uploads a picked picture, posts the profile JSON and, on code 200,
     * saves the server response and leaves through moveToDashboard.
     */
    public class CreateProfileTask extends AsyncTask<Object, Void, JSONObject> {

        private String currentImageName;
        private String newProfileId;
        private boolean picUploadFailed;

        /**
         * Entry point used by doSave. It reads the picture state and the current image name on the
         * UI thread, then starts the task with the base64 picture or "" when none was picked.
         */
        private void execute() {

            String imgStr = "";
            if (isPicSet) {
                imgStr = getProfilePic(profileImage);
            }
            currentImageName = (String) imgProfile.getTag(R.id.imgProfile);
            execute(imgStr);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            btnDone.setText(getString(R.string.msg_saving));
            btnDone.setEnabled(false);
            ProgressDialogFragment.createBuilder(ProfileActivity.this, getSupportFragmentManager())
                    .setMessage(R.string.please_wait)
                    .setTitle(getModuleName())
                    .setCancelable(true)
                    .setTag("tag_progress").show();
        }

        @Override
        protected JSONObject doInBackground(Object... params) {
            String imageName = null;

            // A non-empty string is a newly picked picture. It is uploaded without a profile id
            // because none exists yet. If the upload throws, no profile is sent and onPostExecute
            // shows an alert.
            if (!TextUtils.isEmpty(params[0].toString())) {
                try {
                    imageName = AccountsAPI.imageUpload(ProfileActivity.this, params[0].toString(), null, deviceKey);
                } catch (JSONRPCException e) {
                    e.printStackTrace();
                    picUploadFailed = true;
                    return new JSONObject();
                }
            } else if (!TextUtils.isEmpty(currentImageName)) {
                imageName = currentImageName;
            }
            JSONObject result = AccountsAPI.manageProfile(getProfileData(imageName));
            // On code 200 the new profile id is read from the response's "profile" object and the
            // full response is saved locally before returning to the UI thread.
            if (result.optInt("code") == 200) {
                JSONObject basic = result.optJSONObject("profile");
                if (basic != null) {
                    newProfileId = basic.optString("profile_id");
                    new ProfileSync(EventEdgeApplication.EVENT_ID, newProfileId).saveProfile(result, false);
                }
            }


            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // The progress dialog is found by its tag because it was shown through the builder in
            // onPreExecute.
            super.onPostExecute(result);

            ProgressDialogFragment fragment = (ProgressDialogFragment) getSupportFragmentManager()
                    .findFragmentByTag("tag_progress");
            if (fragment != null) {
                fragment.dismiss();
            }
            btnDone.setText(getString(R.string.btn_done));
            btnDone.setEnabled(true);
            // A failed upload returns before the profile is sent, so only the picture failure
            // alert is shown.
            if (picUploadFailed) {
                showAlert(ProfileActivity.this, getString(R.string.msg_profile_pic_update_fail));
                return;
            }
            // optInt gives 0 when "code" is missing, so such a response falls through to the
            // generic error handler.
            int status = result.optInt("code");
            // Status -1 during first-run signup shows the no-network dialog; outside first run it
            // goes to the generic error handler.
            if (isFromLogin && status == -1) {
                SimpleDialogFragment.createBuilder(ProfileActivity.this,
                        getSupportFragmentManager()).setTitle(getModuleName())
                        .setMessage(R.string.signup_no_network)
                        .setPositiveButtonText(R.string.dialog_close).show();
            } else if (status == 200) {
                consumePoint();
                moveToDashboard(newProfileId);
            } else {
                ErrorsDAO.showResponseError(ProfileActivity.this, result, getModuleName());
            }
        }
    }

    /**
     * Spinner adapter for single-choice admin rows: the closed spinner shows the field name above
     * the selected option's label, while the drop-down list shows only option labels.
     */
    public class MySpinnerAdapter extends ArrayAdapter<MultiSelectSpinner.LabelValue> {
        private String fieldName = null;

        MySpinnerAdapter(Context context, int resource, int textViewResourceId, MultiSelectSpinner.LabelValue[] objects) {
            super(context, resource, textViewResourceId, objects);
        }

        void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are inflated only when no view is given for reuse; a reused view just gets
                // new text.
                convertView = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.profile_admin_spinner_dropdown_item, parent, false);
            }
            MultiSelectSpinner.LabelValue labelValue = this.getItem(position);
            ((TextView) convertView.findViewById(R.id.txtSpinner)).setText(labelValue.getLabel());
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.profile_admin_spinner_item, parent, false);
            }
            MultiSelectSpinner.LabelValue labelValue = this.getItem(position);
            ((TextView) convertView.findViewById(R.id.txtSpinner)).setText(labelValue.getLabel());
            ((TextView) convertView.findViewById(R.id.txtSpinnerLabel)).setText(fieldName);
            return convertView;
        }

    }

    /**
     * Confirmed removal of a social row: the contact id, if any, goes to the deleted list, the row
     * is removed, and the counter for the type the row was created with is decreased, even if its
     * spinner shows another type now. Minimum rows are then added again, and errors are ignored.
     */
    private class DeleteSocialListener implements DialogInterface.OnClickListener {
        private View toBeRemoved = null;
        private ProfileContactVO contactVO = null;
        private String socialFieldType;

        DeleteSocialListener(String socialFieldType, ProfileContactVO contactVO, View toBeRemoved) {
            this.contactVO = contactVO;
            this.toBeRemoved = toBeRemoved;
            this.socialFieldType = socialFieldType;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            try {
                if (contactVO != null && contactVO.getContact_id() != null)
                    deletedContactsArray.put(contactVO.getContact_id());
                socialLayout.removeView(toBeRemoved);
                if ("15".equals(socialFieldType)) {
                    addedSocialFB--;
                } else if ("17".equals(socialFieldType)) {
                    addedSocialTwiter--;
                } else if ("16".equals(socialFieldType)) {
                    addedSocialLI--;
                } else if ("18".equals(socialFieldType)) {
                    addedSocialGoogle--;
                }
                showMiniumFields();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Confirmed removal of an address row: records the contact id for deletion, removes the row,
     * lowers the count and lets showMiniumFields add an empty row if the minimum is no longer met.
     */
    public class RemoveAddressListener implements DialogInterface.OnClickListener {
        private final ProfileContactVO contactVO;
        private final View toBeRemoved;

        RemoveAddressListener(ProfileContactVO contactVO, View toBeRemoved) {
            this.contactVO = contactVO;
            this.toBeRemoved = toBeRemoved;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            try {
                if (contactVO != null && contactVO.getContact_id() != null)
                    deletedContactsArray.put(contactVO.getContact_id());
                toBeRemoved.setVisibility(View.GONE);
                addressLayout.removeView(toBeRemoved);
                addedAddress--;
                showMiniumFields();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Confirmed removal of a phone row, following the same steps as the address listener.
     */
    public class RemovePhoneListener implements DialogInterface.OnClickListener {
        private final ProfileContactVO contactVO;
        private final View toBeRemoved;

        RemovePhoneListener(ProfileContactVO contactVO, View toBeRemoved) {
            this.contactVO = contactVO;
            this.toBeRemoved = toBeRemoved;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            try {
                if (contactVO != null && contactVO.getContact_id() != null)
                    deletedContactsArray.put(contactVO.getContact_id());
                toBeRemoved.setVisibility(View.GONE);
                phoneLayout.removeView(toBeRemoved);
                addedPhone--;
                showMiniumFields();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Confirmed removal of an email row, following the same steps; the primary row never gets this
     * listener.
     */
    public class RemoveEmailListener implements DialogInterface.OnClickListener {
        private final ProfileContactVO contactVO;
        private final View toBeRemoved;


        RemoveEmailListener(ProfileContactVO contactVO, View toBeRemoved) {
            this.contactVO = contactVO;
            this.toBeRemoved = toBeRemoved;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            try {
                if (contactVO != null && contactVO.getContact_id() != null)
                    deletedContactsArray.put(contactVO.getContact_id());
                toBeRemoved.setVisibility(View.GONE);
                emailLayout.removeView(toBeRemoved);
                addedEmail--;
                showMiniumFields();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Saves an existing profile. A new picture is uploaded first, otherwise the stored picture
     * name is reused. The profile JSON with profile_id is posted, the response saved locally and
     * its status code returned.
     */
    public class UpdateProfileTask extends AsyncTask<Object, Void, Integer> {

        private JSONObject result;
        private String currentImageName;


        /**
         * Passes null when no new picture was picked, and doInBackground then falls back to the
         * image name read in onPreExecute.
         */
        private void execute() {
            String imgStr = null;
            if (isPicSet) {
                imgStr = getProfilePic(profileImage);
            }
            execute(imgStr);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isInEdit) {
                setRightActionBtn1Visible(false);
                showProgressBar();
            } else {
                btnDone.setText(getString(R.string.msg_saving));
                btnDone.setEnabled(false);
            }
            ProgressDialogFragment.createBuilder(ProfileActivity.this, getSupportFragmentManager())
                    .setMessage(R.string.please_wait)
                    .setTitle(getModuleName())
                    .setCancelable(true)
                    .setTag("tag_progress").show();
            // The current picture name is read from the image view tag on the UI thread before the
            // background step uses it.
            currentImageName = (String) imgProfile.getTag(R.id.imgProfile);
        }

        @Override
        protected Integer doInBackground(Object... params) {
            String imageName = "";
            try {

                // If the upload throws, imageName keeps "" and getProfileData leaves "pic" out of
                // the request.
                if (params[0] != null && !TextUtils.isEmpty(params[0].toString())) {
                    imageName = AccountsAPI.imageUpload(ProfileActivity.this, params[0].toString(), null, deviceKey);
                } else if (!TextUtils.isEmpty(currentImageName)) {
                    imageName = currentImageName;
                }

            } catch (JSONRPCException e) {
                e.printStackTrace();
            }
            JSONObject obj = getProfileData(imageName);
            try {
                obj.put("profile_id", profileId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The response is handed to ProfileSync whatever its status code.
            result = AccountsAPI.manageProfile(obj);
            new ProfileSync(EventEdgeApplication.EVENT_ID, profileId).saveProfile(result, false);
            int status = result.optInt("code");
            return status;
        }

        @Override
        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);

            ProgressDialogFragment fragment = (ProgressDialogFragment) getSupportFragmentManager()
                    .findFragmentByTag("tag_progress");
            if (fragment != null) {
                fragment.dismiss();
            }
            if (isInEdit) {
                setRightActionBtn1Visible(true);
                stopProgressBar();
            } else {
                btnDone.setText(getString(R.string.btn_done));
                btnDone.setEnabled(true);
            }

            setResult(RESULT_OK);
            // Status -1 from the first-run flow shows the no-network dialog; code 200 either
            // finishes with a message or, from login, goes through moveToDashboard; anything else
            // goes to the generic error handler.
            if (isFromLogin && status == -1) {
                SimpleDialogFragment.createBuilder(ProfileActivity.this,
                        getSupportFragmentManager()).setTitle(getModuleName())
                        .setMessage(R.string.signup_no_network)
                        .setPositiveButtonText(R.string.dialog_close).show();
            } else if (status == 200) {
                consumePoint();
                if (!isFromLogin) {
                    showMessage(ProfileActivity.this, getString(R.string.msg_profile_updated));
                    finish();
                } else {
                    moveToDashboard(profileId);
                }

            } else {
                ErrorsDAO.showResponseError(ProfileActivity.this, result, getModuleName());
            }

        }
    }

    /**
     * Loads the field settings before the form is built; the UI part either refills the form from
     * the stored profile or builds an empty one with its minimum rows.
     */
    public class GetProfileTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {

                new ProfileSync(EventEdgeApplication.EVENT_ID, profileId).
                        syncAndSaveProfileFieldSettings();
            } catch (Exception e) {

                e.printStackTrace();
            } finally {
                // The local settings are read in finally, so the form is still built from the last
                // saved settings when the sync throws.
                fieldSettings = ProfileDAO.getFieldSettings(EventEdgeApplication.EVENT_ID);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Enabling the Done button here is what lets the first-run user save once the form
            // exists.
            btnDone.setEnabled(true);
            if (isInEdit) {
                updateProfile();
            } else {
                init();
                showMiniumFields();
            }
        }
    }

    private class SocialTypeChangeListener implements AdapterView.OnItemSelectedListener {
        private final EditText editValue;


        SocialTypeChangeListener(EditText editValue) {
            this.editValue = editValue;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            String defaultPretext = null;
            int socialFieldId = 0;
            String previousDefaultText = null;
            // The position indexes the cached list from getSocialListArray, which is also the
            // adapter's data, so both stay in step.
            if (socialArraylist[i].equals(getString(R.string.social_type_choice_facebook))) {
                defaultPretext = FACEBOOK_DEFAULT_TEXT;
                socialFieldId = 11;
            } else if (socialArraylist[i].equals(getString(R.string.social_type_choice_twitter))) {
                defaultPretext = TWITTER_DEFAULT_TEXT;
                socialFieldId = 13;
            } else if (socialArraylist[i].equals(getString(R.string.social_type_choice_linkedIn))) {
                defaultPretext = LINKED_IN_DEFAULT_TEXT;
                socialFieldId = 12;
            } else if (socialArraylist[i].equals(getString(R.string.social_type_choice_google))) {
                defaultPretext = GOOGLE_PLUS_IN_DEFAULT_TEXT;
                socialFieldId = 14;
            }
            if (!TextUtils.isEmpty(defaultPretext)) {
                // R.id.ch_public is the key behind TAG_FIELD_REF_ID, under which addSocialItem
                // stored this watcher.
                SocialTextWatcher watcher = (SocialTextWatcher) editValue.getTag(R.id.ch_public);
                previousDefaultText = watcher.getDefaultText();
                watcher.setDefaultText(defaultPretext);
            }
            String val = "";
            if (!TextUtils.isEmpty(previousDefaultText))
                val = editValue.getText().toString().replaceAll(Pattern.quote(previousDefaultText), "");
            editValue.setText(defaultPretext + val);
            editValue.setSelection(editValue.length());
            // The field id tag is moved to the new type's setting so getFieldObject sends the
            // matching ftype; each listed type has a setting, so the lookup finds one.
            FieldSettingVO settingVO = getFiledSettingByType(socialFieldId);
            editValue.setTag(TAG_FIELD_ID, settingVO.getFieldId());

        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    /**
     * Keeps a social prefix at the start of an edit text. Any change that removes the prefix
     * resets the text to just the prefix, with the cursor after it. The colour is grey while only
     * the prefix (or less) is shown and black once more is typed.
     */
    private class SocialTextWatcher implements TextWatcher {
        private final EditText editText;
        private String defaultText;

        SocialTextWatcher(EditText editText, String defaultText) {
            this.editText = editText;
            this.defaultText = defaultText;
        }

        String getDefaultText() {
            return defaultText;
        }

        void setDefaultText(String defaultText) {
            this.defaultText = defaultText;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Example: deleting the "@" of "@handle" leaves "handle", which does not start with
            // "@", so the text becomes "@" and the rest is dropped. The setText here re-enters the
            // watcher, and that second call stops because the text now starts with the prefix.
            if (!charSequence.toString().startsWith(defaultText)) {
                editText.setText(defaultText);
                editText.setSelection(defaultText.length());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

            String text = editable.toString().trim();
            // Text is trimmed before comparing, so a prefix followed only by spaces still counts
            // as empty and stays grey.
            if (text.length() < defaultText.length() || text.equals(defaultText)) {
                editText.setTextColor(Color.GRAY);
            } else {
                editText.setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * Delete button handler: asks for confirmation with the field label, and only Yes runs the
     * given remove listener; Cancel just closes the dialog.
     */
    private class RemoveClickListener implements View.OnClickListener {
        private final Context context;
        private final DialogInterface.OnClickListener onSuccssClickListener;
        private final String fieldLabel;

        RemoveClickListener(Context context, DialogInterface.OnClickListener onSuccssClickListener,
                            String fieldLabel) {
            this.context = context;
            this.onSuccssClickListener = onSuccssClickListener;
            this.fieldLabel = fieldLabel;
        }

        @Override
        public void onClick(View view) {
            new AlertDialog.Builder(context).setMessage(
                    getString(R.string.profile_remove_field_message,
                            fieldLabel))
                    .setCancelable(true)
                    .setNegativeButton(R.string.alert_btn_cancel, null)
                    .setPositiveButton(R.string.alert_btn_yes, onSuccssClickListener)
                    .show();
        }
    }


}
