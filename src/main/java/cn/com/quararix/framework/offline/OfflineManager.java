/*
 * Keeps a JSON list of offline pages, one object per page matched by its "id" string, and the page
 * folders under offline/ in the app files directory. The list is loaded lazily from
 * offline/offlinepagelist.json, edited in memory, and then the whole file is overwritten after
 * each change. Downloads run through Utility.parallelExecute, and the concurrent map records the
 * page ids in progress so a second request for the same id is ignored until the first one ends.
 * getOfflineState combines that map with the list to report one of three state strings.
 */
package cn.com.quararix.framework.offline;

import android.util.Log;

import cn.com.quararix.framework.util.StringUtil;
import cn.com.quararix.framework.util.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类提供了本地的下载、删除、更新等操作方法。
 */
public class OfflineManager {
	/**
	 * 单例
	 */
	private static OfflineManager instance = new OfflineManager();
	/**
	 * Returns the instance created when the class loads; the constructor is public, so code that
	 * calls it directly gets a separate list and map.
	 */
	public static OfflineManager getInstance() {
		return instance;
	}
	
	/**
	 * 离线列表
	 */
	private JSONArray offlineList;
	/**
	 * 正在离线任务列表
	 */	
	private ConcurrentHashMap<String,String> currentOfflineMap = new ConcurrentHashMap<String,String>();
	
	public OfflineManager(){		
	}
	
	/**
	 * 加载离线列表
	 * @throws Exception
	 */
	public void loadOfflineList() throws Exception{	
		String str = null;
		try{
			// A missing file or text that is not a JSON array gives an empty list. Encoding and
			// other IO errors are logged and rethrown, which leaves offlineList null, so the next
			// caller tries the load again.
			str = Utility.getFileContent(Utility.getFilesDir(),"offline/offlinepagelist.json");		
			if(str != null){
				offlineList = new JSONArray(str);
			}
		}catch(FileNotFoundException e){
			offlineList = new JSONArray();
		}
		catch(JSONException e){
			offlineList = new JSONArray();
		}
		catch(UnsupportedEncodingException e){
			Log.e("loadOfflineList", e.getMessage(), e);
			throw e;
		}
		catch(IOException e){
			Log.e("loadOfflineList", e.getMessage(), e);
			throw e;
		}		
		// Covers getFileContent returning null, so offlineList is never null after a normal
		// return.
		if(offlineList == null){
			offlineList = new JSONArray();
		}			
	}
	
	/**
	 * 通过pageId获取离线信息
	 * @param pageId
	 * @return
	 * @throws Exception
	 */
	public JSONObject getOffline(String pageId) throws Exception{
		if(offlineList == null){
			loadOfflineList();
		}
		JSONObject result = null;
		JSONObject tmp=null;
		try {			
			// Linear scan that returns the first entry whose id matches, or null when none does; a
			// JSONException is logged and also gives null.
			for(int i=0;i<offlineList.length();i++){
				tmp = offlineList.getJSONObject(i);
				if(tmp.optString("id").equals(pageId)){
					result = tmp;
					break;
				}
			}
		} catch (JSONException e) {
			Log.e("loadOfflineList", e.getMessage(), e);
		}	
		return result;
	}
	
	/**
	 * 删除同名的页面待下载列表
	 * @param pageId
	 * @param pageAlias
	 * @throws Exception
	 */
	public void deleteSameNameOffline(String pageId,String pageAlias) throws Exception{		
		if(offlineList == null){
			loadOfflineList();
		}		
		JSONObject tmp=null;
		try {			
			for(int i=0;i<offlineList.length();i++){
				tmp = offlineList.getJSONObject(i);
				
				// Only the page folders of other entries with the same alias are removed; their
				// list entries stay. For example, with entries (a, x) and (b, x), the call ("b",
				// "x") removes the folder of page a only.
				if(tmp.optString("alias").equals(pageAlias) && !tmp.optString("id").equals(pageId)){					
					OfflineUtility.removePage(tmp.optString("id"));
				}
			}
		} catch (JSONException e) {
			Log.e("deleteSameNameOffline",e.getMessage(),e);
		}	
	}
	
