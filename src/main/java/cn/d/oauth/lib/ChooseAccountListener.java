package cn.d.oauth.lib;

import android.accounts.Account;

/**
 * <p>
 * 选择账号的回调接口。若选择某个具体账号，将回调<code>selected</code>方法；若选择<code>添加账号</code>，将回调
 * <code>createNew</code>方法；若用户主动取消登录，则回调<code>cancel</code>方法。
 */
public interface ChooseAccountListener {

    /**
     * 选择某个具体账号之后的回调
     * @param account
     */
    public void selected(Account account);

    /**
     * 创建账号的回调
     */
    public void createNew();

    /**
     * 取消选择的回调
     */
    public void cancel();
}
