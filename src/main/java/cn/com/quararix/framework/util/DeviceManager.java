/*
 * Lazily created singleton over the application context. It classifies the device as a tablet by
 * its screen size class and formats the model, display metrics and configuration as multi-line
 * text. Both read the current resources on each call, so they follow configuration changes.
 */
package cn.com.quararix.framework.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * 设备信息：是否平板以及屏幕参数
 */
public class DeviceManager {
	private static DeviceManager instance;
	private Context context;

	private DeviceManager(Context context) {
		// Keeping the application context means the singleton does not hold on to whichever
		// activity first asked for it.
		this.context = context.getApplicationContext();
	}

	/**
	 * 传入null时返回已有的实例(可能为null)
	 */
	public static synchronized DeviceManager getInstance(Context context) {
		// The first non-null context creates the instance; any context passed later is ignored.
		if (instance == null && context != null) {
			instance = new DeviceManager(context);
		}
		return instance;
	}

	/**
	 * 屏幕尺寸为large及以上的设备视为平板
	 */
	public boolean isTablet() {
		// Masking keeps only the size bits of screenLayout, so large and xlarge screens count as
		// tablets while small and normal ones do not.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	@Override
	public String toString() {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		Configuration config = context.getResources().getConfiguration();
		StringBuilder sb = new StringBuilder();
		sb.append("device:").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
		sb.append("tablet:").append(isTablet()).append('\n');
		sb.append("screen:").append(metrics.widthPixels).append('x').append(metrics.heightPixels).append('\n');
		sb.append("density:").append(metrics.density).append(" dpi:").append(metrics.densityDpi).append('\n');
		sb.append("screenSizeDp:").append(config.screenWidthDp).append('x').append(config.screenHeightDp).append('\n');
		// Any orientation other than landscape, an undefined one included, is printed as portrait.
		sb.append("orientation:").append(config.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait").append('\n');
		return sb.toString();
	}
}
