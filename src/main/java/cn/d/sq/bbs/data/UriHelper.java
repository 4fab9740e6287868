/*
 * Builds the addresses and request objects the app uses to talk to the forum backend. Most
 * endpoints are relative paths, and each builder adds query parameters through
 * UriUtils.replaceQueryParameter. Every builder adds the app id read from the FrmApp singleton at
 * call time. Member-specific calls also add the current user id through appendMidParameter. Write
 * operations such as posting, replying, voting and uploading carry their fields as POST
 * parameters, and every request builder returns its BaseJsonRequest with the callback attached,
 * for the caller to send.
 */
package cn.d.sq.bbs.data;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import cn.d.sq.bbs.Constants;
import cn.d.sq.bbs.FrmApp;
import cn.d.sq.bbs.data.request.BaseJsonRequest;
import cn.d.sq.bbs.data.to.ClassTypeTO;
import cn.d.sq.bbs.data.to.ForumDetailTO;
import cn.d.sq.bbs.data.to.ForumTO;
import cn.d.sq.bbs.data.to.MemberForumPermTO;
import cn.d.sq.bbs.data.to.MemberInfoTO;
import cn.d.sq.bbs.data.to.SimpleMessageTO;
import cn.d.sq.bbs.data.to.TopicTO;
import cn.d.sq.bbs.data.to.UploadInfoTO;
import cn.d.sq.bbs.data.type.PermType;

import com.dorrevik.android.base.AsyncObserver;
import com.dorrevik.android.base.data.AsyncCallback;
import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.android.base.data.extra.JsonRequest;
import com.dorrevik.android.base.util.UriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Static-only holder, never instantiated; it implements Constants so that DEF_PAGE_SIZE and
 * DEF_TOPIC_CONTENT_OFFSET can be used unqualified in the first-page builders below.
 */
public class UriHelper implements Constants{
	private static final String TAG = UriHelper.class.getSimpleName();
	
	/**业务参数: <code>OA_APPID</code>*/
	private static final String OA_APPID       = "oa_appid";
	
	/**
	 * Base of the content URIs declared further down; each table name is appended to it directly,
	 * so it must keep its trailing slash.
	 */
	private static final String BASE_DB_URI = "content://cd.d.sq.bbs/db/";
	public static final Uri TEST_SERVER = Uri.parse("http://192.168.0.101/serverbbs");
	public static final Uri RELEASE_TEST_SERVER = Uri.parse("http://203.0.113.170:7031/serverbbs");
    public static final Uri PRODUCT_RELEASE_SERVER = Uri.parse("http://forum-api.example/api");
	
	/**
	 * Picks one of the three base addresses above; changing this one assignment changes the base
	 * for every reader of SERVER.
	 */
	public static final Uri SERVER = PRODUCT_RELEASE_SERVER;
	
	/**已安装应用对应的板块*/
	public static final Uri API_INSTALLED             = Uri.parse("memeber/installed");
	/**最新热点数据*/
	public static final Uri API_LATEST_HOT_TOPIC      = Uri.parse("forum/latestHotTopic");
	/**
	 * These paths, like the others here, are relative Uris with no scheme or host, and the request
	 * and list builders below turn them into full queries.
	 */
	public static final Uri API_GLOBALE_TOPIC         = Uri.parse("forum/globaleTopic");
	public static final Uri API_EXCEL_TOPIC           = Uri.parse("forum/excelTopic");
	public static final Uri API_BONUS_TOPIC           = Uri.parse("forum/bonusTopic");
	public static final Uri API_ACTIVITY_TOPIC        = Uri.parse("forum/activityTopic");
	public static final Uri API_NG_EXCEL_FORUM        = Uri.parse("forum/ngExcelForum");
	public static final Uri API_NG_HOT_FORUM          = Uri.parse("forum/ngHotForum");
	/**板块列表*/
	public static final Uri API_FORUM_LIST            = Uri.parse("forum/list");
	/**分类*/
	public static final Uri API_CLASSTYPE             = Uri.parse("forum/classType");
	/**
	 * Used both by getTopicList, which fixes the first page, and by getTopicListRequest, where the
	 * caller chooses the page.
	 */
	public static final Uri API_TOPIC_LIST            = Uri.parse("topic/list");
	public static final Uri API_TOPIC_DETAIL          = Uri.parse("topic/detail");
	public static final Uri API_RELPY_LIST            = Uri.parse("reply/list");
	/**板块权限*/
	public static final Uri API_FORUM_PERM            = Uri.parse("member/forumPerm");
	/**发帖接口*/
	public static final Uri API_TOPIC_ADD             = Uri.parse("topic/add");
	/**跳转编辑接口*/
	public static final Uri API_TOPIC_GO_EDIT         = Uri.parse("topic/goEdit");
	public static final Uri API_TOPIC_EDIT            = Uri.parse("topic/edit");
	public static final Uri API_TOPIC_POLL            = Uri.parse("topic/poll");
	public static final Uri API_TOPIC_DEL             = Uri.parse("topic/del");
	
