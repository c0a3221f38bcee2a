/*
 * Shares content through the WeChat SDK or through an Android send chooser, depending on whether
 * the platform string starts with "WEIXIN". The SDK client is created lazily by init from the
 * WEIXIN_APPKEY manifest meta-data and cached in a static field for later calls. One doShare sends
 * an image file, either as a WeChat image message or as a PNG send intent. The other shares a
 * report resource id as a link built from the client connection URL, and on the chooser path
 * attaches the snapshot as a PNG file. Both return false when WeChat is not installed or when
 * their catch block is reached.
 */
package cn.com.quararix.framework.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import cn.com.quararix.framework.R;
import cn.com.quararix.framework.QuararixContext;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareUtility {
	private static final String WEIXIN="WEIXIN";
	private static IWXAPI wxAPI;
	/**
	 * If the meta-data lookup throws NameNotFoundException, appKey stays null and the client is
	 * still created and registered with it.
	 */
	private static void init(Context context)
	{
		String appKey=null;
		try {
			 ApplicationInfo appInfo = context.getPackageManager()
				        .getApplicationInfo(context.getPackageName(),
				                PackageManager.GET_META_DATA);
			  appKey = appInfo.metaData.getString("WEIXIN_APPKEY");
		} catch (PackageManager.NameNotFoundException e) {
			 Log.e("quararixLog", e.getMessage(), e);
		}
		wxAPI=WXAPIFactory.createWXAPI(context, appKey,true);
		wxAPI.registerApp(appKey);
	}
	
	/**
	 * 分享文件
	 */
	@SuppressWarnings("deprecation")
	public static boolean doShare(Context context,String platform,String mailBody,File realFile)
	{
		try{
			// Any platform starting with "WEIXIN" goes to WeChat. Exactly "WEIXIN" sends to a chat
			// session, and any longer value starting with it posts to the timeline (see the scene
			// choice below).
			if (platform.startsWith(WEIXIN)) {
				if (wxAPI==null) {
					init(context);
				}
				if (!wxAPI.isWXAppInstalled()) {
					return false;
				}
				// One buffer is reused: it first collects the raw file bytes for imageData, is
				// reset, and then receives the PNG thumbnail.
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				WXImageObject imgObj = new WXImageObject();
				imgObj.setImagePath(realFile.getCanonicalPath());
				Bitmap bitmap = BitmapFactory.decodeFile(realFile.getCanonicalPath());
				
				FileInputStream is = new FileInputStream(realFile);
				// Copies the file in 40 KB chunks until read returns -1.
				byte[] b = new byte[1024*40];
				int len = 0;
				while((len=is.read(b))>0)
				{
					os.write(b, 0, len);
				}
				is.close();
				imgObj.imageData = os.toByteArray();
				os.reset();
				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = imgObj;
				msg.description=mailBody;
				//压缩图标
				double widthRate = (150.0)/bitmap.getWidth();
				double heightRate = (150.0)/bitmap.getHeight();
				double rate = 1.0; 
				if (widthRate<rate) rate = widthRate;
				if (heightRate<rate) rate = heightRate;
				Bitmap thumbBitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()*rate), (int)(bitmap.getHeight()*rate), true);
				thumbBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
				msg.thumbData = os.toByteArray();
				os.reset();
				
				msg.title=mailBody;
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = "share_"+System.currentTimeMillis();
				req.message = msg;
				req.scene=WEIXIN.equals(platform)?SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline;
				// Returns the SDK's own send result, unlike the report overload, which ignores it.
				return wxAPI.sendReq(req);
			}
			else
			{
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("image/png");  
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, mailBody); 
				sendIntent.putExtra(Intent.EXTRA_TEXT, mailBody);  
				sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(realFile));   
				sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				sendIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				// The chooser starts only when context is an Activity; otherwise nothing is
				// launched, but true is still returned.
				if(context instanceof Activity)
					((Activity)context).startActivityForResult(Intent.createChooser(sendIntent, context.getResources().getString(R.string.share_title)), 0);
				return true;
			}
		}
		catch (IOException ex) {
			Log.e("quararixLog", ex.getMessage(), ex);
		}
		return false;
	}
	/**
	 * 分享图片
	 */
	public static boolean doShare(Context context,String platform,String resid,String subject,String mailBody,Bitmap snapData,boolean isPublic)
	{
		try{
			if (platform.startsWith(WEIXIN)) {
				if (wxAPI==null) {
					init(context);
				}
				if (!wxAPI.isWXAppInstalled()) {
					return false;
				}
				WXWebpageObject webpage= new WXWebpageObject();
				// With isPublic the link carries the public user and an empty password; otherwise
				// only resid is passed.
				if(isPublic)
					webpage.webpageUrl=QuararixContext.getInstance().getClientConnection().getUrl() + "/vision/mobileX/report?user=public&password=&resid=" + resid;
				else
					webpage.webpageUrl=QuararixContext.getInstance().getClientConnection().getUrl() + "/vision/mobileX/report?resid=" + resid;
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title=subject;
				msg.description=mailBody;
				//压缩图标
				double widthRate = (150.0)/snapData.getWidth();
				double heightRate = (150.0)/snapData.getHeight();
				double rate = 1.0; 
				if (widthRate<rate) rate = widthRate;
				if (heightRate<rate) rate = heightRate;
				Bitmap thumbBitmap = Bitmap.createScaledBitmap(snapData, (int)(snapData.getWidth()*rate), (int)(snapData.getHeight()*rate), true);
				msg.setThumbImage(thumbBitmap);
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = msg;
				req.scene=WEIXIN.equals(platform)?SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline;
				// The send result is discarded; reaching the end of the try always returns true.
				wxAPI.sendReq(req);
			}
			else
			{
				String reportUrl = null;
				if(isPublic)
					reportUrl = QuararixContext.getInstance().getClientConnection().getUrl() +"/vision/openresource.jsp?refresh=true&user=public&password=&showtoolbar=false&resid="+resid;
				else
					reportUrl = QuararixContext.getInstance().getClientConnection().getUrl() + "/vision/openresource.jsp?isEnforceLogin=true&refresh=true&showtoolbar=false&resid="+resid;
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");  
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject); 
				sendIntent.putExtra(Intent.EXTRA_TEXT, reportUrl);  
				//只能通过分享图片
				String attachName = subject+".png";
				File filesDir = Utility.getFilesDir();
				File mailDir = new File(filesDir,"mail");
				File attachFile = new File(mailDir,attachName);
				// The directory must exist before FileOutputStream opens the file, or opening it
				// throws.
				mailDir.mkdirs();
				FileOutputStream fos = new FileOutputStream(attachFile);
				snapData.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();

				sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachFile));
				sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				sendIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				// As above, a non-Activity context skips the chooser but still returns true.
				if(context instanceof Activity)
					((Activity)context).startActivityForResult(Intent.createChooser(sendIntent, context.getResources().getString(R.string.share_title)), 0);
				
			}
			return true;
		}
		catch (Exception ex) {
			Log.e("quararixLog", ex.getMessage(), ex);
		}
		return false;
	}

}
