/*
 * Starts system pickers for a gallery image, a camera photo or any file, and turns the result into
 * a local file that is checked and passed on. The call methods launch a picker with
 * startActivityForResult. The matching result handler resolves the returned Uri, or the camera
 * path saved in Settings, to a file path. It then checks the file's type and size and builds a
 * PictureSpan or AttachmentSpan with its source text. Accepted files go to the one static
 * listener, while rejected ones only show a toast.
 */
package cn.d.sq.bbs.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.widget.Toast;

import cn.d.sq.bbs.R;
import cn.d.sq.bbs.ubb.AttachmentSpan;
import cn.d.sq.bbs.ubb.PictureSpan;

import com.dorrevik.android.base.util.Settings;

import java.io.File;

public class SystemFunctionUtil {

	
	private static final String TAG = SystemFunctionUtil.class.getSimpleName();
	/**
	 * Shared by all three result handlers, which call it without a null check, so
	 * setOnCompleteListener has to run before any handler accepts a file.
	 */
	private static OnCompleteListener mOnCompleteListener;
	
	public interface OnCompleteListener{
		public void onComplete(ImageSpan span,Uri fileUri,String sourceCode); 
	}
	
	/**
	 * Asks any app that can open a document to return a JPEG; the chosen Uri comes back under
	 * requestCode for doAlbumsActivityResult.
	 */
	public static void callAlbums(Activity activity,int requestCode){
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/jpeg");
		activity.startActivityForResult(intent, requestCode);
	}
	
