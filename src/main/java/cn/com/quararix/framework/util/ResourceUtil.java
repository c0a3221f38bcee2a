/*
 * Looks up Android resources by name through reflection on the app's generated R class, and maps
 * the device locale to a short language code. getString gets an id from getIdByName against the
 * shared application context and then reads the string, so a failure in either step gives null.
 */
package cn.com.quararix.framework.util;

import android.content.Context;
import android.util.Log;

import cn.com.quararix.framework.QuararixContext;

public class ResourceUtil {
	private ResourceUtil() {
	}
	private static final String APPLICATION = "application";
	/**
	 * 得到资源的字符串
	 * 
	 */
	public static String getString(String resourceName) {
		int id =getIdByName(QuararixContext.getInstance().getApplicationContext(), "string", resourceName);
		if(id!=0)
		{
			try {
				return QuararixContext.getInstance().getApplicationContext().getResources().getString(id);
			} catch (Exception ex) {
				Log.e("quararixLog", ex.getMessage(), ex);
				return null;
			}
		}
		return null;
	}
	
	public static int getIdByName(Context context,String className,String name){
		String packageName = context.getPackageName();
		// 包名
		packageName = packageName.endsWith(APPLICATION)?packageName.substring(0, packageName.indexOf(APPLICATION)):packageName;
		int id = 0;
		try{
			Class rClass = Class.forName(packageName+".R");
			Class<?>[] classes = rClass.getClasses();
			Class desiredClass = null;
			for(int i=0;i<classes.length;++i){
				// Nested R classes are named like "R$string"; the text after "$" is compared with
				// className, e.g. "string" or "drawable".
				if(classes[i].getName().split("\\$")[1].equals(className)){
					desiredClass = classes[i];
					break;
				}
			}
			
			if(desiredClass!=null)
				id = desiredClass.getField(name).getInt(desiredClass);
		}catch(ClassNotFoundException e){
			e.printStackTrace();
		}catch(IllegalArgumentException e){
			e.printStackTrace();
		}catch(SecurityException e){
			e.printStackTrace();
		}catch(IllegalAccessException e){
			e.printStackTrace();
		}catch(NoSuchFieldException e){
			e.printStackTrace();
		}
		
		// Stays 0 when the R class, the nested class or the field is missing; getString treats 0
		// as not found.
		return id;
	}
	
	public static String getSystemLang(Context context)
	{
		String lang = "cn";
		// English wins even in Taiwan: a language ending in "en" gives "en", otherwise country TW
		// gives "tw", and every other locale gives "cn".
		boolean isTW = "TW".equals(context.getResources().getConfiguration().locale.getCountry());
		if(context.getResources().getConfiguration().locale.getLanguage().endsWith("en"))
		{
			lang = "en";
		}
		else if(isTW)
		{
			lang = "tw";
		}
		return lang;
	}
}
