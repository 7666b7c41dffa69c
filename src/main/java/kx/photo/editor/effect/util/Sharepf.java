/*
 * Lazily created singleton over the private "setting" preferences file. Each setter commits its
 * write synchronously, and the getters return 0 or false when a key is missing.
 */
package kx.photo.editor.effect.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Sharepf {
	private SharedPreferences share;
	private SharedPreferences.Editor editor;
	private static Sharepf spf;
	
	 private Sharepf(Context ctx) {
		 share = ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
		 editor = share.edit();
	}
	 
	 /**
	 * <p>初始化</p>
	 * @param ctx 上下文
	 * @return 对象
	 */
	public static Sharepf initShare(Context ctx){
		 // Only the first call creates the instance, so later contexts passed here are not used.
		 if(spf==null)
		 spf = new Sharepf(ctx);
		return spf;
	 }
	 
	 /**
	 * <p>存储key</p>
	 * @param bar 条
	 */
	public void putKey(int bar){
		editor.putInt("bar", bar);
		// commit writes to disk before returning.
		editor.commit();
	 }
	 
	 /**
	 * <p>存储tablet标志</p>
	 * @param is N/A
	 */
	public void putIsTablet(boolean is){
		editor.putBoolean("tablet", is);
		editor.commit();
	 }
	 
	 /**
	 * <p>获取key</p>
	 */
	public int getKey(){
		return share.getInt("bar", 0);
	 }
	/**
	 * <p>存储open标志</p>
	 */
	public void putOpen() {
		// The flag can only be set to true, never cleared here.
		editor.putBoolean("open", true);
		editor.commit();
	}
	/**
	 * <p>获取tablet标志</p>
	 */
	public boolean getIsTablet(){
		return share.getBoolean("tablet", false);
	 }
	
	 public boolean getOpen(){
		return share.getBoolean("open", false);
	 }
	 
}
