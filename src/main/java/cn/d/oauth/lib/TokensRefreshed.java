/*
 * Receives refresh results: fresh tokens, or Tokens.EMPTY with an error code.
 */
package cn.d.oauth.lib;

/**
 * 刷新令牌之后的回调接口。errorCode小于等于0表示成功。
 */
public interface TokensRefreshed {

    public void onRefresh(Tokens tokens, int errorCode, String errMsg);
}
