/*
 * Lets the user choose which new posts to see, using three options (collected-forum, installed and
 * all-new) stored as booleans in a Settings store named bbs.settings. The flags are loaded once at
 * construction into fields, toggled in memory by the checkbox handlers, and redrawn through
 * invalidate. They are written back only by save when OK is tapped. Cancel, a tap outside or the
 * back key closes the dialog without saving.
 */
package cn.d.sq.bbs.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

import cn.d.sq.bbs.R;

import com.dorrevik.android.base.util.Settings;

/**
 * 个性化设置dialog控件
 */
public class PersonalizeDialog {
    private AlertDialog.Builder mBuilder;
    private final static String TAG = PersonalizeDialog.class.getSimpleName();

    private Dialog mDialog;
    private Context mContext;

    private View mCancelButton;
    private View mOkButton;
    private View mContentView;
    private CheckBox mCollectedForumPostsCheckbox;
    private CheckBox mInstalledPostsCheckbox;
    private CheckBox mAllNewPostsCheckbox;
    private Settings mSettings;

    /**
     * In-memory copies of the three settings. The checkboxes are always reset to these values, not
     * left in their own toggled state.
     */
    boolean mCollectedForumPostsTag = false;
    boolean mInstalledPostsTag = false;
    boolean mAllNewPostsTag = false;


    private PersonalizeDialog(Context context){
        mContext = context;
        mDialog = new Dialog(context, R.style.PersonalizeDialog);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setCancelable(true);
        init();
    }

    /**
     * Example: a fresh store returns false for all three keys, so both specific flags are false.
     * All-new is then switched on and written to the store immediately, before any save.
     */
    private void init() {
        mSettings = new Settings(mContext, "bbs.settings");
        mCollectedForumPostsTag = mSettings.getBoolean("SETTINGS_KEY_COLLECTION_FORUM_TOPIC", false);
        mInstalledPostsTag = mSettings.getBoolean("SETTINGS_KEY_INSTALLED_TOPIC", false);
        mAllNewPostsTag = mSettings.getBoolean("SETTINGS_KEY_ALL_TOPIC", false);
        //default 显示全部新帖
        if(!mCollectedForumPostsTag &&  !mInstalledPostsTag){
            mAllNewPostsTag = true;
            mSettings.setBoolean("SETTINGS_KEY_ALL_TOPIC", true);
        }
    }

    public static PersonalizeDialog getInstance(Context context){
        return new PersonalizeDialog(context);
    }

    public void show(){
        if(mDialog != null && !mDialog.isShowing()){
            mDialog.show();
            Window window = mDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            window.setContentView(R.layout.dialog_personalize);
            initViews(window);
        }
    }

    public void dismiss(){
        if(mDialog != null && mDialog.isShowing()){
            mDialog.dismiss();
        }
    }

    /**
     * Runs after every checkbox click so that flags cleared by a handler are shown too, not only
     * the one that was tapped.
     */
    private void invalidate() {
        mCollectedForumPostsCheckbox.setChecked(mCollectedForumPostsTag);
        mInstalledPostsCheckbox.setChecked(mInstalledPostsTag);
        mAllNewPostsCheckbox.setChecked(mAllNewPostsTag);
    }

    private void initViews(final Window window) {
        mCancelButton = window.findViewById(R.id.dialog_persionaliz_cancel);
        mCancelButton.setOnClickListener(mOnClickListener);

        mOkButton = window.findViewById(R.id.dialog_persionaliz_ok);
        mOkButton.setOnClickListener(mOnClickListener);

        mCollectedForumPostsCheckbox = (CheckBox) window.findViewById(R.id.dialog_personaliz_check_1_cb);
        mCollectedForumPostsCheckbox.setChecked(mCollectedForumPostsTag);
        mCollectedForumPostsCheckbox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Turning a specific option on clears all-new. Turning it off leaves all-new
                // unchanged, so all three can end up false.
                mCollectedForumPostsTag = !mCollectedForumPostsTag;
                if(mCollectedForumPostsTag){
                    mAllNewPostsTag = false;
                }
                invalidate();
            }
        });


        mInstalledPostsCheckbox = (CheckBox) window.findViewById(R.id.dialog_personaliz_check_2_cb);
        mInstalledPostsCheckbox.setChecked(mInstalledPostsTag);
        mInstalledPostsCheckbox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mInstalledPostsTag = !mInstalledPostsTag;
                if(mInstalledPostsTag){
                    mAllNewPostsTag = false;
                }
                invalidate();
            }
        });

        mAllNewPostsCheckbox = (CheckBox) window.findViewById(R.id.dialog_personaliz_check_3_cb);
        mAllNewPostsCheckbox.setChecked(mAllNewPostsTag);
        mAllNewPostsCheckbox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Turning all-new on clears both specific options. Turning it off while both are
                // already false leaves all three false. save would store that state, and the next
                // construction switches all-new back on in init.
                mAllNewPostsTag = !mAllNewPostsTag;
                if(mAllNewPostsTag){
                    mCollectedForumPostsTag = false;
                    mInstalledPostsTag = false;
                }
                invalidate();
            }
        });
    }

    /**
     * Writes all three flags, including any that another checkbox's handler cleared.
     */
    private void save() {
        mSettings.setBoolean("SETTINGS_KEY_ALL_TOPIC", mAllNewPostsTag);
        mSettings.setBoolean("SETTINGS_KEY_COLLECTION_FORUM_TOPIC", mCollectedForumPostsTag);
        mSettings.setBoolean("SETTINGS_KEY_INSTALLED_TOPIC", mInstalledPostsTag);
    }

    /**
     * Shared by the cancel and OK buttons and dispatched by view id. Cancel leaves the store
     * untouched, but the in-memory flags keep their toggles for a later show of this same
     * instance.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                case R.id.dialog_persionaliz_cancel:
                    dismiss();
                    break;
                case R.id.dialog_persionaliz_ok:
                    save();
                    dismiss();
                    break;
                default:
                    break;
            }

        }
    };

}