	/**
	 * 新增离线信息
	 * @param offline
	 * @throws Exception
	 */
	public void addOffline(JSONObject offline) throws Exception{
		if(offlineList == null){
			loadOfflineList();
		}		
		
		//如果已存在，则替换
		boolean found = false;
		try {
			for(int i=0;i<offlineList.length();i++){
				// A matching id is replaced at its current position, so the order is kept; a new
				// id is appended at the end.
				if(offlineList.getJSONObject(i).optString("id").equals(offline.optString("id"))){	
					offlineList.put(i, offline);
					found=true;
					break;
				}
			}
			if(!found){
				offlineList.put(offline);
			}
		} catch (JSONException e) {
			Log.e("quararixLog", e.getMessage(), e);
			throw e;
		}
		
		File file = new File(Utility.getFilesDir(), "offline/offlinepagelist.json");			
		//打开文件输出流，并设置为“覆盖模式”
		FileOutputStream out = null;
		try{
			// FileOutputStream truncates the file, and the full array is written as UTF-8. The
			// in-memory list has already changed, so a write failure leaves memory and file
			// different until the next successful write.
			out = new FileOutputStream(file);
			out.write(offlineList.toString().getBytes("UTF-8"));
			out.close();
		}
		catch(Exception e){
			Log.e("quararixLog", e.getMessage(), e);
			throw e;			
		}
		finally{
			try{
				if(out != null){
					out.close();
				}
			}
			catch(IOException e){					
			}
		}
	}
	
	/**
	 * 删除所有离线信息
	 * @throws Exception
	 */
	public void removeAllOffline() throws Exception{	
		//打开文件输出流，并设置为“覆盖模式”
		FileOutputStream out = null;
		try {
			// The in-memory list is cleared first, then the empty array is written, and then the
			// offline directory with all page folders is cleared.
			offlineList = new JSONArray();
			File file = new File(Utility.getFilesDir(), "offline/offlinepagelist.json");			
			out = new FileOutputStream(file);
			out.write(offlineList.toString().getBytes("UTF-8"));
			out.close();
			//清除offline目录下的所有内容
			Utility.deleteDir(new File(Utility.getFilesDir(),"offline"));
		}
		catch(FileNotFoundException e){
			Log.e("quararixLog", e.getMessage(), e);
			throw e;		
		}
		catch(UnsupportedEncodingException e){
			Log.e("quararixLog", e.getMessage(), e);
			throw e;		
		}
		catch(IOException e){
			Log.e("quararixLog", e.getMessage(), e);
			throw e;		
		}
		finally{
			try{
				if(out != null){
					out.close();
				}
			}
			catch(IOException e){					
			}
		}
	}
	
