/*
 * Fetches and caches the current member's permissions for one forum. requestPerm does nothing when
 * the user is logged out or when PermType already finds cached permissions for the forum.
 * Otherwise it queues a server request, and the result is flattened into a string array stored in
 * the .forum.perm settings. The caller's Runnable is posted through FrmApp only after that store.
 */
package cn.d.sq.bbs.util;

import android.app.Activity;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.data.UriHelper;
import cn.d.sq.bbs.data.request.BaseJsonRequest;
import cn.d.sq.bbs.data.to.MemberForumPermTO;
import cn.d.sq.bbs.data.type.PermType;

import com.dorrevik.android.base.data.AsyncCallback;
import com.dorrevik.android.base.util.Settings;

public class PermUtil {
    private static final String TAG = PermUtil.class.getSimpleName();

    /**
     * 请求用户对指定版块的权限信息
     */
    public static void requestPerm(final Activity act, final long forumId, final Runnable asyncCallback) {
        if (FrmApp.get().isLogined()) {
            MemberForumPermTO memberForumPerms = PermType.getForumPermFromSetting(act, forumId);

            if (memberForumPerms == null) {
                AsyncCallback<MemberForumPermTO> callback = new AsyncCallback<MemberForumPermTO>() {
                    @Override
                    public void onSuccess(MemberForumPermTO result) {
                        // The array follows the order of getAvailablePermTypes, and a type missing
                        // from the reply is stored as 0. Example: three types and a reply holding
                        // only the second as 1 give {"0","1","0"}.
                        PermType[] pts = PermType.getAvailablePermTypes();
                        String[] perms = new String[pts.length];
                        for (int i = 0; i < pts.length; ++i) {
                            Integer state = result.permMap.get(pts[i]);
                            if (state == null) {
                                state = 0;
                            }

                            perms[i] = String.valueOf(state);
                        }

                        String availPermStr = PermType.getAvailablePerms();
                        // The key combines user id, forum id and the available-perm string, so a
                        // different user, forum or set of perm types misses the cached entry.
                        // Integer.valueOf throws NumberFormatException if the user id string is
                        // not an integer.
                        String key = String.format("%d_%d_%s",
                                Integer.valueOf(FrmApp.get().getUserIdStr()),
                                forumId,
                                availPermStr);

                        Settings permSettings = new Settings(act, ".forum.perm");
                        permSettings.setStringArray(key, perms);

                        if (asyncCallback != null) {
                            FrmApp.get().post(asyncCallback);
                        }
                    }

                    // A failure is dropped, so the Runnable never runs and the next call sends the
                    // request again.
                    @Override
                    public void onFailure(Throwable ex) {
                    }
                };

                BaseJsonRequest<MemberForumPermTO> request = UriHelper.getMemberForumPermsRequest(forumId,
                        callback);
                request.setShouldCache(false);
                FrmApp.get().addRequest(request);
            }
        }
    }
}
