/*
 * Gives every subclass a public isValid flag that starts true and that isValid() returns.
 */
package cn.d.sq.bbs.data.to;

import com.dorrevik.android.base.data.model.Validable;

/**
 * 服务器TO数据for Json的基类，用于判断里面的json数据服务器端返回的是否有效
 */
public class ValidTO implements Validable {
	public boolean isValid = true;

	@Override
	public boolean isValid() {
		return isValid;
	}
}