	/**
	 * 根据Id删除离线信息
	 * @param pageId
	 * @throws Exception
	 */
	public void removeOffline(String pageId) throws Exception{		
		if(offlineList == null){
			loadOfflineList();
		}		
		//重新组装
		JSONArray newArray = new JSONArray();
		// Rebuilds the array without every entry whose id matches, including duplicates; when no
		// entry matches, the same contents are still written back.
		int pos=0;
		try {
			for(int i=0;i<offlineList.length();i++){
				JSONObject tmp = offlineList.getJSONObject(i);
				if(!tmp.optString("id").equals(pageId)){
					newArray.put(pos, tmp);
					pos++;
				}	
			}
			offlineList = newArray;
		} catch (JSONException e) {
			Log.e("quararixLog", e.getMessage(), e);
			throw e;	
		}
		//写入文件		
		File file = new File(Utility.getFilesDir(), "offline/offlinepagelist.json");			
		//打开文件输出流，并设置为“覆盖模式”
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(offlineList.toString().getBytes("UTF-8"));
			out.close();			
			//删除对应的文件夹
			OfflineUtility.removePage(pageId);
		}
		catch(FileNotFoundException e){
			Log.e("quararixLog", e.getMessage(), e);
			throw e;		
		}
		catch(UnsupportedEncodingException e){
			Log.e("quararixLog", e.getMessage(), e);
			throw e;		
		}
		catch(IOException e){
			Log.e("quararixLog", e.getMessage(), e);
			throw e;		
		}
		finally{
			try{
				if(out != null){
					out.close();
				}
			}
			catch(IOException e){					
			}
		}
	}
	  
	/**
	 * 将pageId的离线信息放在前面
	 * @param pageId
	 * @throws Exception
	 */
	public void setTopOffline(String pageId) throws Exception{		
		if(offlineList == null){
			loadOfflineList();
		}		
		//重新组装
		JSONArray newArray = new JSONArray();
		int pos=0;
		try {
			//此项放在第一项
			for(int i=0;i<offlineList.length();i++){
				JSONObject tmp = offlineList.getJSONObject(i);
				if(tmp.optString("id").equals(pageId)){
					newArray.put(tmp);	
				}
			}
			//其他的放在后面
			for(int i=0;i<offlineList.length();i++){
				JSONObject tmp = offlineList.getJSONObject(i);
				if(!tmp.optString("id").equals(pageId)){
					newArray.put(tmp);	
				}
			}
			offlineList = newArray;
		} catch (JSONException e) {
			Log.e("quararixLog", e.getMessage(), e);
			throw e;	
		}
		//写入文件		
		File file = new File(Utility.getFilesDir(), "offline/offlinepagelist.json");			
		//打开文件输出流，并设置为“覆盖模式”
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(offlineList.toString().getBytes("UTF-8"));
			out.close();
		}
		catch(FileNotFoundException e){
			Log.e("quararixLog", e.getMessage(), e);
			throw e;		
		}
		catch(UnsupportedEncodingException e){
			Log.e("quararixLog", e.getMessage(), e);
			throw e;		
		}
		catch(IOException e){
			Log.e("quararixLog", e.getMessage(), e);
			throw e;		
		}
		finally{
			try{
				if(out != null){
					out.close();
				}
			}
			catch(IOException e){					
			}
		}

	}
	
	/**
	 * 获取离线列表
	 * @return
	 * @throws Exception
	 */
	public JSONArray getOfflineList() throws Exception{
		if(offlineList == null){
			loadOfflineList();
		}		
		// Returns the live array, not a copy, so a caller's edits change the list that later
		// writes save.
		return offlineList;
	}
	
	/**
	 * 获取正在下载的队列
	 * @return
	 */
	public ConcurrentHashMap<String,String> getCurrentOfflineMap(){
		// The live map is returned; adding or removing keys changes what offlineReport and
		// getOfflineState see.
		return currentOfflineMap;
	}
	
	/**
	 * Receives true only when the page's index.html exists after the download attempt.
	 */
	public interface IOfflineCallback{
		void afterOffline(boolean result); 
	}
	
	/**
	 * 执行下载
	 * @param pageId
	 */
	public void offlineReport(final String pageId){
		// Starts the same download with no callback.
		offlineReport(pageId,null);
	}	
	/**
	 * 执行下载
	 * @param pageId
	 * @param callback
	 */
	public void offlineReport(final String pageId,final IOfflineCallback callback){
		//判断是否已经在下载列表中
		//加入到队列
		if(currentOfflineMap.putIfAbsent(pageId,pageId) == null){
			//异步下载
			Utility.parallelExecute(new Callable<Boolean>(){
				public Boolean call() throws Exception {
					boolean result;
					try{
						OfflineUtility.offlineReport(pageId);
						//从队列中删除
						currentOfflineMap.remove(pageId);
						// Success is judged by whether index.html exists on disk, not by a return
						// value from the download.
						result = !StringUtil.isNullOrEmpty(getOfflinePath(pageId));
					}
					catch(Exception ex){
						Log.e("quararixLog", ex.getMessage(), ex);
						//失败时也从队列中删除，以便可以重新下载
						currentOfflineMap.remove(pageId);
						result = false;
					}
					if(callback!=null)
						callback.afterOffline(result);
					// The outcome reaches the caller only through the callback.
					return false;
				}}
			);
		}	

	}
	
	/**
	 * 获取离线文件的路径
	 * @param pageId
	 * @return
	 */
	public String getOfflinePath(String pageId){
		//判断离线文件是否存在
		File indexFile = new File(Utility.getFilesDir(), "offline/" + pageId + "/index.html");			
		// Returns index.html as a file URL string, for example file:/…/offline/<id>/index.html, or
		// an empty string when the file is missing or cannot be converted.
		if(indexFile.exists()){				
			URL url;
			try {
				url = indexFile.toURI().toURL();
				return url.toString();
			} catch (MalformedURLException e) {
				Log.e("quararixLog", e.getMessage(), e);
			}				
		}
		return "";
	}	
	
	/**
	 * 获取离线状态
	 * @param pageId
	 * @return notOffline：未下载;doingOffline:正在下载;hasOffline:已下载
	 */
	public String getOfflineState(String pageId){
		try {
			//调用getOfflinePath无法判断正在下载中，所以这里先判断是否正在下载
			if(currentOfflineMap.containsKey(pageId)){
				return "doingOffline";
			}
			else{
				//从列表中查找，没有找到，表示未下载，找到的话一定表示已下载
				if(getOffline(pageId) != null){
					return "hasOffline";
				}	
			}
		} catch (Exception e) {
			Log.e("quararixLog", e.getMessage(), e);
		}	
	   // Also returned when loading the list throws.
	   return "notOffline";
	}
}
