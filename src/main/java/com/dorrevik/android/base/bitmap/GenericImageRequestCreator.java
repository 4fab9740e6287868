/*
 * Stores the parameters for one image load and turns them into an ImageRequest on each create()
 * call. The request type is the same whichever scheme the Uri has, so one creator can serve both
 * network and local URIs. Each call builds a new request.
 */
package com.dorrevik.android.base.bitmap;

import android.graphics.Bitmap;
import android.net.Uri;

import com.dorrevik.android.base.data.Request;
import com.dorrevik.android.base.data.extra.ImageRequest;

/**
 * 自动根据uri来生成bitmap请求的接口，一般用于不确定具体行为但又可以根据uri来产生bitmap的情况，
 * 用于接口返回值中已经给定图片的uri, 但并不知道该uri是属于网络图片还是属于本地图片的情况
 */
public class GenericImageRequestCreator implements ImageRequestCreator {

  private final BitmapLoadedCallback mCallback;
  private final int mMaxWidth;
  private final int mMaxHeight;
  private final Bitmap.Config mConfig;
  private final BitmapDecorator mDecorator;
  private final boolean mIgnoreCacheExpiredTime;
  private final Uri mUri;

  public GenericImageRequestCreator(Uri uri, BitmapLoadedCallback callback, int maxWidth,
                                    int maxHeight ,boolean ignoreCacheExpiredTime) {
    // The short form passes null for both the decode config and the decorator.
    this(uri, callback, maxWidth, maxHeight, null,  null, ignoreCacheExpiredTime);
  }
  
  public GenericImageRequestCreator(Uri uri, BitmapLoadedCallback callback, int maxWidth,
      int maxHeight,Bitmap.Config config, BitmapDecorator decorator, boolean ignoreCacheExpiredTime) {
    mCallback = callback;
    mMaxWidth = maxWidth;
    mMaxHeight = maxHeight;
    mIgnoreCacheExpiredTime = ignoreCacheExpiredTime;
    mUri = uri;
    mConfig = config;
    mDecorator = decorator;
  }

  @Override
  public Request<Bitmap, byte[]> create() {
    ImageRequest request = new ImageRequest(mUri, mCallback, mMaxWidth, mMaxHeight, mConfig, mDecorator);
    // ImageRequest's constructor does not take the cache-expiry flag, so it is applied to each new
    // request through the setter.
    request.setIgnoreCacheExpiredTime(mIgnoreCacheExpiredTime);
    return request;
  }
}
