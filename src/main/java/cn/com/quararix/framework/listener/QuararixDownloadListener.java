/*
 * Hands WebView downloads to the system DownloadManager and shows the saved path when each one
 * finishes. onDownloadStart builds the request and forwards a matching JSESSIONID cookie so the
 * download runs in the same server session. It then enqueues the request, records the destination
 * under the returned id, and calls listener to register a receiver for that id. Both maps are
 * keyed by the download id; the receiver removes both entries and unregisters itself when its
 * completion broadcast arrives.
 */
package cn.com.quararix.framework.listener;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import cn.com.quararix.framework.util.HttpUtility;
import cn.com.quararix.framework.view.QuararixMainActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class QuararixDownloadListener implements DownloadListener{
	QuararixMainActivity context;
	private DownloadManager downloadManager;
	/**
	 * Entries live only between enqueue and the matching completion broadcast.
	 */
	private Map<Long, BroadcastReceiver> broadcastReceiverMap = new HashMap<>();
	private Map<Long, String> pathMap = new HashMap<>();


	public QuararixDownloadListener(QuararixMainActivity ctx) {
		context = ctx;
		downloadManager =  (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	public void listener(final Long id) {
		IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		BroadcastReceiver mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				// ACTION_DOWNLOAD_COMPLETE is delivered for every download, so each receiver acts
				// only on the id it was created for.
				if(reference == id) {
					String path = pathMap.remove(reference);
					try {
						// The stored name may carry URL-encoded characters; decoding shows
						// "a%20b.pdf" as "a b.pdf".
						path = URLDecoder.decode(path,"UTF-8");
					} catch (UnsupportedEncodingException e) {
						Log.e("Quararix_Download",e.getMessage(),e);
					}
					String message = "下载完成！文件路径："+path;
					Log.e("Quararix",message);
					Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
					// Removing the map entry and unregistering means each receiver handles exactly
					// one completion and is not kept alive afterwards.
					context.unregisterReceiver(broadcastReceiverMap.remove(reference));
				}
			}
		};
		broadcastReceiverMap.put(id, mReceiver);
		context.registerReceiver(mReceiver, intentFilter);
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		// URLs containing either login page name are ignored, and nothing is enqueued for them.
		if (url.indexOf("mobilelogin.html") != -1 || url.indexOf("login.jsp") != -1)
			return;
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		// Each setter guarded here is available only from the shown API level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			request.allowScanningByMediaScanner();
		}
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			request.setRequiresDeviceIdle(false);
			request.setRequiresCharging(false);
		}
		request.setAllowedOverMetered(true);
		request.setVisibleInDownloadsUi(true);
		request.setAllowedOverRoaming(true);

		// The name is guessed from the URL, Content-Disposition and MIME type. For example,
		// "report.pdf" is saved to Download/quararix/files/report.pdf on shared storage.
		String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
		String storagePath = "quararix" + File.separator + "files";
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, storagePath + File.separator + filename);
		List<Cookie> cookies = HttpUtility.getInstance().getCookies();
		if(cookies != null) {
			for(Cookie cookie : cookies) {
				// Only JSESSIONID cookies whose domain and path match this URL are forwarded. A
				// header is added for each such cookie.
				if("jsessionid".equalsIgnoreCase(cookie.name()) && cookie.matches(HttpUrl.get(url))) {
					request.addRequestHeader("Cookie", "JSESSIONID=" + cookie.value());
				}
			}
		}
		Long reference = downloadManager.enqueue(request);
		// The path is recorded relative to shared storage, in the same form used for the
		// destination above, and is shown in the completion message.
		pathMap.put(reference,Environment.DIRECTORY_DOWNLOADS + File.separator + storagePath + File.separator + filename);
		listener(reference);
	}
}
