/*
 * Shows a dialog that lists the parts of one video; tapping a part plays it and closes the dialog.
 * show() stores the part list and feature id in static fields and then adds a new instance through
 * the activity's fragment manager, so each instance reads whatever the latest call stored. build()
 * supplies the title, a layout holding the list and a Done button. onActivityCreated runs once
 * that view exists; it fills the list with part names and wires the click handler.
 */
package com.ralnevel.android.eventedge.videos;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.avast.android.dialogs.core.BaseDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.util.ArrayList;

public class VideoPartsFragmentDialog extends SimpleDialogFragment {

    /**
     * Fragment tag under which each dialog is added.
     */
    public static String TAG = "VideoPartsFragmentDialog";
    /**
     * These statics hold the arguments of the last show() call, and every instance reads them.
     * show() sets them before creating the dialog; they are null in a new process. The activity
     * is not kept; each instance uses its own.
     */
    private static ArrayList<VideoPartVO> partList;
    private static int featureId;

    public static void show(FragmentActivity cnt,
                            ArrayList<VideoPartVO> pList, int fId) {
        partList = pList;
        featureId = fId;
        new VideoPartsFragmentDialog().show(cnt
                .getSupportFragmentManager(), TAG);
    }

    @Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        // The inflated layout must contain R.id.listview, which onActivityCreated looks up.
        builder.setTitle(R.string.video_part_title);

        builder.setView(LayoutInflater.from(getActivity()).inflate(
                R.layout.videoparts_list_fragment, null));

        builder.setPositiveButton(R.string.alert_btn_done,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
        return builder;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A dialog that the system restores after the process ended was not opened by show(), so
        // it has no parts to list.
        if (partList == null) {
            dismiss();
            return;
        }

        // Names are copied into the array in list order, so list position pos maps to
        // partList.get(pos) in the click handler.
        String[] arrParts = new String[partList.size()];
        for (int i = 0; i < partList.size(); i++) {
            arrParts[i] = partList.get(i).getPartName();
        }
        ListView listView = (ListView) getView().findViewById(R.id.listview);
        listView.setAdapter(new popupAdapter(getActivity(), arrParts));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int pos, long id) {
                // Passes the tapped part's name and URL together with the stored feature id, then
                // closes the dialog.
                VideoListActivity.playVideo(getActivity(), partList.get(pos)
                                .getPartName(), partList.get(pos).getVideoURL(),
                        featureId);
                dismiss();
            }
        });
    }

    /**
     * Each row pairs a numbered label with a part name; the label counts from one.
     */
    public class popupAdapter extends ArrayAdapter<String> {

        Context context;
        String[] source;
        LayoutInflater inflater;

        public popupAdapter(Context context, String[] source) {
            super(context, R.layout.video_part_sorting_item, source);
            this.context = context;
            this.source = source;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused, and only its two texts are reset.
            if (convertView == null)
                convertView = inflater.inflate(
                        R.layout.video_part_sorting_item, null);

            // Declare Resources
            TextView txtContactTitle = (TextView) convertView
                    .findViewById(R.id.txtContactTitle);
            TextView txtvalue = (TextView) convertView
                    .findViewById(R.id.txtvalue);

            // Position 0 is formatted with 1, so the first row reads as part 1 in the video_part
            // string.
            txtContactTitle.setText(context.getString(R.string.video_part,
                    (position + 1)));
            txtvalue.setText(source[position]);
            return convertView;
        }

    }

}