	public static void callCamera(Activity activity,int requestCode){
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File tmpFile = new File(Environment.getExternalStorageDirectory(),System.currentTimeMillis()+".jpg");
		Uri mCameraSaveUri = Uri.fromFile(tmpFile);
		Settings settings = new Settings(activity, "bbs.settings");
		// The result handler reads the path back from Settings under this key rather than from the
		// returned intent, so it has to be saved before the camera starts.
		settings.setString("android.media.action.IMAGE_CAPTURE",tmpFile.getAbsolutePath());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraSaveUri);
		intent.putExtra("filepath", tmpFile.getAbsolutePath());
		activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Any MIME type is accepted; if no app can handle the request, a toast asks the user to
	 * install a file manager.
	 */
	public static void callFile(Activity activity,int requestCode){
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(activity, activity.getString(R.string.toast_install_file_manager), Toast.LENGTH_SHORT).show();
		}
	}
	
	public static void doAlbumsActivityResult(Activity activity,Uri fileUri,final String format){
		String finalPath = "";
		if(fileUri != null){
			// Only the content and file schemes yield a path; any other scheme leaves it empty,
			// which leads to the cannot-read toast.
			if (fileUri.getScheme().equals("content")) {
				Cursor cursor = activity.getContentResolver().query(fileUri, null, null, null, null);
				
				if( cursor.getCount() > 0 ){
					DatabaseUtils.dumpCursor(cursor);
					cursor.moveToFirst();
					// The file path is read from the MediaStore DATA column; a provider without
					// that column gives index -1, and so no path.
					int pathIndex = cursor.getColumnIndex(Media.DATA);
					finalPath = pathIndex < 0 ? "" : cursor.getString(pathIndex);
				}
				cursor.close();
			}else if(fileUri.getScheme().equals("file")) {
				finalPath = fileUri.getPath();
			}
		}
		
		/* 路径以file开头时去掉前缀 */
		if(!TextUtils.isEmpty(finalPath) && finalPath.startsWith("file")){
			if (finalPath.length() > 8) {
				finalPath = finalPath.substring(8);
			}
		}
		
		if( !TextUtils.isEmpty(finalPath) && (new File(finalPath)).exists()){
			// The type check runs before the size check, so a large non-image file gets the format
			// toast.
			if(BitmapUtils.isImg(finalPath)){
				File targetFile = new File(finalPath);
				if (targetFile.length() <= 1024 * 1024 * 2) {
					Uri localFileUri = Uri.fromFile(targetFile);
					String sourceCode = String.format(format, localFileUri.toString());
					PictureSpan span = new PictureSpan(activity, sourceCode, format, localFileUri, targetFile.length(), R.drawable.default_img);
					mOnCompleteListener.onComplete(span,localFileUri,sourceCode);
				} else {
					// sm works out to 1048576.0, so t is the size in MiB with two decimals: a file
					// of 3145728 bytes gives "3.00".
					double sm = Math.round((1024 * 1024 * 100.0f)) / 100.0;
					double fileSize = targetFile.length();
					String t = String.format("%.2f", fileSize/sm);
					Toast.makeText(activity, activity.getString(R.string.toast_select_less_than_2M, t), Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(activity, activity.getString(R.string.toast_support_upload_img_format, "jpg,jpeg,png,gif"), Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(activity, activity.getString(R.string.toast_cannot_read_please_select_orther_file_manager), Toast.LENGTH_SHORT).show();
		}
	}
	
	public static void doCameraActivityResult(Activity activity,final String format){
		try {
			Settings settings = new Settings(activity, "bbs.settings");
			String path = settings.getString("android.media.action.IMAGE_CAPTURE", null);
			// With no saved path, getString returns the null default and new File(null) throws
			// NullPointerException, which the catch below turns into the feedback toast.
			File targetFile = new File(path);
			if (!TextUtils.isEmpty(path) && targetFile.exists()) {
				if (targetFile.length() <= 1024 * 1024 * 2) {
					Uri localFileUri = Uri.fromFile(targetFile);
					String sourceCode = String.format(format, localFileUri.toString());
					PictureSpan span = new PictureSpan(activity, sourceCode, format, localFileUri, targetFile.length(), R.drawable.default_img);
					mOnCompleteListener.onComplete(span,localFileUri,sourceCode);
					// The saved path is removed only after the listener has taken the photo, so an
					// oversize photo leaves it in Settings.
					settings.remove("android.media.action.IMAGE_CAPTURE");
				} else {
					double sm = Math.round((1024 * 1024 * 100.0f)) / 100.0;
					double fileSize = targetFile.length();
					String t = String.format("%.2f", fileSize/sm);
					Toast.makeText(activity, activity.getString(R.string.toast_photo_less_than_2M, t), Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(activity, activity.getString(R.string.toast_cannot_read_please_select_orther_file_manager), Toast.LENGTH_SHORT).show();
			}
		}catch (Throwable t) {
			Toast.makeText(activity, activity.getString(R.string.toast_selcome_feedback), Toast.LENGTH_LONG).show();
		}
	}
	
	public static void doFileActivityResult(Activity activity,Uri fileUri){
		String finalPath = "";
		if(fileUri != null){
			if (fileUri.getScheme().equals("content")) {
				Cursor cursor = activity.getContentResolver().query(fileUri, null, null, null, null);
				
				if( cursor.getCount() > 0 ){
					DatabaseUtils.dumpCursor(cursor);
					cursor.moveToFirst();
					// A provider without the DATA column, or with no value in it, gives no path.
					int pathIndex = cursor.getColumnIndex(Media.DATA);
					finalPath = pathIndex < 0 || cursor.isNull(pathIndex) ? "" : cursor.getString(pathIndex);
					// This cut has no length check, and the prefix check below runs again on the
					// result.
					if(finalPath != null && finalPath.startsWith("file")){
						finalPath = finalPath.substring(8);
					}
				}
				cursor.close();
			}else if(fileUri.getScheme().equals("file")) {
				finalPath = fileUri.getPath();
			}
		}
		
		/* 路径以file开头时去掉前缀 */
		if(!TextUtils.isEmpty(finalPath) && finalPath.startsWith("file")){
			if (finalPath.length() > 8) {
				finalPath = finalPath.substring(8);
			}
		}
		
		// An empty path gives a File that does not exist, which leads to the cannot-read toast.
		File targetFile = new File(finalPath);
		if( targetFile != null && targetFile.exists()){
			if(UploadFileUtil.isSupportFileFormat(finalPath)){
				// Attachments may be up to 5 MiB, 5242880 bytes, and their extension is checked
				// against the list held in UploadFileUtil.
				if (targetFile.length() <= 1024 * 1024 * 5) {
					Uri localFileUri = Uri.fromFile(targetFile);
					// The name is the text after the last '/': "/sdcard/50%.txt" gives "50%.txt",
					// so the format becomes "[url=%s]50%%.txt[/url]" and the source becomes
					// "[url=" plus the file URI plus "]50%.txt[/url]".
					String tempFileName = finalPath.substring(finalPath.lastIndexOf("/") + 1);
					// The file name is built into the format string itself, so a '%' in the name
					// is doubled so that String.format keeps it.
					String format = "[url=%s]" + tempFileName.replace("%", "%%") + "[/url]";
					String sourceCode = String.format(format, localFileUri.toString());
					AttachmentSpan span = new AttachmentSpan(activity, sourceCode, format, localFileUri);
					mOnCompleteListener.onComplete(span,localFileUri,sourceCode);
				} else {
					double sm = Math.round((1024 * 1024 * 100.0f)) / 100.0;
					double fileSize = targetFile.length();
					String t = String.format("%.2f", fileSize/sm);
					Toast.makeText(activity, activity.getString(R.string.toast_select_less_than_5M, t), Toast.LENGTH_SHORT).show();
				}
			}else{
				// The listed extensions come from UploadFileUtil and are empty when no file upload
				// info has been loaded.
				Toast.makeText(activity, activity.getString(R.string.toast_support_upload_file_format, UploadFileUtil.getFileUpLoad()), Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(activity, activity.getString(R.string.toast_cannot_read_please_select_orther_file_manager), Toast.LENGTH_SHORT).show();
		}
	}
	
	public static void setOnCompleteListener(OnCompleteListener onCompleteListener){
		mOnCompleteListener = onCompleteListener;
	}
}
