/*
 * Static helpers for dp and pixel conversion, MD5 hex digests, network checks, hiding the
 * keyboard, downloads, and rendering forum HTML into a TextView. fromHtml first rewrites forum
 * hrefs that aren't downloads to carry the access token and app id, then parses the HTML. It
 * replaces each URLSpan with one whose click opens the post screen, opens the topic list, starts a
 * DownloadManager download for known suffixes, calls the airplane-topic callback, or falls back to
 * the browser. Images are re-wrapped in AlignBottomImageSpan, and the result is set on the view
 * and returned.
 */
package cn.d.sq.bbs.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.activity.PostActivity;
import cn.d.sq.bbs.activity.TopicActivity;
import cn.d.sq.bbs.activity.TopicListActivity;
import cn.d.sq.bbs.data.bitmap.HTMLImageGetter;
import cn.d.sq.bbs.ubb.AlignBottomImageSpan;

import com.dorrevik.android.base.bitmap.HTMLImageTagHandler;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtil {

    /**
     * dp to pixel
     */
    public static int dip2px(Context context, int dip) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds half away from zero: at density 2.75, 3 dp gives 8.25+0.5, cast to 8, and -3 dp
        // gives -8.25-0.5, which truncates to -8.
        return (int) (dip * scale + (dip >= 0 ? 1 : -1) * 0.5f);
    }

    /**
     * pixel to dp
     */
    public static int px2dip(Context context, int px) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding in reverse: 100 px at density 3 gives 33.33+0.5, cast to 33.
        return (int) (px / scale + (px >= 0 ? 1 : -1) * 0.5f);
    }

    public static String md5(String s) {

        byte[] hash = null;
        try {
            hash = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
        // Each digest byte becomes two lowercase hex digits, with a leading zero below 0x10 (0x0a
        // gives "0a"), so the 16 MD5 bytes give 32 characters.
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            if ((b & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * 判断网络是否可用
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // 1、获取网络信息失败，或网络不是连接状态
        NetworkInfo info = mConnectivity.getActiveNetworkInfo();
        // Needs both an active network and a connected state; a network that is still connecting
        // counts as unavailable.
        if (info == null || !info.isConnected()) {
            return false;
        }
        return true;
    }

    /**
     * 判断是否WIFI网络
     */
    public static boolean isWIFI() {
        ConnectivityManager mConnectivity = (ConnectivityManager) FrmApp.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // 1、获取网络信息失败
        NetworkInfo info = mConnectivity.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }
        // 2、网络信息为WIFI
        return info.getType() == ConnectivityManager.TYPE_WIFI ? true : false;
    }

    /**
     * 隐藏软键盘
     * 
     * @param activity
     */
    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }

        InputMethodManager mInputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (mInputMethodManager == null) {
            return;
        }
        // Without a focused view there is no window token to hide the keyboard from, so the method
        // returns without doing anything.
        if (activity.getCurrentFocus() == null || activity.getCurrentFocus().getWindowToken() == null) {
            return;
        }
        mInputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

    }

    /**
     * Used case-insensitively; captures what follows the forum host inside an href, up to the
     * first closing quote because the match is non-greedy.
     */
    private static final String PATTERN_BBS_D_CN = "href=\"http://bbs\\.forum\\.example([/?#].*?)\"";
    /**
     * Matched with String.matches, so the leading and trailing .* let the host and path sit
     * anywhere in the URL.
     */
    private static final String REGULAR_EXPRESSTION_ADD_TOPIC = ".*community.forum.example/bbs/topic/go.*";
    private static final String REGULAR_EXPRESSTION_TOPIC_LIST = ".*community.forum.example/bbs/topic/list.*";
    private static final String REGULAR_EXPRESSTION_AIRPLAN_TOPIC = ".*community.forum.example/bbs/topic/detail.*";

    public static SpannableStringBuilder fromHtml(final Context context, String htmlText, TextView htmlTextView, HTMLImageTagHandler.HTMLImageOnClick onClick,
            final TopicActivity.AirplaneTopicOnClick airplanTopicOnClick, HTMLImageGetter imageGetter, final float lineSpacingExtra) {

        // The cast relies on Html.fromHtml building a SpannableStringBuilder; the token is
        // appended first so the rewritten hrefs become the URLSpan URLs.
        SpannableStringBuilder html = (SpannableStringBuilder) Html.fromHtml(appendTokenWithBBSUrl(htmlText).trim(), // 去掉开始和结尾的空格
                imageGetter, new HTMLImageTagHandler(onClick));

        // 在URLSpan上改写linkOnClick事件，防浏览器劫持和拦截页面资源跳转,以及下载
        URLSpan[] urlSpans = html.getSpans(0, html.length(), URLSpan.class);
        for (final URLSpan urlSpan : urlSpans) {
            final String clickUrl = urlSpan.getURL();

            URLSpan onUrlClick = new URLSpan(clickUrl) {

                @Override
                public String getURL() {
                    // The base URLSpan.onClick opens getURL(), so the browser fallback gets this
                    // cleaned URL, while the checks in onClick test the raw clickUrl.
                    return clickUrl.replaceAll(" http://", "http://");
                }

                @Override
                public void onClick(View widget) {
                    // A URL without a '.' has no suffix, so it is never taken as a download.
                    int pos = clickUrl.lastIndexOf(".");
                    String downloadSuffix = pos < 0 ? null : clickUrl.substring(pos).toLowerCase();

                    // Order matters: the post-screen and topic-list patterns are tested before the
                    // download suffix, so a topic-list URL ending in .zip still opens the list.
                    if (clickUrl.matches(REGULAR_EXPRESSTION_ADD_TOPIC)) {// 点击跳转到发帖页面
                        Intent startIntent = new Intent(context, PostActivity.class);
                        // NEW_TASK is set because the context passed in need not be an Activity.
                        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(startIntent);
                    } else if (clickUrl.matches(REGULAR_EXPRESSTION_TOPIC_LIST)) {// 点击跳转到公共版
                        Intent startIntent = new Intent(context, TopicListActivity.class);
                        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startIntent.setData(Uri.parse(clickUrl));
                        context.startActivity(startIntent);
                    } else if (downloadSuffix != null && DOWNLOAD_SUFFIX.indexOf(downloadSuffix) > -1) {// 下载
                        String apkName = clickUrl.substring(clickUrl.lastIndexOf("/") + 1, pos);
                        CommonUtil.downloadFile(clickUrl, context, new StringBuilder(apkName).append(downloadSuffix).toString());
                    } else if (clickUrl.matches(REGULAR_EXPRESSTION_AIRPLAN_TOPIC) && airplanTopicOnClick != null) {//点击跳转到航贴的回复页面,并请求这个回复
                        airplanTopicOnClick.onClick(clickUrl);
                    } else {
                        super.onClick(widget);
                    }
                }
            };

            if (onUrlClick != null) {
                // The replacement keeps the original range, with exclusive-exclusive flags.
                int start = html.getSpanStart(urlSpan);
                int end = html.getSpanEnd(urlSpan);
                html.removeSpan(urlSpan);
                html.setSpan(onUrlClick, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // 对于图片，在删除ImageSpan时设置AlignBottomImageSpan，使其能一行居中且靠底，让排版效果更好
        ImageSpan[] imageSpans = html.getSpans(0, html.length(), ImageSpan.class);
        for (ImageSpan imageSpan : imageSpans) {
            int start = html.getSpanStart(imageSpan);
            int end = html.getSpanEnd(imageSpan);

            Drawable d = imageSpan.getDrawable();
            // The drawable is reused, and the new span is set over the same range before the old
            // one is removed.
            AlignBottomImageSpan newImageSpan = new AlignBottomImageSpan(d, DynamicDrawableSpan.ALIGN_BASELINE, lineSpacingExtra);

            html.setSpan(newImageSpan, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            html.removeSpan(imageSpan);
        }

        htmlTextView.destroyDrawingCache();
        htmlTextView.setText(html);

        return html;
    }

    /**
     * 论坛的下载链接需要添加token标识
     * 
     * @param htmlText
     * @return
     */
    private static String appendTokenWithBBSUrl(String htmlText) {
        // 用于设置token
        Pattern pattern = Pattern.compile(PATTERN_BBS_D_CN, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(htmlText);
        StringBuffer stringBuffer = new StringBuffer();

        // Each match is cut at its last quote; non-download links get their parameters and the
        // quote back, while downloadable ones are never passed to appendReplacement, so they are
        // copied unchanged with the surrounding text.
        while (matcher.find()) {
            String group = matcher.group();
            group = group.substring(0, group.lastIndexOf("\""));

            if (!checkUrlDownloadable(group)) {// 这个地址不能下载
                // The parameters start the query with '?' when the URL has none yet. A '$' or '\'
                // in the token would be treated as a group reference by appendReplacement.
                String replacement = new StringBuilder(group).append(group.indexOf("?") < 0 ? "?" : "&").append("appAccessToken").append("=")
                        .append(FrmApp.get().getAuthAccessToken()).append("&").append("appId").append("=")
                        .append(FrmApp.get().getAppId()).append("\"").toString();
                matcher.appendReplacement(stringBuffer, replacement);
            }
        }
        StringBuffer html = matcher.appendTail(stringBuffer);
        return html.toString();
    }

    /**
     * Searched with indexOf as one concatenated string, so a suffix counts when it occurs anywhere
     * in it, e.g. ".mp3".
     */
    private static final String DOWNLOAD_SUFFIX = ".apk.zip.rar.asf.avi.mpeg.rmvb.mp3.mp4.wav.wma" + ".ape";

    /**
     * 检查这个Url是否可以直接下载，可以下载的链接，将不会加上token标识
     * 
     * @param url
     * @return
     */
    private static boolean checkUrlDownloadable(String url) {
        int pos = url.lastIndexOf(".");
        // Called with the quote-stripped match, so for a link ending in a.zip the suffix taken
        // from the last '.' to the end is ".zip".
        String downloadSuffix = url.substring(pos).toLowerCase();
        return DOWNLOAD_SUFFIX.indexOf(downloadSuffix) > -1;
    }

    /**
     * 下载文件
     * 
     * @param downUrl
     * @param ctx
     * @param filename
     * @return
     */
    @SuppressLint("NewApi")
    @TargetApi(9)
    public static long downloadFile(String downUrl, Context ctx, String filename) {

        if (!TextUtils.isEmpty(downUrl)) {
            try {
                DownloadManager manager = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downUrl));
                // Allowed on mobile and Wi-Fi, hidden from the downloads UI, and saved under the
                // public Downloads directory with the given file name.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                        | DownloadManager.Request.NETWORK_WIFI);
                request.setVisibleInDownloadsUi(false);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                // Returns the DownloadManager id; an empty URL or any exception caught here gives
                // -1.
                return manager.enqueue(request);
            } catch (Throwable e) {
            }
        }
        return -1;

    }

}
