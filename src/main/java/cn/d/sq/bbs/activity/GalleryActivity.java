/*
 * Full-screen picture viewer for a topic: it reads the picture URL list and starting index from
 * the launching intent, shows the pictures in a gallery, and keeps mIndex and the "n/total" label
 * in step with the selected item. The toolbar buttons act on mIndex: save downloads the current
 * picture, share sends its URL, and previous/next move one step within bounds.
 */
package cn.d.sq.bbs.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.d.sq.bbs.R;
import cn.d.sq.bbs.adapter.TopicDetailPicAdapter;
import cn.d.sq.bbs.util.BitmapUtils;
import cn.d.sq.bbs.widget.PicGallery;

import java.util.ArrayList;

public class GalleryActivity extends BaseActivity {
	private static final String TAG = GalleryActivity.class.getSimpleName();

	private TopicDetailPicAdapter mAdapter;
	private PicGallery mPicGallery;
	private TextView mPicIndexTv;
	private int mIndex;
	private ArrayList<String> mPicList;
	private long mForumId;
	private long mTopicId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_detail_pic);
		Intent intent = getIntent();
		// Missing extras give index 0 and ids 0, and the list is null if "pics" is absent.
		mIndex = intent.getIntExtra("pic_index", 0);
		mPicList = intent.getStringArrayListExtra("pics");
		mForumId = intent.getLongExtra("forumId", 0);
		mTopicId = intent.getLongExtra("topicId", 0);
		initViews();
		
	}

	private void initViews() {
		ImageView back = (ImageView) findViewById(R.id.topic_detail_pic_back);
		ImageView download = (ImageView) findViewById(R.id.topic_detail_pic_save);
		ImageView share = (ImageView) findViewById(R.id.topic_detail_pic_share);
		ImageView previous = (ImageView) findViewById(R.id.topic_detail_pic_previous);
		ImageView next = (ImageView) findViewById(R.id.topic_detail_pic_next);
		mPicIndexTv = (TextView) findViewById(R.id.topic_detail_pic_index);
		back.setOnClickListener(mOnClickListener);
		download.setOnClickListener(mOnClickListener);
		share.setOnClickListener(mOnClickListener);
		previous.setOnClickListener(mOnClickListener);
		next.setOnClickListener(mOnClickListener);
		mPicGallery = (PicGallery) findViewById(R.id.topic_detail_pic_gallery);
		mAdapter = new TopicDetailPicAdapter(this, mPicList);
		mPicGallery.setAdapter(mAdapter);
		mPicGallery
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Swipes and setSelection calls both arrive here, so mIndex follows the
						// shown picture; for example, position 0 of 5 shows "1/5".
						mIndex = position;
						mPicIndexTv.setText(position + 1 + "/"
								+ mAdapter.getCount());

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		mPicGallery.setSelection(mIndex);
	}

	/**
	 * 点击事件响应
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		// Time of the last save click; it starts at 0, so the first save goes through.
		long saveTime = 0;

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.topic_detail_pic_back:
				finish();
				break;
			case R.id.topic_detail_pic_save:
				// 1秒内的重复点击不保存
				if (System.currentTimeMillis() - saveTime < 1000L) {
					saveTime = System.currentTimeMillis();
					break;
				}
				saveTime = System.currentTimeMillis();
				Toast.makeText(GalleryActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
				BitmapUtils.savePic(GalleryActivity.this,mPicList.get(mIndex));
				
				break;
			case R.id.topic_detail_pic_share:
				// Shares the URL string as text, not the image data.
				startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, mPicList.get(mIndex)));
				break;
			case R.id.topic_detail_pic_previous:
				// Moving only through setSelection lets onItemSelected update mIndex and the
				// label.
				if (mIndex > 0) {
					mPicGallery.setSelection(mIndex - 1);
				}
				break;
			case R.id.topic_detail_pic_next:
				// With 5 pictures, index 4 is the last one, so next does nothing there.
				if (mIndex >= 0 && mIndex < mAdapter.getCount() - 1) {
					mPicGallery.setSelection(mIndex + 1);
				}
				break;
			default:
				break;
			}

		}
	};

	@Override
	protected void doActivityResult(int requestCode, int resultCode,
			Intent data, Bundle extras) {

	}
}
