package cn.d.sq.bbs.ubb;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.TextView;

import cn.d.sq.bbs.FrmApp;

import com.dorrevik.android.base.bitmap.HTMLTagImageGetter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class UbbScanHandler implements ScanHandler {

    static final String TAG_PIC = "pic";
    static final String TAG_IMG = "img";
    static final String TAG_THUMB = "thumb";
    static final String TAG_URL = "url";
    static final String TAG_LINK = "link";

    /**
     * Output buffer that every callback appends to; getText hands out this same instance rather
     * than a copy.
     */
    private final SpannableStringBuilder sb = new SpannableStringBuilder();
    private final Map<Uri, List<UbbSpannable>> mUriSpannedMap;
    private final Context mContext;
    private final TextView mContainerView;
    private final int mPlaceHolderResId;

    /**
     * Only one attribute per tag is kept: adup and aname both overwrite this, so for a tag with
     * width and src only the last name and value survive.
     */
    private String lastAttrName;
    private String lastAttrValue;
    private String lastTag;
    /**
     * Text seen since the current tag opened; pcdata concatenates successive chunks into it.
     */
    private String betweenUbbPCData;

    public UbbScanHandler(Context ctx, TextView containerView, int placeHolderResId, Map<Uri, List<UbbSpannable>> map) {
        mContext = ctx;
        mContainerView = containerView;
        mPlaceHolderResId = placeHolderResId;
        mUriSpannedMap = map;
    }

    static boolean isImageUbb(String tag) {
        return TAG_PIC.equalsIgnoreCase(tag) 
        		|| TAG_IMG.equalsIgnoreCase(tag) 
        		|| TAG_THUMB.equalsIgnoreCase(tag);
    }

    static boolean isLinkUbb(String tag) {
        return TAG_URL.equalsIgnoreCase(tag) || TAG_LINK.equalsIgnoreCase(tag);
    }

    public Spanned getText() {
        return sb;
    }

    @Override
    public void adup(char[] buff, int offset, int length) {
        lastAttrName = new String(buff, offset, length);
    }

    @Override
    public void aname(char[] buff, int offset, int length) {
        lastAttrName = new String(buff, offset, length);
    }

    @Override
    public void aval(char[] buff, int offset, int length) {
        lastAttrValue = new String(buff, offset, length);
    }

    @Override
    public void eof(char[] buff, int offset, int length) {
        // Whatever remains at end of input is appended as-is, with no span.
        sb.append(new String(buff, offset, length));
    }

    /**
     *
     * @param ubb @ubb代码，如：[img="a.jpg"]
     * @param imgSrc @图片相对路径，如：a.jpg
     */
    private void spannedImage(String ubb, String imgSrc) {
        // The lowercased copy is only used for the scheme checks; the original imgSrc is what gets
        // loaded or parsed, so the case of the path is kept.
        String src = imgSrc.toLowerCase();

        PictureSpan imgSpan = null;
        // The span covers exactly the markup appended here, so the UBB source stays in the text
        // underneath the image.
        int index = sb.length();
        sb.append(ubb);

        // Remote images get a drawable sized to 20% of screen width, e.g. 216 px on a 1080 px
        // screen; these spans are not added to the Uri map.
        if (src.startsWith("http://")) {
            Drawable drawable = new HTMLTagImageGetter(FrmApp.get().getBitmapLoader(), mContext, mContainerView, 0,
                    (int)(FrmApp.get().getScreenWidth()*0.2), null, mPlaceHolderResId).getDrawable(imgSrc);
            imgSpan = new PictureSpan(ubb, ubb, drawable, Uri.parse(imgSrc));
        }

        if (src.startsWith("file:///")) {
            Uri fileUri = Uri.parse(imgSrc);
            // For tag img this gives "[img]%s[/img]", the pattern the span is given for rebuilding
            // its UBB around another uri; the file length stays -1 when the file is missing.
            final String ubbFormat ="[" + lastTag + "]" + "%s" + "[/" + lastTag + "]" ; 
            File file = new File(fileUri.getPath());
            long fileLength = -1l;
            if (file.exists()) {
                fileLength = file.length();
            }
            imgSpan = new PictureSpan(mContext, ubb, ubbFormat, fileUri, fileLength, mPlaceHolderResId);
            putUbbSpannable(fileUri, imgSpan);

        }

        // Sources with any other scheme, such as a bare a.jpg, get no span and remain plain UBB
        // text.
        if (imgSpan != null) {
            sb.setSpan(imgSpan, index, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * 将imgubb转换成spanned
     * @param endTag @如：img
     */
    private void spannedImageUbb(String endTag) {
        String ubb = getCurrentUbb(endTag);         //[img="a.jpg"]a.jpg[/img]

        //img、pic、thumb只支持图片
        if (lastTag.equalsIgnoreCase(endTag) && (TextUtils.isEmpty(lastAttrName) || "src".equalsIgnoreCase(lastAttrName))) {  //没有填写图片路径属性
            if (!TextUtils.isEmpty(betweenUbbPCData)) {         //[img]a.jpg[/img]
                spannedImage(ubb,betweenUbbPCData);
                return;
            }
            if (!TextUtils.isEmpty(lastAttrValue)) {            //[img=a.jpg]a.jpg[/img]
                spannedImage(ubb,lastAttrValue);
                return;
            }
        }

        // A mismatched end tag, a width or height attribute, or an empty source falls back to
        // verbatim text.
        sb.append(ubb);
    }

    /**
     * Rebuilds the markup from the captured state rather than from the raw input, so attributes
     * overwritten earlier in the tag do not reappear.
     */
    private String getCurrentUbb(String endTag) {
        StringBuilder oriUbb = new StringBuilder();
//组装ubb

        oriUbb.append("[").append(lastTag);                             //"[img"
        if (!TextUtils.isEmpty(lastAttrName))                           //lastAttrName一般为：width、height、src(默认)
            oriUbb.append(" ").append(lastAttrName);                    //"[img width"
        if (!TextUtils.isEmpty(lastAttrValue))                          //lastAttrValue一般为：width和height的属性值
            oriUbb.append("=").append(lastAttrValue);                   //"[img width=24"
        oriUbb.append("]");                                             //"[img width=24]

        if (!TextUtils.isEmpty(betweenUbbPCData))
            oriUbb.append(betweenUbbPCData);                            //[img]a.jpg

        // An empty end tag adds no closing part, e.g. "[img]a.jpg".
        if (!TextUtils.isEmpty(endTag))
            oriUbb.append("[/").append(endTag).append("]");            //[img="a.jpg"]a.jpg[/img]

        return oriUbb.toString();
    }

    /**
     * 将相对地址与UbbSpannable的对应关系缓存起来
     */
    private void putUbbSpannable(Uri uri, UbbSpannable ubbspan){
        // The list is created on first use of a Uri, so later spans for the same Uri are added to
        // it rather than replacing it.
        List<UbbSpannable> spanList = mUriSpannedMap.get(uri);
        if(spanList == null){
            spanList = new ArrayList<UbbSpannable>();
            mUriSpannedMap.put(uri, spanList);
        }
        spanList.add(ubbspan);
    }

    /**
     * 将url（或ulr的简写形式——link）转换成spanned
     * @param endTag @结尾标记，如：</url>、</link>
     */
    public void spannedLinkUbb(String endTag) {
        String ubb = getCurrentUbb(endTag);         //[url="file:///a.zip"]a.zip[/url]
        // String.replace swaps every occurrence of the attribute value for %s, so when the same
        // uri also appears between the tags, both places become %s.
        String ubbFormat = TextUtils.isEmpty(lastAttrValue) ? ubb : ubb.replace(lastAttrValue, "%s");

        if (lastTag.equalsIgnoreCase(endTag)) {
            //[url="file:///a.zip"]a.zip[/url]
            if (!TextUtils.isEmpty(lastAttrValue) && lastAttrValue.toLowerCase().startsWith("file:///")) {  //url的属性值为相对uri路径
                int index = sb.length();
                sb.append(ubb);
                Uri uri = Uri.parse(lastAttrValue);
                AttachmentSpan imgSpan = new AttachmentSpan(mContext, ubb, ubbFormat, uri);

                sb.setSpan(imgSpan, index, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                putUbbSpannable(uri, imgSpan);
                return;
            }
            //[url]file:///a.zip[/url]
            if (!TextUtils.isEmpty(betweenUbbPCData) && betweenUbbPCData.toLowerCase().startsWith("file:///")) {  //标签之间的值为相对uri路径
                int index = sb.length();
                sb.append(ubb);
                Uri uri = Uri.parse(betweenUbbPCData);
                AttachmentSpan imgSpan = new AttachmentSpan(mContext, ubb, ubbFormat, uri);

                sb.setSpan(imgSpan, index, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                putUbbSpannable(uri, imgSpan);
                return;
            }
        }

        sb.append(ubb);
    }

    @Override
    public void etag(char[] buff, int offset, int length) {
        String etag = new String(buff, offset, length);

        // Dispatch goes by the opening tag; the handlers then check that the end tag matches it.
        if (isImageUbb(lastTag)) {
            spannedImageUbb(etag);
        } else if (isLinkUbb(lastTag)) {
            spannedLinkUbb(etag);
        } else {

            String unsupportedUbb = getCurrentUbb(etag);
            sb.append(unsupportedUbb);

        }

        // Clearing lastTag makes following text count as top-level again in pcdata.
        lastTag = null;
        lastAttrName = null;
        lastAttrValue = null;
        betweenUbbPCData = null;
    }

    @Override
    public void gi(char[] buff, int offset, int length) {
        if (lastAttrName != null)
            lastAttrName = null;
        if (lastAttrValue != null)
            lastAttrValue = null;
        if (betweenUbbPCData != null)
            betweenUbbPCData = null;
        lastTag = new String(buff, offset, length);
    }

    @Override
    public void pcdata(char[] buff, int offset, int length) {
        String pcdata = new String(buff, offset, length);
        // Outside a tag, text goes straight to the output; inside one, it is buffered (chunks "a."
        // and "jpg" become "a.jpg") until etag decides how to render it.
        if (TextUtils.isEmpty(lastTag)) {
            betweenUbbPCData = null;
            sb.append(pcdata);
        } else {
            if (!TextUtils.isEmpty(betweenUbbPCData))
                pcdata = String.format("%s%s", betweenUbbPCData, pcdata);
            betweenUbbPCData = pcdata;
        }
    }

    @Override
    public void stagc(char[] buff, int offset, int length) {
        // Text collected up to this callback is discarded, so only text arriving after it counts
        // as the tag's content.
        if (!TextUtils.isEmpty(betweenUbbPCData))
            betweenUbbPCData = null;
    }

    @Override
    public void stage(char[] buff, int offset, int length) {

        // The callback's own text is used as the end tag, so the tag is written back as markup
        // with no span, and the state is reset.
        String unsupportedUbb = getCurrentUbb(new String(buff, offset, length));
        sb.append(unsupportedUbb);

        lastTag = null;
        lastAttrName = null;
        lastAttrValue = null;
        betweenUbbPCData = null;
    }


    @Override
    public void exp(char[] buff, int offset, int length) {
        spannedExpression(new String(buff, offset, length));
    }


    private void spannedExpression(String expression) {
        int index = sb.length();
        sb.append(expression);
        // Drops the first and last characters around the code, e.g. ":smile:" gives "smile".
        String excludeColon = expression.substring(1, expression.length()-1);
        ExpressionSpan.EXP_CODE expCode = ExpressionSpan.valueOf(excludeColon);
        // Unknown codes leave the expression as plain text.
        if(expCode != null){
            ExpressionSpan imgSpan = new ExpressionSpan(mContext, expCode);
            sb.setSpan(imgSpan, index, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
