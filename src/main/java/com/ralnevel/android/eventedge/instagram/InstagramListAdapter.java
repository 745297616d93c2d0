package com.ralnevel.android.eventedge.instagram;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.remotebitmap.RemoteBitmapDescriptor;

import java.util.ArrayList;

/**
 * List adapter showing Instagram image thumbnails as square cells.
 *
 */
public class InstagramListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private RemoteBitmapDescriptor imageDescriptor;
    private ArrayList<ImageVO> list;
    private Context context;
    private ArrayList<Integer> animationDoneList = null;
    private int widhtImage=0;

    public InstagramListAdapter(Context context, RemoteBitmapCallback callback,int widhtImage) {
        animationDoneList = new ArrayList<Integer>();
        this.inflater = LayoutInflater.from(context);
        imageDescriptor = new RemoteBitmapDescriptor(context, callback, null, null, false, "");
        list = new ArrayList<ImageVO>();
        this.context = context;
        this.widhtImage=widhtImage;
    }

    /**
     * Only replaces the reference; the view does not refresh until the adapter is notified of the
     * change.
     */
    public void setList(ArrayList<ImageVO> list) {
        this.list = list;
    }

    public RemoteBitmapDescriptor getImageDescriptor() {
        return imageDescriptor;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    public int getCount() {
        return list.size();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    public Object getItem(int position) {
        return list.get(position);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId(int position) {
        // The position is the ID, so IDs do not stay with an item when the list changes.
        return position;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        /* Initialize view holder object */
        ViewHolder holder = new ViewHolder();

        /*
         * Inflate a row. If convertView is not null then a row is being reused
         * otherwise a new one is inflated.
         */
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.instagram_image_item, null);
            convertView.setTag(holder);
            /*
             * Get references to the UI components and attach them to a view
             * holder object.
             */
            holder.image = (ImageView) convertView.findViewById(R.id.gal_image);
            convertView.setLayoutParams(new AbsListView.LayoutParams(widhtImage,widhtImage));
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Bitmap bmp = null;
        String url = list.get(position).getImagethumb();
        /* Get thumb nail. */
        if (!TextUtils.isEmpty(url)) {
            bmp = EventEdgeApplication.imageHandler.getRemoteImage(url, imageDescriptor, 0);

            // Animate each image only once, and only above API level 10.
            if (bmp != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                // The URL's hash is the key, so two URLs with equal hashes share one entry and
                // only the first of them animates.
                int hashCode = url.hashCode();
                // The list grows by one entry per distinct URL shown, and only clearAnimation()
                // empties it, so an image fades in once until then.
                if (!animationDoneList.contains(hashCode)) {
                    animationDoneList.add(hashCode);
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.photo_load);
                    holder.image.startAnimation(animation);
                }
            }
        }
        // bmp is null when the URL is empty or the image is not yet available, so a reused cell is
        // blanked rather than keeping the previous row's picture.
        holder.image.setImageBitmap(bmp);
        return convertView;
    }

    public void clearAnimation() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            if (animationDoneList != null) {
                animationDoneList.clear();
            }
        }
    }


    /**
     * Holder class for row UI objects.
     *
     *
     */
    private class ViewHolder{
        ImageView image;
    }
}
