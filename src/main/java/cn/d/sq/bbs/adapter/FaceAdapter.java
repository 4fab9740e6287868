/*
 * Serves one page of emoticons: the slice of ExpressionSpan.EXP_CODE values from startPosition up
 * to but not including endPosition. Each one is drawn as a square image cell a sixth of the screen
 * wide.
 */
package cn.d.sq.bbs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.ubb.ExpressionSpan;

public class FaceAdapter extends BaseAdapter {
    private Context mContext;
    private int mStartPosition = -1;
    private int mEndPosition = -1;

    public FaceAdapter(Context context, int startPosition, int endPosition) {
        mContext = context;
        this.mStartPosition = startPosition;
        this.mEndPosition = endPosition;
    }

    @Override
    public int getCount() {
        // The slice is half-open: start 20 and end 40 give 20 cells, and position 3 shows
        // values()[23].
        return mEndPosition - mStartPosition;
    }

    @Override
    public Object getItem(int position) {
    	// Returns null for an index before the start or a position past the count, instead of
    	// throwing.
    	return (mStartPosition + position >= 0 && position < getCount()) ? 
    			ExpressionSpan.EXP_CODE.values()[mStartPosition + position] : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.face_item, null);
            holder.faceIv = (ImageView) convertView.findViewById(R.id.face_item_iv);
            holder.faceLayout = (LinearLayout) convertView.findViewById(R.id.face_item_layout);
            // Width and height are both screenWidth / 6, e.g. 180 pixels on a screen 1080 pixels
            // wide.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FrmApp.get().getScreenWidth() / 6 , FrmApp.get().getScreenWidth() / 6);
            holder.faceLayout.setLayoutParams(params);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.faceIv.setImageResource(ExpressionSpan.EXP_CODE.values()[mStartPosition + position].getResId());

        return convertView;
    }

    class ViewHolder {
        ImageView faceIv;
        LinearLayout faceLayout;
    }
}
