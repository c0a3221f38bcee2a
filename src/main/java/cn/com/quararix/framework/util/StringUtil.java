/*
 * Static string helpers: a blank test, null-aware equality, joining an array with a separator,
 * splitting on a literal substring rather than a regex, and replacing every literal occurrence.
 * Each works by plain indexOf scans or appends and keeps no state.
 */
package cn.com.quararix.framework.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {
	private StringUtil()
	{
		
	}
	
	/**
	 * 判断是否字符串为null或者empty
	 */
	public static boolean isNullOrEmpty(String str)
	{
		// Whitespace-only strings count as empty, e.g. "  " gives true.
		return str==null || str.trim().length()<=0;
	}
	
	/**
	 * 比较字符串内容是否相同
	 */
	public static boolean equals(String s1,String s2)
	{
		// Two nulls are equal; null against any non-null is not.
		if (s1==null) return s2==null;
		else return s1.equals(s2);
	}
	
	/**
	 * 将字符串列表用指定的连接符连接起来，连接符只在元素之间插入
	 * @param strArray 字符列表
	 * @param separator 连接符
	 * @return concat Source Partion String
	 */
	public static String join(String[] strArray,String separator)
	{
		StringBuffer stb = new StringBuffer();
		for (int i=0;i<strArray.length;i++)
		{
			// The separator goes after every element except the last; e.g. {"a","b","c"} with ","
			// gives "a,b,c", and an empty array gives "".
			if (i==strArray.length-1)
				stb.append(strArray[i]);
			else
			{
				stb.append(strArray[i]);
				stb.append(separator);
			}
		}
		return new String(stb);
	}
	
	/**
	 * 根据连接符将字符串切割成字符串列表
	 */
	public static List<String> split(String input,String splitSeq)
	{
		List<String> rList = new ArrayList<String>();
	    int i=0;
	    // Empty fields are kept: "a,,b" split on "," gives [a, "", b], "a," gives [a, ""], and
	    // input without the separator gives a one-element list holding the whole input.
	    int index=input.indexOf(splitSeq);   //每次出现的位置
	    //先将要分割的字符串前面全部拷贝到缓冲区
	    while(index>=0) {
	        rList.add(input.substring(i, index));
	        i=index+splitSeq.length();
	        index=input.indexOf(splitSeq,i);
	    }
	    //然后将要切割的字符串最后一部分写进来
	    rList.add(input.substring(i));
	    return rList;
	}
	
	/**
	 * 给全字符串替换
	 */
	public static String replace(String source, String oldStr, String newStr) {
        if (source == null) {
            return null;
        }
        // An empty oldStr must return early, because indexOf("") matches at every position and the
        // loop would never advance.
        if ("".equals(oldStr) || oldStr == null) {
            return source;
        }
        
        StringBuilder ret = new StringBuilder();
        int oldStrLen = oldStr.length();
        int startLoc = 0;
        int count = 0;
        while (true) {
            int loc = source.indexOf(oldStr, startLoc);
            if (loc == -1) {
                break;
            }

            count++;
            ret.append(source.substring(startLoc, loc));
            ret.append(newStr);
            // The search resumes after the match, so matches never overlap: replacing "aa" in
            // "aaa" with "b" gives "ba".
            startLoc = loc + oldStrLen;
        }
        
        // With no match, the original source object is returned and the builder is discarded.
        if (count == 0) {
            return source;
        }
        ret.append(source.substring(startLoc));
        return ret.toString();
    }

}
