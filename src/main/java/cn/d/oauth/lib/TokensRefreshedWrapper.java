/*
 * Adapts TokensRefreshed to the acquired-tokens path: no requesting activity, and the echoed
 * options are dropped while tokens, code and message pass through.
 */
package cn.d.oauth.lib;

import android.os.Bundle;

/**
 * 刷新令牌的结果转换，回调给<code>TokensRefreshed</code>
 */
public class TokensRefreshedWrapper extends TokensAcquiredWrapper {

    public TokensRefreshedWrapper(final TokensRefreshed callback) {
        super(null, new TokensAcquired() {

            @Override
            public void acquiredTokenInfo(Tokens tokens, int errCode, String errMsg, Bundle options) {
                callback.onRefresh(tokens, errCode, errMsg);
            }
        });
    }
}
