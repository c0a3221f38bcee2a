/*
 * Captures a view as a bitmap, cuts off the top title-bar band, saves the rest as a PNG in the app
 * files directory and uploads it with the page id through the blocking HttpUtility.upFile call.
 * takeScreenShot returns true only when both saving and uploading succeed; any IOException is
 * logged and gives false.
 */
package cn.com.quararix.framework.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import cn.com.quararix.framework.QuararixContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图像处理工具类
 * 
 */
public class ImageUtility
{
	/**
	 * 截屏
	 * @param view
	 * @param screenShotPageId
	 * @return
	 */
	public static boolean takeScreenShot(View view, String screenShotPageId)
	{
		// 获得Bitmap
		Bitmap viewBitmap = loadBitmapFromView(view);
		// The band is 44 scaled units: with scaledDensity 3 it is 132 pixels, so a 1920-pixel-high
		// capture becomes 1788 pixels high, starting at row 132.
		int width = viewBitmap.getWidth();
		int height = viewBitmap.getHeight();
		// 计算顶部标题栏高度(固定为44个单位)
		int appBarHeight = (int) (view.getContext().getResources().getDisplayMetrics().scaledDensity * 44) ;
		// 获得不包含标题栏的图像
		Bitmap screenShot = Bitmap.createBitmap(viewBitmap, 0, appBarHeight, width, height - appBarHeight, null, false);

		// Every shot overwrites the same file before it is uploaded.
		File bmpfile = new File(Utility.getFilesDir(), "bitMap.png");

		// 存储截图
		try
		{
			FileOutputStream out = new FileOutputStream(bmpfile);
			screenShot.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		catch (FileNotFoundException e)
		{
			Log.e("quararixLog", e.getMessage(), e);
			return false;
		}
		catch (IOException e)
		{
			Log.e("quararixLog", e.getMessage(), e);
			return false;
		}
		// 上传图片
		try
		{
			String uploadUrl = QuararixContext.getInstance().getClientConnection().getUrl() + "/vision/ScreenShotServlet";
			HttpUtility.Param pageIdParam = new HttpUtility.Param("screenShotPageId", screenShotPageId) ;
			HttpUtility.Param typeParam = new HttpUtility.Param("type", "upload") ;
			HttpUtility.getInstance().upFile(uploadUrl, "screenShotFile", bmpfile, "image/png", pageIdParam, typeParam) ;
			// upFile throws on an HTTP error status, so true means the server took the image.
			return true;
		}
		catch (IOException e)
		{
			Log.e("quararixLog", e.getMessage(), e);
		}
		return false;
	}

	/**
	 * 从view当中加载bitmap
	 * 
	 * @param view
	 * @return
	 */
	public static Bitmap loadBitmapFromView(View view)
	{
		// Uses the drawing cache when one is available and copies it, because the cache bitmap
		// belongs to the view; otherwise it draws the view into a new bitmap at its measured size.
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap cacheBmp = view.getDrawingCache();
		if (cacheBmp != null)
		{
			Bitmap viewBmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, false);
			view.setDrawingCacheEnabled(false);
			return viewBmp;
		}
		else
		{
			int width = view.getMeasuredWidth();
			int height = view.getMeasuredHeight();
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			view.draw(canvas);
			return bitmap;
		}
	}

}
