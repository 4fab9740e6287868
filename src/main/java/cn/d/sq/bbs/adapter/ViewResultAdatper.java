/*
 * Binds topic results to a simple list in which each row shows only the member info text, while
 * the description and its hint are always hidden. Rows are reused through a ViewHolder kept in the
 * view's tag.
 */
package cn.d.sq.bbs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.d.sq.bbs.R;
import cn.d.sq.bbs.data.to.TopicTO;

import com.dorrevik.android.base.adapter.BaseListAdapter;
import com.dorrevik.android.base.data.model.IListLoader;

/**
 * 结果列表的adapter
 */
public class ViewResultAdatper extends BaseListAdapter<TopicTO> {

	// 打印用TAG
	private static final String TAG = ViewResultAdatper.class.getSimpleName();

	private Context mContext;

	/**
	 * 新建一个对象
	 * 
	 * @param context 上下文
	 */
	public ViewResultAdatper(Context context, IListLoader loader) {
		super(loader);
		mContext = context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final TopicTO to = getItem(position);
		ViewHolder vh = null;
		// A layout is inflated only for a new row; recycled rows reuse the holder from their tag.
		if (convertView == null) {
		    vh = new ViewHolder();   
		    convertView = LayoutInflater.from(mContext).inflate(R.layout.view_result_item, null);
		    vh.des = (TextView) convertView.findViewById(R.id.view_result_item_des);
		    vh.desHint = (TextView) convertView.findViewById(R.id.view_result_item_des_hint);
		    vh.name = (TextView) convertView.findViewById(R.id.view_result_item_name);
		    convertView.setTag(vh);
		}else{
			vh = (ViewHolder) convertView.getTag();
		}
		// des字段暂不显示
		vh.des.setVisibility(View.GONE);
		// The hint is hidden together with the description it accompanies.
		vh.desHint.setVisibility(View.GONE);
		// Only the member info is shown, not the topic title or content.
		vh.name.setText(to.getMemberInfo());
		return convertView;
	}
	
	static class ViewHolder {
		TextView des;
		TextView name;
		TextView desHint;
	}
}
