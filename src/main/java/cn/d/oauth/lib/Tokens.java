/*
 * Immutable token holder whose lifetime is stored as an absolute expiry time, so the remaining
 * seconds shrink as the clock moves.
 */
package cn.d.oauth.lib;

/**
 * 获取到的平台令牌：账号名、用户mid、access token及其有效期
 */
public class Tokens {

    /** 出错或取消时回调的空令牌 */
    static final Tokens EMPTY = new Tokens("", 0, "", 0);

    private final String mAccountName;
    private final long mAuthMid;
    private final String mAuthAccessToken;
    // 过期时刻（毫秒），剩余有效期随时间减少
    private final long mExpiresAt;

    Tokens(String accountName, long authMid, String authAccessToken, long authExpiresIn) {
        mAccountName = accountName;
        mAuthMid = authMid;
        mAuthAccessToken = authAccessToken;
        // Seconds become milliseconds from now: 7200 gives now plus 7,200,000 ms.
        mExpiresAt = System.currentTimeMillis() + authExpiresIn * 1000L;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public long getAuthMid() {
        return mAuthMid;
    }

    public String getAuthAccessToken() {
        return mAuthAccessToken;
    }

    /**
     * @return 剩余有效期（秒）
     */
    public long getAuthExpiresIn() {
        // Thirty minutes after that construction this returns 5400; partial seconds are truncated,
        // and a passed expiry gives 0, as EMPTY does.
        return Math.max(0L, (mExpiresAt - System.currentTimeMillis()) / 1000L);
    }
}