	/**帖子搜索*/
	public static final Uri API_TOPIC_SEARCH          = Uri.parse("search/topic");
	/**
	 * The add and delete variants take forumId (and topicId for topics) as query parameters
	 * instead of POST fields.
	 */
	public static final Uri API_TOPIC_FAV             = Uri.parse("member/favTopic");
	public static final Uri API_TOPIC_ADD_FAV         = Uri.parse("member/addFavTopic");
	public static final Uri API_TOPIC_DEL_FAV         = Uri.parse("member/delFavTopic");
	public static final Uri API_FORUM_FAV             = Uri.parse("member/favForum");
	public static final Uri API_FORUM_ADD_FAV         = Uri.parse("member/addFavForum");
	public static final Uri API_FORUM_DEL_FAV         = Uri.parse("member/delFavForum");
	/**已发主题*/
	public static final Uri API_TOPIC_POSTED_LIST     = Uri.parse("member/postedTopic");
	/**已参与楼层*/
	public static final Uri API_TOPIC_REPLY_LIST      = Uri.parse("member/repliedTopic");
	

	/**
	 * Returns the upload settings (UploadInfoTO) that getUploadPictureRequest and
	 * getUploadFileRequest then send to API_UPLOAD_PIC_AND_FILE.
	 */
	public static final Uri API_UPLOAD_INFO             = Uri.parse("misc/uploadinfo");
	/**
	 * Unlike the paths above, this one is an absolute Uri with its own scheme, host and port.
	 */
	public static final Uri API_UPLOAD_PIC_AND_FILE     = Uri.parse("http://files.example:28055/upload");
	
	public static final Uri API_TOPIC_REPLY             = Uri.parse("reply/add");
	public static final Uri API_LIST_POLL_MEMBER        = Uri.parse("topic/listPollMember");
	public static final Uri API_BASE_INFO               = Uri.parse("member/baseInfo");
	
	/**
	 * Same path as API_FORUM_PERM; getForumPermRequest sends a single permType, while
	 * getMemberForumPermsRequest sends the full set from PermType.
	 */
	public static final Uri API_GET_FORUM_PERM          = Uri.parse("member/forumPerm");
	
	public static final Uri API_FORUM_DETAIL            = Uri.parse("forum/detail");

    /**
     * Content URIs built from BASE_DB_URI plus a table name.
     */
    public static final Uri URI_CHANGE_TABLE_INSTALLED_FORUM = Uri.parse(BASE_DB_URI + "installed_forum");
    public static final Uri URI_CHANGE_TABLE_ALL_FORUM       = Uri.parse(BASE_DB_URI + "all_forum");
    public static final Uri URI_CHANGE_TABLE_BROWSED_FORUM   = Uri.parse(BASE_DB_URI + "browsed_forum");
	
	/**
	 * Adds the member identity to a query: oa_appid gets the app id and "__blash__" gets FrmApp's
	 * user id string, both read when called, so the result reflects whoever is logged in at that
	 * moment. Because Uri is immutable, the returned value must be used; the argument is left
	 * unchanged.
	 */
	private static Uri appendMidParameter(Uri mUri) {
		mUri = UriUtils.replaceQueryParameter(mUri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		mUri = UriUtils.replaceQueryParameter(mUri, "__blash__", FrmApp.get().getUserIdStr());
		return mUri;
	}
	
	/**
	 * Private so the class serves only as a namespace for its static builders.
	 */
	private UriHelper() {
	}
	
	/**
	 * 业务请求<br/>
	 * 检测已安装应用, 并且返回想对应的数据
	 */
	public static BaseJsonRequest<List<ForumTO>> getInstalledForumRequest(
			Context context, String pkgs,
			AsyncCallback<List<ForumTO>> callback) {
		// Sends the installed package list to API_INSTALLED. Here the app id goes in the POST
		// body, not the query string.
		BaseJsonRequest<List<ForumTO>> req = new BaseJsonRequest<List<ForumTO>>(
				API_INSTALLED, callback);
		
		// pkgs is passed through as given; its format is decided by the caller.
		req.addPostParam("pkgs", pkgs);
		req.addPostParam(OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		// Turns caching off for this request, unlike most builders here, which leave the request's
		// default in place.
		req.setShouldCache(false);
		
		return req;
	}
	
	/**
	 * 业务请求
	 * 获取板块列表
	 */
	
	public static BaseJsonRequest<List<ForumTO>> getForumListRequest(
			final Context context,
			DataCallback<List<ForumTO>> callback) {
		// Builds the full forum list query with only the app id added; getAllForumRequest builds
		// the same query but types the result as ArrayList.
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_FORUM_LIST, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		BaseJsonRequest<List<ForumTO>> request = new BaseJsonRequest<List<ForumTO>>(
				uri,
				callback);
		
		return request;
	}
	/**
	 * 业务请求
	 * 获取板块列表, 只收藏板块
	 */
	
	public static BaseJsonRequest<List<ForumTO>> getCollectedForumRequest(
			AsyncCallback<List<ForumTO>> callback) {
		Uri uri = null;
		// Targets the member's favourite-forum list, so the result is only the forums the user has
		// collected.
		uri = UriUtils.replaceQueryParameter(API_FORUM_FAV, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		BaseJsonRequest<List<ForumTO>> request = new BaseJsonRequest<List<ForumTO>>(
				uri,
				callback);
		// Caching is turned off here, as in getInstalledForumRequest.
		request.setShouldCache(false);
		
		return request;
	}
	
	/**
	 * 返回我的关注贴
	 */
	public static BaseJsonRequest<ArrayList<TopicTO>> getLastestHotTopicRequest(String forumIds, int pn, int ps, int offset,
			DataCallback<ArrayList<TopicTO>> callback){
		// Paged latest-hot query for the given forum ids. The caller supplies pn, ps and offset,
		// whereas getMyInterestLatestTopic fixes them to the first page. No user id is added here.
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_LATEST_HOT_TOPIC, "forumIdsStr", forumIds);
		uri = UriUtils.replaceQueryParameter(uri, "pn", String.valueOf(pn));
		uri = UriUtils.replaceQueryParameter(uri, "ps", String.valueOf(ps));
		uri = UriUtils.replaceQueryParameter(uri, "offset", String.valueOf(offset));
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		
		BaseJsonRequest<ArrayList<TopicTO>> request = new BaseJsonRequest<ArrayList<TopicTO>>(
				uri,
				callback);
		return request;
	}
	
	/**
	 * 返回最新热点我的关注
	 * @param forumIds
	 */
	public static Uri getMyInterestLatestTopic(String forumIds){
		// Same query as getLastestHotTopicRequest but fixed to page 1 with DEF_PAGE_SIZE items and
		// DEF_TOPIC_CONTENT_OFFSET. It also adds the member identity through appendMidParameter,
		// so the resulting Uri depends on the logged-in user.
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_LATEST_HOT_TOPIC, "forumIdsStr", forumIds);
		uri = UriUtils.replaceQueryParameter(uri, "pn", String.valueOf(1));
		uri = UriUtils.replaceQueryParameter(uri, "ps", String.valueOf(DEF_PAGE_SIZE));
		uri = UriUtils.replaceQueryParameter(uri, "offset", String.valueOf(DEF_TOPIC_CONTENT_OFFSET));
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		uri = appendMidParameter(uri);
		return uri;
	}
	
	/**
	 * First page of the activity topic list: pn=1, ps=DEF_PAGE_SIZE,
	 * offset=DEF_TOPIC_CONTENT_OFFSET, plus the app id. No user id is added.
	 */
	public static Uri getActivityLatestTopic(){
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_ACTIVITY_TOPIC, "pn", String.valueOf(1));
		uri = UriUtils.replaceQueryParameter(uri, "ps", String.valueOf(DEF_PAGE_SIZE));
		uri = UriUtils.replaceQueryParameter(uri, "offset", String.valueOf(DEF_TOPIC_CONTENT_OFFSET));
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		return uri;
	}
	
