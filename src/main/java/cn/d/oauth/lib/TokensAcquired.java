package cn.d.oauth.lib;

import android.os.Bundle;

/**
 * 获取令牌之后的回调接口。errCode小于等于0表示成功，4表示用户取消，其余为错误码。
 */
public interface TokensAcquired {

    /**
     * @param tokens 获取到的令牌，出错时为空令牌
     * @param errCode 错误码
     * @param errMsg 错误信息
     * @param options 请求令牌时传入的参数，原样返回
     */
    public void acquiredTokenInfo(Tokens tokens, int errCode, String errMsg, Bundle options);
}
