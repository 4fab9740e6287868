/*
 * Draws a horizontal strip of post-type badges from a list of PostType items and rebuilds it
 * completely on each reDraw. A tag of 0 adds a white-text label on a colored background, a tag of
 * 1 adds an image, and any other tag adds nothing. Sizes and margins are scaled on the X axis
 * through FrmApp.
 */
package cn.d.sq.bbs.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.data.type.PostType;

import java.util.List;

/**
 * post type view , could add textview or imageview as you want
 */
public class PostTypeView extends LinearLayout {
    private final static String TAG = PostTypeView.class.getSimpleName();

    public PostTypeView(Context context) {
        super(context);
    }

    public PostTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * A null list just clears the strip. Items are added in list order.
     */
    public void reDraw(List<PostType> typeList) {
        removeAllViews();
        PostType postType ;
        if(null != typeList){
            for(int i=0; i<typeList.size(); i++){
                postType = typeList.get(i);
                if(postType.getTag() == 0){//add textview
                    appendTextView(postType);
                } else if(postType.getTag() == 1){//add imageview
                    appendImageView(postType);
                }
            }
        }
    }

    /**
     * Adds a square 25-unit image with 3-unit side margins. getBgColor is used as the drawable
     * resource here. A non-empty getText is parsed as an int and looked up as a color resource for
     * the background, and text that is not a number makes parseInt throw NumberFormatException.
     */
    private void appendImageView(PostType type){
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                FrmApp.get().getIntForScalX(25),
                FrmApp.get().getIntForScalX(25));
        ll.gravity = Gravity.CENTER_VERTICAL;
        ll.setMargins(FrmApp.get().getIntForScalX(3), 0, FrmApp.get().getIntForScalX(3), 0);
        ImageView iv = new ImageView(getContext());
        iv.setLayoutParams(ll);
        iv.setImageResource(type.getBgColor());
        if(!TextUtils.isEmpty(type.getText())){
            iv.setBackgroundColor(getContext().getResources().getColor(Integer.parseInt(type.getText())));
        }
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.addView(iv);
    }

    /**
     * Adds a 40 by 25 unit label with centered, 14-size white text. Its background color resource
     * id comes from getBgColor.
     */
    private void appendTextView(PostType type){
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                FrmApp.get().getIntForScalX(40),
                FrmApp.get().getIntForScalX(25));
        ll.gravity = Gravity.CENTER_VERTICAL;
        ll.setMargins(FrmApp.get().getIntForScalX(3), 0, FrmApp.get().getIntForScalX(3), 0);

        TextView tv = new TextView(getContext());
        tv.setLayoutParams(ll);
        tv.setTextSize(FrmApp.get().getTextSize(14));
        tv.setTextColor(getResources().getColor(R.color.font_white));
        tv.setBackgroundColor(getResources().getColor(type.getBgColor()));
        tv.setGravity(Gravity.CENTER);
        tv.setText(type.getText());
        this.addView(tv);
    }
}
