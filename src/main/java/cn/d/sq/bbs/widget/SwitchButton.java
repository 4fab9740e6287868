package cn.d.sq.bbs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * On/off switch of the settings screen.
 */
public class SwitchButton extends CheckBox {

    /**
     * Only the constructor used when inflating from layout XML is provided.
     */
    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
