/*
 * Builds the speaker info tab. Into a vertical layout it adds one container per section, hosting
 * child fragments for videos, materials, a survey and custom fields, each only when enabled or
 * available. When no section ends up with content, a blank "no info" view is shown. When the host
 * activity listens for scroll, the tab adds a header placeholder at the top, reports its
 * ScrollView position with its tab index, and takes the shared header offset back through
 * adjustScroll. Speaker id, feature id and tab position arrive as arguments from the pager
 * adapter; onActivityCreated reads them before setValues builds the sections. reloadFragment
 * passes a survey id to the survey fragment, which it finds by tag.
 */
package com.ralnevel.android.eventedge.speakers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.materials.MaterialConnectedFragment;
import com.ralnevel.android.eventedge.materials.MaterialsDAO;
import com.ralnevel.android.eventedge.schedule.CustomFieldsFragment;
import com.ralnevel.android.eventedge.survey.ConnectedSurveyFragment;
import com.ralnevel.android.eventedge.survey.SurveyDAO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.videos.VideoFragment;
import com.ralnevel.android.eventedge.videos.VideosDAO;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.parallax.FragmentScrollListner;
import com.ralnevel.android.ui.parallax.ScrollableHeaderFragment;

public class SpeakerDetailsInfoFragment extends BaseFragment implements ViewTreeObserver.OnScrollChangedListener, ScrollableHeaderFragment {


    public static final String TAG = SpeakerDetailsInfoFragment.class.getSimpleName();

    private View view;
    /**
     * infoLayout receives the placeholder and section containers; content is what createEmptyView
     * clears and fills with the blank view.
     */
    private LinearLayout infoLayout,content;
    /**
     * Null when the host activity does not implement the listener; scroll is then not reported.
     */
    private FragmentScrollListner mFragmentScrollListner;

