/*
 * Feeds a Gallery with one ImageView per picture url, each filling the gallery and scaled to fit.
 * Pictures go through the shared ImageLoader, which shows a placeholder while loading, for an
 * empty url and on failure, and caches them in memory and on disk.
 */
package cn.d.sq.bbs.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import cn.d.sq.bbs.R;

/**
 * A topic's pictures, one full-screen picture per gallery item. They load even in traffic-saving
 * mode, since the user asked for them by tapping a picture.
 */
@SuppressWarnings("deprecation")
public class TopicDetailPicAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<String> mUrls;
    private DisplayImageOptions mOptions;

    public TopicDetailPicAdapter(Context context, ArrayList<String> urls) {
        mContext = context;
        mUrls = urls;
        mOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_img)
                .showImageForEmptyUri(R.drawable.default_img)
                .showImageOnFail(R.drawable.default_img)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    @Override
    public int getCount() {
        return mUrls.size();
    }

    @Override
    public Object getItem(int position) {
        return mUrls.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay stable if the url list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are ImageViews made by this method, so the cast holds; a new view is
        // built only when none is passed in.
        ImageView iv = (ImageView) convertView;
        if (iv == null) {
            iv = new ImageView(mContext);
            iv.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT,
                    Gallery.LayoutParams.MATCH_PARENT));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        // This also runs for recycled views, so the loader replaces the previous url's picture in
        // the reused view.
        ImageLoader.getInstance().displayImage(mUrls.get(position), iv, mOptions);
        return iv;
    }
}