	/**
	 * Same first-page pattern as getActivityLatestTopic, applied to the global topic list.
	 */
	public static Uri getGlobalTopic(){
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_GLOBALE_TOPIC, "pn", String.valueOf(1));
		uri = UriUtils.replaceQueryParameter(uri, "ps", String.valueOf(DEF_PAGE_SIZE));
		uri = UriUtils.replaceQueryParameter(uri, "offset", String.valueOf(DEF_TOPIC_CONTENT_OFFSET));
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		return uri;
	}
	
	/**
	 * Same first-page pattern, applied to the excellent-topic list.
	 */
	public static Uri getExcelTopic(){
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_EXCEL_TOPIC, "pn", String.valueOf(1));
		uri = UriUtils.replaceQueryParameter(uri, "ps", String.valueOf(DEF_PAGE_SIZE));
		uri = UriUtils.replaceQueryParameter(uri, "offset", String.valueOf(DEF_TOPIC_CONTENT_OFFSET));
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		return uri;
	}
	
	/**
	 * Same four parameters as the other first-page builders. Only the order of the replace calls
	 * differs: the app id is set before offset.
	 */
	public static Uri getBonusTopic(){
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_BONUS_TOPIC, "pn", String.valueOf(1));
		uri = UriUtils.replaceQueryParameter(uri, "ps", String.valueOf(DEF_PAGE_SIZE));
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		uri = UriUtils.replaceQueryParameter(uri, "offset", String.valueOf(DEF_TOPIC_CONTENT_OFFSET));
		return uri;
	}
	
	/**
	 * 关注的帖子
	 */
	public static Uri getFavTopic(){
		// First page of the member's favourite topics. Because the list belongs to a member,
		// appendMidParameter adds the user id last.
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_TOPIC_FAV, "pn", String.valueOf(1));
		uri = UriUtils.replaceQueryParameter(uri, "ps", String.valueOf(DEF_PAGE_SIZE));
		uri = UriUtils.replaceQueryParameter(uri, "offset", String.valueOf(DEF_TOPIC_CONTENT_OFFSET));
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		uri = appendMidParameter(uri);
		return uri;
	}
	/**
	 * 发表的帖子
	 */
	public static Uri getPostedTopic() {
		Uri uri = null;
		// First page of the topics the member has posted, with the user id added by
		// appendMidParameter.
		uri = UriUtils.replaceQueryParameter(API_TOPIC_POSTED_LIST, "pn", String.valueOf(1));
		uri = UriUtils.replaceQueryParameter(uri, "ps", String.valueOf(DEF_PAGE_SIZE));
		uri = UriUtils.replaceQueryParameter(uri, "offset", String.valueOf(DEF_TOPIC_CONTENT_OFFSET));
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		uri = appendMidParameter(uri);
		return uri;
	}
	/**
	 * 参与的帖子
	 */
	public static Uri getPartakedTopic() {
		Uri uri = null;
		// First page of the topics the member has replied to, with the user id added by
		// appendMidParameter.
		uri = UriUtils.replaceQueryParameter(API_TOPIC_REPLY_LIST, "pn", String.valueOf(1));
		uri = UriUtils.replaceQueryParameter(uri, "ps", String.valueOf(DEF_PAGE_SIZE));
		uri = UriUtils.replaceQueryParameter(uri, "offset", String.valueOf(DEF_TOPIC_CONTENT_OFFSET));
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		uri = appendMidParameter(uri);
		return uri;
	}
	
	/**
	 * 投票列表
	 * @param pollId
	 */
	public static Uri getListPollMemberUri(long pollId) {
		// Voter list for one poll. Unlike the topic lists, the page size is a literal 50 rather
		// than DEF_PAGE_SIZE, and the member identity is added.
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_LIST_POLL_MEMBER, "pollId", String.valueOf(pollId));
		uri = UriUtils.replaceQueryParameter(uri, "pn", String.valueOf(1));
		uri = UriUtils.replaceQueryParameter(uri, "ps", "50");
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		uri = appendMidParameter(uri);
		return uri;
	}
	
	/**
	 * The keyword is placed as given, and UriUtils handles any encoding. The caller's offset is
	 * used while the page stays at 1. No user id is added.
	 */
	public static Uri getTopicSearchUri(String keyword, int offset) {
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_TOPIC_SEARCH, "pn", String.valueOf(1));
		uri = UriUtils.replaceQueryParameter(uri, "ps", String.valueOf(DEF_PAGE_SIZE));
		uri = UriUtils.replaceQueryParameter(uri, "keyword", keyword);
		uri = UriUtils.replaceQueryParameter(uri, "offset", String.valueOf(offset));
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		
		return uri;
	}
	
	/**获取帖子
	 * @param forumId
	 * @param stage
	 * @param cid
	 * 			分类id
	 * @param orderby
	 * @return Uri
	 * */
	public static Uri getTopicList(long forumId, String stage, long cid, int orderby) {
		// First page of one forum's topics. stage is inserted as a raw string, while cid and
		// orderby are inserted as numbers. The member identity is added last, so the query differs
		// per logged-in user.
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_TOPIC_LIST, "pn", String.valueOf(1));
		uri = UriUtils.replaceQueryParameter(uri, "ps", String.valueOf(DEF_PAGE_SIZE));
		uri = UriUtils.replaceQueryParameter(uri, "offset", String.valueOf(DEF_TOPIC_CONTENT_OFFSET));
		uri = UriUtils.replaceQueryParameter(uri, "forumId", String.valueOf(forumId));
		uri = UriUtils.replaceQueryParameter(uri, "stage", stage);
		uri = UriUtils.replaceQueryParameter(uri, "cid", String.valueOf(cid));
		uri = UriUtils.replaceQueryParameter(uri, "orderby", String.valueOf(orderby));
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		uri = appendMidParameter(uri);
		return uri;
	}
	
	/**
	 * Reply list for one topic. Two parameters are optional: replyAuthor only when it is above 0,
	 * and orderType only when it is not -1.
	 */
	public static Uri getReplyTopicListUri(long forumId, long topicId, long replyAuthor, int orderType) {
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_RELPY_LIST, "forumId", String.valueOf(forumId));
		uri = UriUtils.replaceQueryParameter(uri, "topicId", String.valueOf(topicId));
		// For example, replyAuthor=0 omits the author filter, while replyAuthor=42 adds
		// replyAuthor=42.
		if (replyAuthor > 0) {
			uri = UriUtils.replaceQueryParameter(uri, "replyAuthor", String.valueOf(replyAuthor));
		}
		// -1 means "no ordering": orderType=-1 leaves the parameter off, and any other value,
		// including 0, is sent.
		if (orderType != -1) {
			uri = UriUtils.replaceQueryParameter(uri, "orderType", String.valueOf(orderType));
		}
		uri = UriUtils.replaceQueryParameter(uri, "pn", "1");
		uri = UriUtils.replaceQueryParameter(uri, "ps", String.valueOf(DEF_PAGE_SIZE));
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		
		return uri;
	}

	/**
	 * Caller-paged counterpart of getTopicList. It takes ps and pn explicitly, sends no offset and
	 * adds no user id.
	 */
	public static BaseJsonRequest<List<TopicTO>> getTopicListRequest(
			Context context,
			DataCallback<List<TopicTO>> callback,
			final long forumId, final String stage, final long cid, final int ps, final int pn,
			final int orderby) {
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_TOPIC_LIST, "forumId", String.valueOf(forumId));
		uri = UriUtils.replaceQueryParameter(uri, "stage", stage);
		uri = UriUtils.replaceQueryParameter(uri, "cid", String.valueOf(cid));
		uri = UriUtils.replaceQueryParameter(uri, "ps", String.valueOf(ps));
		uri = UriUtils.replaceQueryParameter(uri, "pn", String.valueOf(pn));
		uri = UriUtils.replaceQueryParameter(uri, "orderby", String.valueOf(orderby));
        uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		BaseJsonRequest<List<TopicTO>> request = new BaseJsonRequest<List<TopicTO>>(
				uri, callback);
		return request;
	}
	
	/**
	 * Adds the member identity to API_TOPIC_DETAIL first, then the forum and topic ids, so the
	 * detail is requested on behalf of the current user. The Uri it builds matches
	 * getTopicDetailLoginUri.
	 */
	public static BaseJsonRequest<TopicTO> getTopicDetailRequest(Context context,
			DataCallback<TopicTO> callback,
			long forumId,
			long topicId) {
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(appendMidParameter(API_TOPIC_DETAIL), "forumId", String.valueOf(forumId));
		uri = UriUtils.replaceQueryParameter(uri, "topicId", String.valueOf(topicId));
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		
		BaseJsonRequest<TopicTO> request = new BaseJsonRequest<TopicTO>(uri, callback);
		return request;
	}
	
	/**
	 * Topic detail for a guest: "__blash__" is set to 0 instead of a user id, and
	 * appendMidParameter is not used.
	 */
	public static Uri getTopicDetailUnLoginUri(long forumId, long topicId) {
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_TOPIC_DETAIL, "__blash__", String.valueOf(0));
		uri = UriUtils.replaceQueryParameter(uri, "forumId", String.valueOf(forumId));
		uri = UriUtils.replaceQueryParameter(uri, "topicId", String.valueOf(topicId));
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		
		return uri;
	}
	
	/**
	 * Logged-in variant: the same query as getTopicDetailRequest, returned as a bare Uri.
	 */
	public static Uri getTopicDetailLoginUri(long forumId, long topicId) {
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(appendMidParameter(API_TOPIC_DETAIL), "forumId", String.valueOf(forumId));
		uri = UriUtils.replaceQueryParameter(uri, "topicId", String.valueOf(topicId));
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		
		return uri;
	}
	
	/**用户信息基础接口*/
	public static BaseJsonRequest<MemberInfoTO> getBaseInfoRequest(final String mid,
			DataCallback<MemberInfoTO> callback) {
		// mid is passed as a string and is not checked, so a null or empty value reaches
		// replaceQueryParameter unchanged.
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_BASE_INFO, "mid", mid);		
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		BaseJsonRequest<MemberInfoTO> request = new BaseJsonRequest<MemberInfoTO>(uri, callback);
		return request;
	}
	
	/**
	 * Casts a vote. The forum and topic ids, the chosen optionIds string and the app id all go in
	 * the POST body, and the target is the fixed API_TOPIC_POLL path.
	 */
	public static BaseJsonRequest<SimpleMessageTO> getTopicPollRequest(Context context,
			DataCallback<SimpleMessageTO> callback, long forumId, long topicId, String optionIds) {
		BaseJsonRequest<SimpleMessageTO> request = new BaseJsonRequest<SimpleMessageTO> (
				API_TOPIC_POLL, callback);
		request.addPostParam("forumId", String.valueOf(forumId));
		request.addPostParam("topicId", String.valueOf(topicId));
		request.addPostParam("optionIds", optionIds);
		request.addPostParam(OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		return request;
	}
	
	/**
	 * Adds a topic to the member's favourites. The ids travel as query parameters and no user id
	 * is added.
	 */
	public static BaseJsonRequest<SimpleMessageTO> getTopicAddFavRequest(Context context,
			DataCallback<SimpleMessageTO> callback, long forumId, long topicId) {
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_TOPIC_ADD_FAV, "forumId", String.valueOf(forumId));
		uri = UriUtils.replaceQueryParameter(uri, "topicId", String.valueOf(topicId));
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		BaseJsonRequest<SimpleMessageTO> request = new BaseJsonRequest<SimpleMessageTO> (
				uri, callback);
		return request;
	}
	
	/**
	 * Deletes the topic itself through API_TOPIC_DEL, not the favourite entry; getDelTopicRequest
	 * below removes a favourite.
	 */
	public static BaseJsonRequest<SimpleMessageTO> getTopicDelRequest(Context context,
			DataCallback<SimpleMessageTO> callback, long forumId, long topicId) {
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_TOPIC_DEL, "forumId", String.valueOf(forumId));
		uri = UriUtils.replaceQueryParameter(uri, "topicId", String.valueOf(topicId));
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		BaseJsonRequest<SimpleMessageTO> request = new BaseJsonRequest<SimpleMessageTO> (
				uri, callback);
		return request;
	}
	
	/**
	 * Posts a reply. All fields go in the POST body, including the app id.
	 */
	public static BaseJsonRequest<SimpleMessageTO> getTopicReplyRequest(Context context,
			AsyncCallback<SimpleMessageTO> callback, long forumId, long topicId, String content, long quotedId) {
		BaseJsonRequest<SimpleMessageTO> request = new BaseJsonRequest<SimpleMessageTO>(
				API_TOPIC_REPLY, callback);
		request.addPostParam("forumId", String.valueOf(forumId));
		request.addPostParam("topicId", String.valueOf(topicId));
		// A null content becomes an empty string so that the content field is always sent.
		request.addPostParam("content", null == content? "" : content);
		// A quote is attached only for a positive id, so 0 or a negative value means an unquoted
		// reply.
		if (quotedId > 0) {
			request.addPostParam("quotedId", String.valueOf(quotedId));
		}
		request.addPostParam(OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		return request;
		
	}
	
	/**
	 * Fetches the category list for one forum; the category ids it returns are what the cid
	 * arguments elsewhere refer to.
	 */
	public static BaseJsonRequest<List<ClassTypeTO>> getClassTypeRequest(final Context context,
			DataCallback<List<ClassTypeTO>> callback, long forumId) {
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_CLASSTYPE, "forumId", String.valueOf(forumId));
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		BaseJsonRequest<List<ClassTypeTO>> request = new BaseJsonRequest<List<ClassTypeTO>>
			(
				uri,
				callback
			);
		
		return request;
		
	}
	
	/**
	 * Builds a new-topic POST from the TopicTO. topic must be non-null, and when isPoll() is true
	 * its getTopicPoll() must also be non-null, because both are dereferenced without checks.
	 */
	public static BaseJsonRequest<TopicTO> getTopicAddRequest(Context context,
			AsyncCallback<TopicTO> callback,
			TopicTO topic,
			long cid,
			String picname,
			String filename) {
		BaseJsonRequest<TopicTO> request = new BaseJsonRequest<TopicTO>(
				API_TOPIC_ADD, callback);
		request.addPostParam("forumId", String.valueOf(topic.getForumId()));
		request.addPostParam("title", topic.getTitle());
		request.addPostParam("cid", String.valueOf(cid));
		request.addPostParam("content", topic.getContent());
		// Maps the flag to the numbers sent: true sends 2 and false sends 1.
		request.addPostParam("loginVisible", String.valueOf(topic.isShowNeedLogin() ? 2 : 1));
		// Always 1 for a new topic; getTopicEditRequest instead takes this value from
		// isAcceptReplyNotice().
		request.addPostParam("replyNotice", String.valueOf(1));
		request.addPostParam("isPoll", String.valueOf(topic.isPoll() ? 1 : 0));
		// Poll fields are sent only for a poll topic; for any other topic isPoll is sent as 0 and
		// these fields are left off.
		if (topic.isPoll()) {
			request.addPostParam("expiredDate", topic.getTopicPoll().getExpiredDate());
			request.addPostParam("optionNames", String.valueOf(topic.getTopicPoll().getOptionsStr()));
			request.addPostParam("allowPollCnt", String.valueOf(topic.getTopicPoll().getAllowPollCnt()));
		}
		// TextUtils.isEmpty is true for both null and "", so an attachment list is sent only when
		// the caller passes a non-empty string.
		if (!TextUtils.isEmpty(picname)) {
			request.addPostParam("picList", picname);
		}
		if (!TextUtils.isEmpty(filename)) {
			request.addPostParam("fileList", filename);
		}
		// Uses the string literal, which equals OA_APPID, for the same app id field.
		request.addPostParam("oa_appid", String.valueOf(FrmApp.get().getAppId()));
		return request;
	}
	
	/**上传信息请求*/
	public static BaseJsonRequest<UploadInfoTO> getUploadInfoRequest(final Context context,
			AsyncCallback<UploadInfoTO> callback, String type, long forumId) {
		// First step of an upload. It fetches the limits and signing fields that the two upload
		// builders copy into their POST bodies.
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_UPLOAD_INFO, "type", type);
		uri = UriUtils.replaceQueryParameter(uri, "forumId", 0 + "");
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		BaseJsonRequest<UploadInfoTO> request = new BaseJsonRequest<UploadInfoTO>(
				uri, callback);
		return request;
	}
	
	/**
	 * Uploads one picture from the local path pic to the absolute upload endpoint. Every field
	 * except is, oa_appid and the file itself is copied from the UploadInfoTO returned by
	 * getUploadInfoRequest, so info must come from a prior successful call.
	 */
	public static JsonRequest<JSONObject> getUploadPictureRequest(String pic, AsyncObserver<JSONObject, Throwable> callback, UploadInfoTO info) {
		BaseJsonRequest<JSONObject> request = new BaseJsonRequest<JSONObject>(
				API_UPLOAD_PIC_AND_FILE, callback);
		request.addPostParam("ls", info.getLimitSize());
		request.addPostParam("ex", info.getExpands());
		request.addPostParam("ts", info.getTimeStamp());
		request.addPostParam("resp", info.getResp());
		request.addPostParam("rs", info.getRs());
		request.addPostParam("rsv", info.getRsv());
		//120x0
		request.addPostParam("is", "120,0");
		request.addPostParam("wm", info.getWm());
		request.addPostParam("vc", info.getVercode());
		// The file is attached as a multipart part named "name". new File(pic) only wraps the
		// path, so a missing file is not detected here.
		request.setMultipartFile("name", new File(pic));

		request.addPostParam("oa_appid", String.valueOf(FrmApp.get().getAppId()));

		return request;
	}
	
	/**上传图片和文件请求如下*/
	public static JsonRequest<JSONObject> getUploadFileRequest(String pic, AsyncObserver<JSONObject, Throwable> callback, UploadInfoTO info) {
		// Same upload as getUploadPictureRequest, but for general files. The only differing field
		// is "is", which here is sent empty.
		BaseJsonRequest<JSONObject> request = new BaseJsonRequest<JSONObject>(
				API_UPLOAD_PIC_AND_FILE, callback);
		request.addPostParam("ls", info.getLimitSize());
		request.addPostParam("ex", info.getExpands());
		request.addPostParam("ts", info.getTimeStamp());
		request.addPostParam("resp", info.getResp());
		request.addPostParam("rs", info.getRs());
		request.addPostParam("rsv", info.getRsv());
		// Sent as an empty string rather than left off.
		request.addPostParam("is", "");
		request.addPostParam("wm", info.getWm());
		request.addPostParam("vc", info.getVercode());
		request.setMultipartFile("name", new File(pic));

		request.addPostParam("oa_appid", String.valueOf(FrmApp.get().getAppId()));

		return request;
	}
	
	/**
	 * Checks one permission type for a forum. appendMidParameter is applied to the finished query
	 * inside the constructor call, so the user id is the last parameter added.
	 */
	public static BaseJsonRequest<SimpleMessageTO> getForumPermRequest(
			Context context, AsyncCallback<SimpleMessageTO> callback,
			long forumId, int permType) {
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_FORUM_PERM, "forumId", String.valueOf(forumId));
		uri = UriUtils.replaceQueryParameter(uri, "permType", String.valueOf(permType));
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		BaseJsonRequest<SimpleMessageTO> request = new BaseJsonRequest<SimpleMessageTO>(
				appendMidParameter(uri), callback);
		
		return request;
	}
	
	/**
	 * Asks for every permission listed by PermType.getAvailablePerms() in one call; that string is
	 * placed in permType as returned.
	 */
	public static BaseJsonRequest<MemberForumPermTO> getMemberForumPermsRequest(
			long forumId, AsyncObserver<MemberForumPermTO, Throwable> callback) {
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_GET_FORUM_PERM, "forumId", String.valueOf(forumId));
		// The response type here is MemberForumPermTO, compared with the single-permission
		// SimpleMessageTO result of getForumPermRequest.
		uri = UriUtils.replaceQueryParameter(uri, "permType", PermType.getAvailablePerms());
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		BaseJsonRequest<MemberForumPermTO> request = new BaseJsonRequest<MemberForumPermTO>(
				appendMidParameter(uri), callback);
		
		return request;
	}


	/**
	 * Loads a topic for editing under the current member.
	 */
	public static BaseJsonRequest<TopicTO> getTopicGoEditRequest(
			Context context, DataCallback<TopicTO> callback, long forumId,
			long topicId) {
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_TOPIC_GO_EDIT, "forumId", String.valueOf(forumId));
		uri = UriUtils.replaceQueryParameter(uri, "topicId", String.valueOf(topicId));
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		uri = appendMidParameter(uri);
		// The cache entry is removed using the finished Uri string, after every parameter
		// including the user id has been added. This is what makes the key match and forces the
		// edit form to fetch current content rather than reuse a cached response.
		FrmApp.get().removeApiCache(uri.toString());
		BaseJsonRequest<TopicTO> request = new BaseJsonRequest<TopicTO>(
				uri, callback);
		return request;
	}

	/**
	 * Submits an edit as POST fields. editTopic must be non-null, and a poll topic must have a
	 * non-null getTopicPoll().
	 */
	public static BaseJsonRequest<SimpleMessageTO> getTopicEditRequest(
			Context context, AsyncCallback<SimpleMessageTO> callback,
			TopicTO editTopic, long cid, String pollId, String picList,
			String fileList) {
		BaseJsonRequest<SimpleMessageTO> request = new BaseJsonRequest<SimpleMessageTO> (
				API_TOPIC_EDIT,
				callback);
		request.addPostParam("forumId", String.valueOf(editTopic.getForumId()));
		request.addPostParam("topicId", String.valueOf(editTopic.getTopicId()));
		request.addPostParam("cid", String.valueOf(cid));
		request.addPostParam("title", editTopic.getTitle());
		request.addPostParam("content", editTopic.getContent());
		request.addPostParam("isPoll", String.valueOf(editTopic.isPoll() ? 1 : 0));
		// Poll details are sent only when the topic is a poll and pollId is non-empty and parses
		// to a non-zero long. isEmpty is checked first, so null never reaches parseLong, but a
		// non-numeric pollId throws NumberFormatException. For example, pollId "0" sends isPoll=1
		// with no poll fields.
		if (editTopic.isPoll() && !TextUtils.isEmpty(pollId) && Long.parseLong(pollId) != 0) {
			request.addPostParam("pollId", pollId);
			
			request.addPostParam("expiredDate", editTopic.getTopicPoll().getExpiredDate());
			request.addPostParam("allowPollCnt", String.valueOf(editTopic.getTopicPoll().getAllowPollCnt()));
			request.addPostParam("optionNames", String.valueOf(editTopic.getTopicPoll().getOptionsStr()));
			
		}
		request.addPostParam("loginVisible", String.valueOf(editTopic.isShowNeedLogin() ? 2 : 1));
		// Unlike getTopicAddRequest, this follows the topic's own flag: true sends 1 and false
		// sends 0.
		request.addPostParam("replyNotice", String.valueOf(editTopic.isAcceptReplyNotice() ? 1 : 0));
		
		if (!TextUtils.isEmpty(picList)) {
			request.addPostParam("picList", picList);
		}
		if (!TextUtils.isEmpty(fileList)) {
			request.addPostParam("fileList", fileList);
		}
		request.addPostParam(OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		
		return request;
		
	}

	/**
	 * Caller-paged activity topic list, matching getActivityLatestTopic except that pn, ps and
	 * offset come from the arguments.
	 */
	public static BaseJsonRequest<ArrayList<TopicTO>> getActivityTopicRequest(
			int pn, int ps, int offset, DataCallback<ArrayList<TopicTO>> callback) {
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_ACTIVITY_TOPIC, "pn", String.valueOf(pn));
		uri = UriUtils.replaceQueryParameter(uri, "ps", String.valueOf(ps));
		uri = UriUtils.replaceQueryParameter(uri, "offset", String.valueOf(offset));
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		BaseJsonRequest<ArrayList<TopicTO>> request = new BaseJsonRequest<ArrayList<TopicTO>>(
				uri,
				callback);
		return request;
	}

	/**
	 * Paged excellent-forum list. There is no offset parameter, only pn, ps and the app id.
	 */
	public static BaseJsonRequest<ArrayList<ForumTO>> getExcelForumRequest(
			int pn, int ps, DataCallback<ArrayList<ForumTO>> callback) {
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_NG_EXCEL_FORUM, "pn", String.valueOf(pn));
		uri = UriUtils.replaceQueryParameter(uri, "ps", String.valueOf(ps));
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		BaseJsonRequest<ArrayList<ForumTO>> request = new BaseJsonRequest<ArrayList<ForumTO>>(
				uri,
				callback);
		return request;
	}

	/**
	 * Paged hot-forum list, with the same parameters as getExcelForumRequest.
	 */
	public static BaseJsonRequest<ArrayList<ForumTO>> getHotForumRequest(
			int pn, int ps, DataCallback<ArrayList<ForumTO>> callback) {
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_NG_HOT_FORUM, "pn", String.valueOf(pn));
		uri = UriUtils.replaceQueryParameter(uri, "ps", String.valueOf(ps));
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		BaseJsonRequest<ArrayList<ForumTO>> request = new BaseJsonRequest<ArrayList<ForumTO>>(
				uri,
				callback);
		return request;
	}

	/**
	 * Same query as getForumListRequest, with the result typed as ArrayList and no Context
	 * argument.
	 */
	public static BaseJsonRequest<ArrayList<ForumTO>> getAllForumRequest(
			DataCallback<ArrayList<ForumTO>> callback) {
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_FORUM_LIST, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		BaseJsonRequest<ArrayList<ForumTO>> request = new BaseJsonRequest<ArrayList<ForumTO>>(
				uri,
				callback);
		return request;
	}

	/**
	 * Only offset and the app id are sent. With no pn or ps, paging is left to the server's
	 * defaults.
	 */
	public static BaseJsonRequest<ArrayList<TopicTO>> getGlobalTopicRequest(
			int offset, DataCallback<ArrayList<TopicTO>> callback) {
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_GLOBALE_TOPIC, "offset", String.valueOf(offset));
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		BaseJsonRequest<ArrayList<TopicTO>> request = new BaseJsonRequest<ArrayList<TopicTO>>(
				uri,
				callback);
		return request;
	}

	/**
	 * Caller-paged excellent-topic list, taking pn, ps and offset from the arguments.
	 */
	public static BaseJsonRequest<ArrayList<TopicTO>> getExcelTopicRequest(
			int pn, int ps, int offset, DataCallback<ArrayList<TopicTO>> callback) {
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_EXCEL_TOPIC, "pn", String.valueOf(pn));
		uri = UriUtils.replaceQueryParameter(uri, "ps", String.valueOf(ps));
		uri = UriUtils.replaceQueryParameter(uri, "offset", String.valueOf(offset));
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		BaseJsonRequest<ArrayList<TopicTO>> request = new BaseJsonRequest<ArrayList<TopicTO>>(
				uri,
				callback);
		return request;
	}

	/**
	 * Caller-paged bonus-topic list, with the same parameter set as getExcelTopicRequest.
	 */
	public static BaseJsonRequest<ArrayList<TopicTO>> getBonusTopicRequest(
			int pn, int ps, int offset, DataCallback<ArrayList<TopicTO>> callback) {
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_BONUS_TOPIC, "pn", String.valueOf(pn));
		uri = UriUtils.replaceQueryParameter(uri, "ps", String.valueOf(ps));
		uri = UriUtils.replaceQueryParameter(uri, "offset", String.valueOf(offset));
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		BaseJsonRequest<ArrayList<TopicTO>> request = new BaseJsonRequest<ArrayList<TopicTO>>(
				uri,
				callback);
		return request;
	}

	/**
	 * Adds a forum to the member's favourites. The forum id goes in the query, and no user id is
	 * added.
	 */
	public static BaseJsonRequest<SimpleMessageTO> getAddForumRequest(long forumId,
			DataCallback<SimpleMessageTO> callback) {
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_FORUM_ADD_FAV, "forumId", String.valueOf(forumId));
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		BaseJsonRequest<SimpleMessageTO> request = new BaseJsonRequest<SimpleMessageTO>(
				uri,
				callback);
		return request;
	}

	/**
	 * Removes a forum from the member's favourites, mirroring getAddForumRequest.
	 */
	public static BaseJsonRequest<SimpleMessageTO> getDelForumRequest(
			long forumId, DataCallback<SimpleMessageTO> callback) {
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_FORUM_DEL_FAV, "forumId", String.valueOf(forumId));
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		BaseJsonRequest<SimpleMessageTO> request = new BaseJsonRequest<SimpleMessageTO>(
				uri,
				callback);
		return request;
	}

	/**
	 * Removes a topic from the member's favourites through API_TOPIC_DEL_FAV. It does not delete
	 * the topic; getTopicDelRequest does that.
	 */
	public static BaseJsonRequest<SimpleMessageTO> getDelTopicRequest(
			long forumId,
			long topicId,
			DataCallback<SimpleMessageTO> callback) {
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_TOPIC_DEL_FAV, "forumId", String.valueOf(forumId));
		uri = UriUtils.replaceQueryParameter(uri, "topicId", String.valueOf(topicId));
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		BaseJsonRequest<SimpleMessageTO> request = new BaseJsonRequest<SimpleMessageTO>(
				uri,
				callback);
		return request;
	}
	
	/**
	 * Fetches the detail of one forum, sending only the forum id and the app id.
	 */
	public static BaseJsonRequest<ForumDetailTO> getForumDetailRequest(
			long forumId,
			DataCallback<ForumDetailTO> callback) {
		Uri uri = null;
		uri = UriUtils.replaceQueryParameter(API_FORUM_DETAIL, "forumId", String.valueOf(forumId));
		uri = UriUtils.replaceQueryParameter(uri, OA_APPID, String.valueOf(FrmApp.get().getAppId()));
		BaseJsonRequest<ForumDetailTO> request = new BaseJsonRequest<ForumDetailTO>(
				uri,
				callback);
		return request;
	}
}
