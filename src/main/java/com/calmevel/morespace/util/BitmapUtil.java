/*
 * Small helpers that append the current time in milliseconds to a string and encode a Bitmap as
 * PNG bytes in memory.
 */
package com.calmevel.morespace.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {
	/*
	 * 判断字符串,如果为 null 或者空字符串,则使用当前系统时间
	 * */
	public static String appendTimestamp(String msg){
		// Null gives just the digits; otherwise they follow msg, e.g. "img" at 12345 ms gives
		// "img12345".
		if(msg == null){
			return String.valueOf(System.currentTimeMillis());
		}else{
			return  msg + System.currentTimeMillis();
		}
	}

	/*
	 * bitmap 转换成 PNG 字节数组
	 * */
	public static byte[] bitmapToPngBytes(Bitmap bitmap, boolean needRecycle){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();		
		// PNG is lossless, so the quality 100 has no effect; recycling comes only after compress
		// has written the bytes.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		if(needRecycle){
			bitmap.recycle();
		}		
		byte[] bytes = baos.toByteArray();
		try {
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}
}
