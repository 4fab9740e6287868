/*
 * Caches the per-forum upload rules for images and for files, which are fetched through the app's
 * request queue. Each success callback overwrites its static field, and a failure leaves the
 * previous value. Until a result arrives the fields are null; in that case isSupportFileFormat
 * accepts any path with an extension and getFileUpLoad returns an empty string.
 */
package cn.d.sq.bbs.util;

import android.text.TextUtils;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.data.UriHelper;
import cn.d.sq.bbs.data.request.BaseJsonRequest;
import cn.d.sq.bbs.data.to.UploadInfoTO;

import com.dorrevik.android.base.data.AsyncCallback;

public class UploadFileUtil {
	public static UploadInfoTO mImageUploadInfoTO = null;
	public static UploadInfoTO mFileUploadInfoTO = null;
	/**
	 * 判断文件格式是否支持，未获取到上传信息时均视为支持
	 */
	public static boolean isSupportFileFormat(String filePath){
		if(!TextUtils.isEmpty(filePath)){
			int index = filePath.lastIndexOf('.');
			if( index >= 0){
				// The extension runs from the last '.', dot included, so "a.tar.gz" gives ".gz"; a
				// path with no '.' is rejected even when no list has been loaded.
				String ext = filePath.substring(index);
				ext = ext.toLowerCase();
				// A listed extension, with or without its leading dot, matches only as a whole.
				//没有可用的扩展名列表就不判断了
				if (mFileUploadInfoTO == null || TextUtils.isEmpty(mFileUploadInfoTO.getExpands())) {
					return true;
				} else if (("." + mFileUploadInfoTO.getExpands().replaceAll(",", ".") + ".").indexOf(ext + ".") > -1) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static void requestImageUploadInfo(long forumId){
		AsyncCallback<UploadInfoTO> callback = new AsyncCallback<UploadInfoTO>() {
			@Override
			public void onSuccess(UploadInfoTO result) {
				mImageUploadInfoTO = result;
			}
			@Override
			public void onFailure(Throwable e) {
			}
		};
		BaseJsonRequest<UploadInfoTO> request = UriHelper.getUploadInfoRequest(FrmApp.get(), callback, "img",forumId);
		request.setShouldCache(false);
		FrmApp.get().addRequest(request);
	}
	
	public static void requestFileUploadInfo(long forumId){
		AsyncCallback<UploadInfoTO> callback = new AsyncCallback<UploadInfoTO>() {
			@Override
			public void onSuccess(UploadInfoTO result) {
				mFileUploadInfoTO = result;
			}
			@Override
			public void onFailure(Throwable e) {
			}
		};
		BaseJsonRequest<UploadInfoTO> request = UriHelper.getUploadInfoRequest(FrmApp.get(), callback, "file",forumId);
		request.setShouldCache(false);
		FrmApp.get().addRequest(request);
	}
	
	public static String getFileUpLoad(){
		return mFileUploadInfoTO == null ? "" : mFileUploadInfoTO.getExpands();
	}
	
	public static UploadInfoTO getImageUploadInfo(){
		return mImageUploadInfoTO;
	}
	
	public static UploadInfoTO getFileUploadInfo(){
		return mFileUploadInfoTO;
	}
	
	public static void clearUploadInfoCache(){
		mFileUploadInfoTO = null;
		mImageUploadInfoTO = null;
	}
}
