/*
 * Builds LocalResImageRequest objects for one of two sources: the icon of an installed app,
 * addressed by package name through the app scheme, or a local file. The constructor fixes the
 * Uri, and create() picks the request's type parameter by checking that Uri's scheme.
 */
package com.dorrevik.android.base.bitmap;

import android.graphics.Bitmap;
import android.net.Uri;

import com.dorrevik.android.base.Contract;
import com.dorrevik.android.base.data.Request;
import com.dorrevik.android.base.data.extra.LocalResImageRequest;
import com.dorrevik.android.base.util.UriUtils;

import java.io.File;

/**
 * 本地图片的创建请求接口.
 */
public class LocalResImageRequestCreator implements  ImageRequestCreator{
	private final BitmapLoadedCallback mCallback;
	private final Uri mUri;
	private final int mMaxHeight;
	private final int mMaxWidth;
	private final BitmapDecorator mDecorator;
	
	public LocalResImageRequestCreator(String appPkgName,BitmapLoadedCallback callback,BitmapDecorator decorator){
		mCallback = callback;
		mUri = UriUtils.build(Contract.URI_APP_ICON_SCHEME, appPkgName, null);
		// The package-name constructor takes no size limits, so both maxima are 0.
		mMaxHeight = 0;
		mMaxWidth = 0;
		mDecorator = decorator;
	}
	
	public LocalResImageRequestCreator(File file, BitmapLoadedCallback callback, int maxHeight, int maxWidth, BitmapDecorator bitmapDecorator){
		mCallback = callback;
		mUri = Uri.fromFile(file);
		mMaxHeight = maxHeight;
		mMaxWidth = maxWidth;
		mDecorator = bitmapDecorator;
	}

	@Override
	public Request<Bitmap, ?> create() {
		LocalResImageRequest request = null;
		// Only Uris from the package-name constructor carry the app scheme; a file Uri takes the
		// byte[] branch. Both branches pass the same arguments, with height before width, and set
		// the cache-expiry flag to false.
		if(mUri.getScheme().equals(Contract.URI_APP_ICON_SCHEME)){ // 应用图标
			request = new LocalResImageRequest<Bitmap>(mUri, mCallback, mMaxHeight, mMaxWidth, null, mDecorator);
			request.setIgnoreCacheExpiredTime(false);
		} else {
			request = new LocalResImageRequest<byte[]>(mUri, mCallback, mMaxHeight, mMaxWidth, null, mDecorator);
			request.setIgnoreCacheExpiredTime(false);
		}
		return request;
	}

}