    private ScrollView scrollView;
    private int mTabPosition;
    private long speakerID;
    private String featureID;
    /**
     * Stays null when featureID is null; the delayed emptiness check in setValues reads it.
     */
    private CustomFieldsFragment customFieldsFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the views are looked up later in onActivityCreated.
        return inflater.inflate(R.layout.info_tab_content, container, false);
    }

    @Override
    public void onDestroyView() {
        if (scrollView != null) {
            // Removes the listener added in onActivityCreated so scroll changes stop reaching a
            // view that is gone.
            scrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        view = getView();
        content = (LinearLayout) view.findViewById(R.id.infoContent);
        infoLayout = (LinearLayout) view.findViewById(R.id.infoLayout);
        scrollView = (ScrollView) view.findViewById(R.id.inforScrollView);
        Bundle bundle = getArguments();
        // featureID is null when the activity had no speakerVO. setCustomField skips the custom
        // fields section then.
        speakerID = bundle.getLong("extra_speaker_id", 0);
        featureID = bundle.getString("extra_feature_id");

        if (getActivity() instanceof FragmentScrollListner){
            mFragmentScrollListner = (FragmentScrollListner) getActivity();
            // From here on, every scroll change of the ScrollView calls onScrollChanged.
            scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
            mTabPosition = bundle.getInt("extra_tab_position");

            View placeHolder = View.inflate(getActivity(), R.layout.view_header_placeholder, null);

            // Added first, so it is the top child and reserves room under the header; setValues
            // counts it as one expected child.
            infoLayout.addView(placeHolder);
        }

        // Sections are added in this order, so video shows above materials, survey and custom
        // fields.
        setValues();

    }


    private void setValues() {
        setVideo();
        setMaterials();
        setSurvey();
        setCustomField();

        if(infoLayout.getChildCount() > 0)  {
            // commit() runs asynchronously. The 100 ms delay lets the custom fields fragment
            // attach before hasChild is checked. The expected count means only the placeholder (if
            // any) and the custom fields container (if any) exist.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only the header placeholder and an empty custom fields container were added
                    int expected = (mFragmentScrollListner != null ? 1 : 0) + (customFieldsFragment != null ? 1 : 0);
                    if (infoLayout.getChildCount() == expected && (customFieldsFragment == null || ! customFieldsFragment.hasChild())) {
                        createEmptyView(content);
                    }
                }
            }, 100);
        } else {
            // No placeholder and no section was added, so the blank view is shown at once.
            createEmptyView(content);
        }
    }

    // Material integration


    private void setMaterials() {
        // Materials appear only when feature 11 is enabled and material exists for this speaker
        // under module 4.
        if (CommonsDAO.hasFeature(11)){
            boolean materialAvailable = MaterialsDAO.isMaterialAvailableForModule(speakerID, 4);

            if (materialAvailable) {
                int containerId = com.facebook.R.id.homeAsUp;

                LinearLayout layout1 = new LinearLayout(getActivity());
                LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                // The child transaction's replace looks up this id, so the container must carry it
                // once added.
                layout1.setId(containerId);

                Bundle args = new Bundle();
                args.putLong("id", speakerID);
                args.putInt("module", 4);

                MaterialConnectedFragment f = new MaterialConnectedFragment();
                f.setArguments(args);

                android.support.v4.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(containerId, f);
                transaction.commit();

                // Commit is asynchronous, so adding the container after commit still happens
                // before the transaction runs and finds it.
                infoLayout.addView(layout1, mParams);
            }
        }
    }

    // End of Material integration


    private void setVideo() {

        // Videos appear only when feature 6 is enabled and a video exists for this speaker under
        // module 4.
        if (CommonsDAO.hasFeature(6)){
            boolean videoAvailable = VideosDAO.isVideoAvailableForModule(speakerID, 4);

            if (videoAvailable) {
                int containerId = 1;

                LinearLayout layout = new LinearLayout(getActivity());
                LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layout.setId(containerId);
                layout.setContentDescription("Video Layout");

                Bundle args = new Bundle();
                args.putLong("id", speakerID);
                args.putInt("module", 4);

                VideoFragment f = new VideoFragment();
                f.setArguments(args);

                // This transaction goes through the child manager, so the container id 1 is
                // looked up in this fragment's view hierarchy.
                android.support.v4.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(containerId, f);
                transaction.commit();

                // As with materials, the container joins the layout before the committed
                // transaction executes.
                infoLayout.addView(layout, mParams);
            }
        }
    }



    // Survey integration


    private void setSurvey() {
        // Without feature 12 no survey section is built and reloadFragment finds nothing.
        if (!CommonsDAO.hasFeature(12)) {
            return;
        }

        boolean surveyAvailable = SurveyDAO.isSurveyAvailableForModule(speakerID, 4);

        if (surveyAvailable) {
            int containerId = R.id.abs__action_bar;

            LinearLayout layout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            layout.setId(containerId);

            android.support.v4.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // The tag lets reloadFragment find this fragment later.
            transaction.replace(containerId, ConnectedSurveyFragment.newIntance(4, speakerID), ConnectedSurveyFragment.TAG);
            transaction.commit();

            infoLayout.addView(layout, mParams);
        }
    }


    private void createEmptyView( ViewGroup view) {
        // Use blank view
        view.removeAllViews();
        // With a parent given, inflate returns the parent, so the view lookups below search the
        // whole container.
        View blankView = getActivity().getLayoutInflater().inflate(R.layout.blank_view, view);
        ImageView imageView = (ImageView) (blankView.findViewById(R.id.img_blank));
        TextView errorMessage = (TextView) blankView.findViewById(R.id.txt_err);

        imageView.setImageResource(R.drawable.blank_about_indicator);

        errorMessage.setText(getString(R.string.noinfo));

        // Top padding of one header height keeps the message below the parallax header.
        blankView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.header_height), 0, 0);
    }


    private void setCustomField() {
        if (featureID == null) {
            return;
        }
        int containerId = R.id.abs__action_bar_container;

        LinearLayout layout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        layout.setId(containerId);

        // The feature id string is parsed to an int for the custom fields lookup.
        customFieldsFragment =  CustomFieldsFragment.getCustomFieldsFragment(Integer.parseInt(featureID),speakerID+"");

        android.support.v4.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(containerId, customFieldsFragment);
        transaction.commit();

        infoLayout.addView(layout, mParams);
    }


    public void reloadFragment(long surveyId) {

        // Null when no survey section was added, in which case the reload does nothing.
        Fragment entry = getChildFragmentManager().findFragmentByTag(ConnectedSurveyFragment.TAG);

        if (entry != null) {
            ((ConnectedSurveyFragment) entry).reloadFragment(surveyId);
        }

    }



    // Parallax
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void adjustScroll(int scrollHeight, int headerTranslation) {
        // Returns early when called before onActivityCreated has set the scroll view.
        if (scrollView == null) return;
        // Example: a header translation of -144 scrolls this tab to 144, so its content lines up
        // with the header.
        scrollView.setScrollY(-headerTranslation);
    }

    @Override
    public void onScrollChanged() {
        if (mFragmentScrollListner != null) {
            // Only the ScrollView offset and tab index carry meaning; the activity uses the index
            // to ignore tabs that are not current.
            mFragmentScrollListner.onScroll(null, scrollView.getScrollY(), mTabPosition, 0);
        }
    }


}
