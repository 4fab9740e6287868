/*
 * Feeds a sticky-header list of forums grouped by the upper-cased first character of each item's
 * py3 string, with any character outside A–Z grouped under "#". getHeaderId and getHeaderView work
 * out the group from the item at each position. refresh() separately builds a letter-to-position
 * map and a sections array, exposed through getAlphaIndexer and getSections, and must be called
 * again whenever mItems changes. Each row shows the forum icon, name and a collected marker;
 * tapping the marker hands off to the login listener or toggles the favourite through DbUtils.
 */
package cn.d.sq.bbs.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.R;
import cn.d.sq.bbs.data.to.ForumTO;
import cn.d.sq.bbs.util.CommonUtil;
import cn.d.sq.bbs.util.DbUtils;
import cn.d.sq.bbs.util.ToastFactory;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RightForumAdapter extends BaseAdapter implements StickyListHeadersAdapter {
	
	private final static String TAG = RightForumAdapter.class.getSimpleName();
	
	/**
	 * Null until refresh() runs. Maps each first letter, or "#", to the position where its run
	 * starts; if the same key starts more than one run, the last run's position wins.
	 */
	private HashMap<String, Integer> alphaIndexer;// 存放存在的汉语拼音首字母和与之对应的列表位置  


	/**
	 * Same length as mItems; an entry is set only where the first character differs from the
	 * previous item's and stays null elsewhere.
	 */
	private String[] sections;// 存放存在的汉语拼音首字母  

	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<ForumTO> mItems;

	/**
	 * 表头的测量高度
	 */
	private int mHeaderHeight;
    /**
     * Called for a marker tap while logged out; the click handler calls it with no null check, so
     * it must be set before the list can be tapped.
     */
    private View.OnClickListener mLoginListener;
    public void setLoginListener(View.OnClickListener listener) {
        this.mLoginListener = listener;
    }

	public RightForumAdapter(Context context, ArrayList<ForumTO> items) {
		super();
		this.mContext = context;
		this.mItems = items;

		this.mInflater = (LayoutInflater) mContext
				.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        // Shared by every row: the default forum icon is shown while loading, for an empty URI and
        // on failure, and loaded images are cached in memory and on disk as RGB_565.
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
	 * Walks mItems once, marking each position whose first character differs from the one before.
	 * Every py3 must be non-empty or substring throws. Example with py3 "abc", "alt", "bd", "9x":
	 * the characters are A, A, B, 9, so the map becomes A→0, B→2, #→3 and sections becomes A,
	 * null, B, #.
	 */
	public void refresh() {
		int size = mItems.size();
		String currentStr;
		String previousStr;  
		alphaIndexer = new HashMap<String, Integer>();   
		sections = new String[mItems.size()];
		Pattern pattern = Pattern.compile("[A-Z]+");
		for (int i = 0; i < size; i++) {
			// 当前汉语拼音首字母  
			currentStr = mItems.get(i).py3.substring(0, 1).toUpperCase();
			// 上一个汉语拼音首字母，如果不存在为" "  
			previousStr = (i - 1) >= 0 ? mItems.get(i-1).py3.substring(0, 1).toUpperCase() : " ";
			// The raw characters are compared, so items starting 1 then 2 each open a run and "#"
			// ends up at the later one.
			if (!previousStr.equals(currentStr)) {
				String name = mItems.get(i).py3.substring(0, 1).toUpperCase();
				//首字母为字母的按照正常逻辑处理，否则一律标识为#
				if(pattern.matcher(name).matches()){
					this.alphaIndexer.put(name, i);
					this.sections[i] = name;  
				}else{
					this.alphaIndexer.put("#", i);
					this.sections[i] = "#";
				}

			}
		}

	}

	public HashMap<String, Integer> getAlphaIndexer() {  
		return  alphaIndexer;  
	}  

	public String[] getSections() {  
		return  sections;  
	}  
	
	@Override
	public int getCount() {

		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int id) {
		return id;
	}
	
	class ViewHolder {
		ImageView isCollectedIv;
		ImageView forumIconIv;
		TextView forumNameTv;

	}


    DisplayImageOptions options;
    ImageLoader imageLoader;

    /**
     * Rows are recycled through ViewHolder. The click listener is replaced on every bind, so it
     * always acts on the ForumTO now at this position.
     */
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder mHolder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.sliding_right_item, null);
			mHolder = new ViewHolder();
			// 初始化ViewHolder里面的控件和布局
			mHolder.forumIconIv = (ImageView) convertView
					.findViewById(R.id.sliding_right_item_icon);
			mHolder.forumNameTv = (TextView) convertView
					.findViewById(R.id.sliding_right_item_name);
			mHolder.isCollectedIv = (ImageView) convertView
					.findViewById(R.id.sliding_right_item_tag);
			// 将ViewHolder存入到convertView中
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		final ForumTO to = mItems.get(position);
		imageLoader.displayImage(to.forumIcon, mHolder.forumIconIv, options);
		mHolder.forumNameTv.setText(to.forumName);
        // Index 3 of dl_custom_theme is the collected icon and index 11 the not-collected icon.
        TypedArray type = mContext.obtainStyledAttributes(R.styleable.dl_custom_theme);

        mHolder.isCollectedIv.setImageDrawable(to.isCollected()?type.getDrawable(R.styleable.dl_custom_theme_dlForumCollected):type.getDrawable(R.styleable.dl_custom_theme_dlForumNotCollected));
        type.recycle();
        mHolder.isCollectedIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: logged-out goes to mLoginListener, then no network shows a
                // toast, and only then is the favourite toggled. The marker drawable is not
                // changed here.
                if (!FrmApp.get().isLogined()) {
                    // 未登录时交给登录监听处理
                    mLoginListener.onClick(v);
                    return;
                }
                if (!CommonUtil.isNetworkAvailable(mContext)) {
                    ToastFactory.showToast(mContext,mContext.getString(R.string.toast_no_aviliable_network));
                    return;
                }
                if (to.isCollected()) {
                    DbUtils.cancelFavoriteForum(mContext,to.forumId,true);
                } else {
                    DbUtils.addFavoriteForum(mContext, to.forumId, true);
                }
            }
        });

		return convertView;
	}

	class HeaderViewHolder {
		TextView header_title;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		final HeaderViewHolder mHolder;

		if (convertView == null) {
			mHolder =new HeaderViewHolder();
			convertView = mInflater.inflate(R.layout.list_title_right, parent, false);

			// measure(0, 0) passes UNSPECIFIED specs, giving the header's natural height. It is
			// taken only when a header is inflated, so getHeaderHeight returns 0 before the first
			// one.
			convertView.measure(0, 0);
			mHeaderHeight = convertView.getMeasuredHeight();

			mHolder.header_title = (TextView) convertView.findViewById(R.id.list_title);

			convertView.setTag(mHolder);
		} else {
			mHolder = (HeaderViewHolder) convertView.getTag();
		}

		// 通过item找到汉字首字母,并放到表头展示
		String title = mItems.get(position).py3.substring(0, 1).toUpperCase();
		//同样首字母不为英文字母的，一律以#展示
		Pattern pattern = Pattern.compile("[A-Z]+");
		Matcher m = pattern.matcher(title);
		if(m.matches()){
			mHolder.header_title.setText(title);  
		}else{
			mHolder.header_title.setText("#"); 
		}

		return convertView;
	}

	/**
	 * Items sharing a first letter get one id, so the list draws one header per group. A
	 * one-character string's hashCode equals its char code, so A gives 65 and every non-letter
	 * start gives "#", 35. Groups stay together only if mItems is sorted by first letter.
	 */
	@Override
	public long getHeaderId(int position) {
		// 数据都是以首字母排序的，把同样首字母内容的id都设为一样的
		String title = mItems.get(position).py3.substring(0, 1).toUpperCase();
		Pattern pattern = Pattern.compile("[A-Z]+");
		Matcher m = pattern.matcher(title);
		if(m.matches()){
			return mItems.get(position).py3.substring(0, 1).toUpperCase().hashCode();
		}
		return "#".hashCode();
	}
	public int getHeaderHeight() {
		return mHeaderHeight;
	}
}
