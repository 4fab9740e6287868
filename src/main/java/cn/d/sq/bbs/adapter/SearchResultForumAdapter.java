/*
 * Lists forums found by a search, highlighting the typed text in each name and letting the user
 * collect or uncollect a forum from its row. A marker tap sends an add or delete request at once
 * when logged in. When logged out it asks SearchResultActivity to log in and registers a listener
 * that repeats the toggle if the login result carries this adapter's request code. A server reply
 * with code 200 flips the item's hasCollected flag and swaps the marker. It then queues an update
 * of IS_FAV in the local all_forum table, whose success notifies observers of
 * URI_CHANGE_TABLE_ALL_FORUM.
 */
package cn.d.sq.bbs.adapter;

import android.content.ContentValues;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.activity.SearchResultActivity;
import cn.d.sq.bbs.data.UriHelper;
import cn.d.sq.bbs.data.request.BaseJsonRequest;
import cn.d.sq.bbs.data.to.ForumTO;
import cn.d.sq.bbs.data.to.SimpleMessageTO;
import cn.d.sq.bbs.db.DBHelper;
import cn.d.sq.bbs.util.LoginUtil;
import cn.d.sq.bbs.util.TextUtil;

import com.dorrevik.android.base.data.AsyncCallback;
import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.android.base.data.extra.SQLiteExecRequest;
import com.dorrevik.android.base.exception.AppSrvException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class SearchResultForumAdapter extends BaseAdapter {
    /**
     * Key and value put into the login bundle; onLoginResult acts only when the returned bundle
     * holds 1011 under this key. That ties a login result back to a collect tap from this adapter.
     */
    private final static String REQ_CODE_FOR_PICKER_SEARCH_RESULT_FORUM_KEY="REQ_CODE_FOR_PICKER_SEARCH_RESULT_FORUM_KEY";
    private final static int REQ_CODE_FOR_PICKER_SEARCH_RESULT_ITEM=1011;
    private final static String TAG = SearchResultForumAdapter.class.getSimpleName();
    private List<ForumTO> mFillData;
    private SearchResultActivity mActivity;
    private String mCurrentInputStr;

    public SearchResultForumAdapter(SearchResultActivity context,List<ForumTO> fillData,String currentInputStr) {
        mActivity = context;
        mFillData = fillData;
        mCurrentInputStr = currentInputStr;
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.default_forum_icon)
                .showImageForEmptyUri(R.drawable.default_forum_icon)
                .showImageOnFail(R.drawable.default_forum_icon)
                .cacheInMemory()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        imageLoader = ImageLoader.getInstance();
    }
    /**
     * Only swaps the references. The caller must call notifyDataSetChanged for the rows and their
     * highlighting to redraw.
     */
    public void setFillData(List<ForumTO> fillData,String currentInputStr) {
        mFillData = fillData;
        mCurrentInputStr = currentInputStr;
    }
    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be built before results arrive.
        return mFillData==null?0:mFillData.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position; getView reads rows from mFillData directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    class ViewHolder{
        TextView name;
        ImageView collect;
        ImageView icon;
    }
    DisplayImageOptions options;
    ImageLoader imageLoader;

    /**
     * Rows are recycled through ViewHolder. On every bind the name is highlighted against
     * mCurrentInputStr, and the marker listener is replaced so it captures this position's
     * ForumTO.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ForumTO to = mFillData.get(position);

        ViewHolder holder;
        if (convertView==null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_item_search_result_forum, null);

            holder.icon = (ImageView) convertView.findViewById(R.id.item_search_result_forum_icon);
            holder.name = (TextView) convertView.findViewById(R.id.item_search_result_forum_name);
            holder.collect = (ImageView) convertView.findViewById(R.id.item_search_result_forum_name_collect);

            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        imageLoader.displayImage(to.forumIcon, holder.icon, options);
        String textStr = to.forumName;
        TextUtil.setText(holder.name,textStr,mCurrentInputStr);
        TypedArray type = mActivity.obtainStyledAttributes(R.styleable.dl_custom_theme);

        // The marker reflects the flag at bind time; after a toggle the callbacks below set the
        // drawable directly on the captured ImageView.
        holder.collect.setImageDrawable(to.isCollected() ? type.getDrawable(R.styleable.dl_custom_theme_dlForumCollected) : type.getDrawable(R.styleable.dl_custom_theme_dlForumNotCollected));
        type.recycle();
        // Final copy so the anonymous listeners below can refer to the holder.
        final ViewHolder capturedHolder = holder;
        holder.collect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged in: the current flag decides between delete and add, and the request goes
                // out straight away.
                if(FrmApp.get().isLogined()){
                    //掉接口
                    if (to.isCollected()) {
                        delForum(to,capturedHolder.collect);
                    } else {
                        addForum(to, capturedHolder.collect);
                    }
                    return;
                }else{
                    // Logged out: the request code travels with the login attempt, and the toggle
                    // waits for the login listener below.
                    Bundle args = new Bundle();
                    args.putInt(REQ_CODE_FOR_PICKER_SEARCH_RESULT_FORUM_KEY, REQ_CODE_FOR_PICKER_SEARCH_RESULT_ITEM);
                    mActivity.provideItemTryLogin(args);
                    mActivity.setOnLoginListener(new SearchResultActivity.OnLoginListener() {
                        @Override
                        public void onLoginResult(Bundle opts) {
                            // A null bundle or a different request code means the login was not
                            // started by this tap, and nothing is toggled. The flag is read again
                            // at this point, when the login result arrives.
                            boolean isValidBinder = (opts != null) && (REQ_CODE_FOR_PICKER_SEARCH_RESULT_ITEM == opts.getInt(REQ_CODE_FOR_PICKER_SEARCH_RESULT_FORUM_KEY));
                            if (isValidBinder) {
                                if (to.isCollected()) {
                                    delForum(to,capturedHolder.collect);
                                } else {
                                    addForum(to,capturedHolder.collect);
                                }
                            }
                        }
                    });
                }
            }
        });
        return convertView;
    }
    /**
     * Queues the add-favourite request with caching turned off. The flag, marker and local table
     * change only when the callback sees a successful reply.
     */
    private void addForum(final ForumTO to,final ImageView imageView){

        DataCallback<SimpleMessageTO> simpleMessageTOCallback = new DataCallback<SimpleMessageTO>() {
            @Override
            public void onSuccess(SimpleMessageTO result) {
                String msg = result.getMsg();
                // Only code 200 changes state. Any other code leaves the flag and marker as they
                // were but still toasts the server's message.
                if (result.getCode() == 200L ) {
                    to.hasCollected = true;
                    TypedArray type = mActivity.obtainStyledAttributes(R.styleable.dl_custom_theme);
                    imageView.setImageDrawable(type.getDrawable(R.styleable.dl_custom_theme_dlForumCollected));
                    // Mirrors the server change in the local all_forum table.
                    SearchResultForumAdapter.this.insert(to);

                }
                if(!TextUtils.isEmpty(msg))
                    Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Throwable throwable) {
                // Server errors supply their own message, and other throwables use getMessage();
                // an empty message shows no toast. LoginUtil.checkExpired then sees the throwable
                // in both cases.
                if (throwable instanceof AppSrvException) {
                    String message=((AppSrvException)throwable).getmAppSrvMessage();
                    int status_code=((AppSrvException)throwable).getmAppSrvStatusCode();
                    if(!TextUtils.isEmpty(message))
                        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                } else {
                    String message=throwable.getMessage();
                    if(!TextUtils.isEmpty(message))
                        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                }
                LoginUtil.checkExpired(mActivity, throwable);
            }
        };

        BaseJsonRequest<SimpleMessageTO> req = UriHelper.getAddForumRequest(to.forumId, simpleMessageTOCallback);
        req.setShouldCache(false);
        FrmApp.get().addRequest(req);
    }

    /**
     * Mirror of addForum: on code 200 it clears hasCollected, shows the not-collected marker and
     * resets IS_FAV locally through delete. It shares the same toast and expiry handling on
     * failure.
     */
    private void delForum(final ForumTO to,final ImageView imageView){
        DataCallback<SimpleMessageTO> simpleMessageTOCallback = new DataCallback<SimpleMessageTO>() {
            @Override
            public void onSuccess(SimpleMessageTO result) {
                String msg = result.getMsg();
                if (result.getCode() == 200L ) {
                    to.hasCollected = false;
                    TypedArray type = mActivity.obtainStyledAttributes(R.styleable.dl_custom_theme);
                    imageView.setImageDrawable(type.getDrawable(R.styleable.dl_custom_theme_dlForumNotCollected));
                    SearchResultForumAdapter.this.delete(to);
                }
                if(!TextUtils.isEmpty(msg))
                    Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (throwable instanceof AppSrvException) {
                    String message=((AppSrvException)throwable).getmAppSrvMessage();
                    int status_code=((AppSrvException)throwable).getmAppSrvStatusCode();
                    if(!TextUtils.isEmpty(message))
                        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                } else {
                    String message=throwable.getMessage();
                    if(!TextUtils.isEmpty(message))
                        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                }
                LoginUtil.checkExpired(mActivity, throwable);
            }
        };
        BaseJsonRequest<SimpleMessageTO> req = UriHelper.getDelForumRequest(to.forumId, simpleMessageTOCallback);
        req.setShouldCache(false);
        FrmApp.get().addRequest(req);
    }
    /**
     * 将论坛记录标记为已收藏
     * @param model
     */
    private void insert(ForumTO model) {

        // Observers of the all_forum change URI are told only on success; a failed local update is
        // dropped with no message.
        AsyncCallback<Long> result = new AsyncCallback<Long>() {
            @Override
            public void onSuccess(Long aLong) {
                //更新成功通知监听
                mActivity.getContentResolver()
                        .notifyChange(UriHelper.URI_CHANGE_TABLE_ALL_FORUM, null);
            }
            @Override
            public void onFailure(Throwable throwable) {

            }
        };

        // Runs an UPDATE, not an insert. It sets IS_FAV to 1 for this forum and the current user,
        // matching only rows still at 0. A row that is already marked or missing changes nothing.
        // The bind arguments follow the placeholder order: forum id, then user id.
        String where = "FORUM_ID= ? and USER_ID= ? "+"and IS_FAV=0 ";
        String[] whereArgs = {String.valueOf(model.getForumId()), FrmApp.get().getUserIdStr()};

        ContentValues values = new ContentValues();
        values.put("IS_FAV", 1);

        // The request targets the all_forum table through DBHelper and passes
        // SQLiteDatabase.CONFLICT_IGNORE as the conflict algorithm.
        SQLiteExecRequest<Long> inSQLiteExecRequest = new SQLiteExecRequest<Long>(DBHelper.class.getName(),
                "all_forum", result, SQLiteExecRequest.ExecOp.UPDATE, values, where, whereArgs,SQLiteDatabase.CONFLICT_IGNORE);
        FrmApp.get().addRequest(inSQLiteExecRequest);
    }

    /**
     * 删除收藏
     * @param model
     */
    private void delete(ForumTO model)
    {
        AsyncCallback<Long> result = new AsyncCallback<Long>() {
            @Override
            public void onSuccess(Long aLong) {
                //删除成功通知监听
                mActivity.getContentResolver()
                        .notifyChange(UriHelper.URI_CHANGE_TABLE_ALL_FORUM, null);
            }
            @Override
            public void onFailure(Throwable throwable) {

            }
        };
        ContentValues values = new ContentValues();
        values.put("IS_FAV", 0);
        // The user id comes first here, matching USER_ID=? before FORUM_ID=? in the clause below.
        // Only rows with IS_FAV=1 are reset to 0.
        String[] whereArgs=new String[] {FrmApp.get().getUserIdStr(),String.valueOf(model.forumId)};
        SQLiteExecRequest<Long> inSQLiteExecRequest = new SQLiteExecRequest<Long>(DBHelper.class.getName(),
                "all_forum",
                result, SQLiteExecRequest.ExecOp.UPDATE,values,"USER_ID=?  and FORUM_ID=? and IS_FAV=1", whereArgs);
        FrmApp.get().addRequest(inSQLiteExecRequest);
    }
}
