/*
 * Holds one process-wide copy of the session identity and push-registration values, backed by a
 * private SharedPreferences file. getInstance reads the file on its first call. Callers then read
 * and change fields through the accessors. Setters only change memory, so a change is lost unless
 * one of the save methods follows: saveUserPrefs writes the four identity keys, saveGCMPrefs
 * writes the registration keys and version code, and savePrefs writes all seven. clearPrefs
 * empties the file and writes the default values back.
 */
package jp.cyribex.pluginUtils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager
{
	/**
	 * Set to true only by loadPrefs; getInstance checks it so the file is read once per process.
	 */
	public boolean isLoaded = false;
	private static final String session_prefs_filename = "jp_cyribex_gawa1_ses";
	/**
	 * Sent as the User-Agent header on every request SessionCtrl makes; setUserAgentSuffix can
	 * extend it once per process.
	 */
	public static String APP_USER_AGENT = "EMIQ_GAWA1-Android";
	private static boolean suffix_setted= false;
	private static PrefManager single = new PrefManager();

	/**
	 * Checks isLoaded both before and after taking the lock, so a caller that waited while another
	 * thread loaded the file skips loading a second time; every caller gets the same instance.
	 */
	public static PrefManager getInstance(Context appContext)
	{
		if (!single.isLoaded) {
			synchronized (single) {
				if (!single.isLoaded) {
					single.loadPrefs(appContext);
				}
			}
		}
		return single;
	}

	private PrefManager() {
		single = this;
	}

	/**
	 * Only the first call appends, and it returns false; every later call leaves the value
	 * unchanged and returns true. For example, "A" then "B" yields base+"A", returning false and
	 * then true.
	 */
	public static boolean setUserAgentSuffix(String suffix) {
		boolean rc = true;
		if (!suffix_setted) {
			APP_USER_AGENT = APP_USER_AGENT + suffix;
			suffix_setted = true;
			rc =false;
		}
		return rc;
	}

	/**
	 * These defaults match the fallbacks in loadPrefs, so a never-loaded instance and a freshly
	 * cleared file look the same.
	 */
	private int version_code = 0;
	private String guid=null;		//端末識別子
	private String uid=null;		//ユーザ識別子
	private int status = 0;			//ステータス		0:新規（GUIDは発行されていない）		1:再び
	private int push_able = 0;		//プッシュ通知可能フラグ
	private int reg_status = 0;		//GCM登録状態 0:未登録 1:登録済み 2:DB登録済み
	private String reg_id= null;		//GCM登録ID（GoogleのGCM登録ID

	public int getVersion_code() {
		return version_code;
	}

	public void setVersion_code(int version_code) {
		this.version_code = version_code;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getPush_able() {
		return push_able;
	}

	public void setPush_able(int push_able) {
		this.push_able = push_able;
	}

	public int getReg_status() {
		return reg_status;
	}

	public void setReg_status(int reg_status) {
		this.reg_status = reg_status;
	}

	public String getReg_id() {
		return reg_id;
	}

	public void setReg_id(String reg_id) {
		this.reg_id = reg_id;
	}

	/**
	 * Writes only guid, uid, status and push_able; registration keys already in the file are kept.
	 * commit writes synchronously before returning.
	 */
	public synchronized void saveUserPrefs(Context appContext) {
		SharedPreferences sp;
		sp = appContext.getSharedPreferences(session_prefs_filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		//Set
		edit.putString("guid", guid);
		edit.putString("uid", uid);
		edit.putInt("status", status);
		edit.putInt("push_able", push_able);
		edit.commit();
	}

	/**
	 * Writes only the registration keys and version code, leaving the identity keys as they are in
	 * the file.
	 */
	public synchronized void saveGCMPrefs(Context appContext) {
		SharedPreferences sp;
		sp = appContext.getSharedPreferences(session_prefs_filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		//Set
		edit.putInt("reg_status", reg_status);
		edit.putString("reg_id", reg_id);
		edit.putInt("version_code", version_code);
		edit.commit();
	}

	public synchronized void savePrefs(Context appContext) {
		SharedPreferences sp;
		sp = appContext.getSharedPreferences(session_prefs_filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		//Set
		edit.putString("guid", guid);
		edit.putString("uid", uid);
		edit.putInt("status", status);
		edit.putInt("push_able", push_able);
		edit.putInt("reg_status", reg_status);
		edit.putString("reg_id", reg_id);
		edit.putInt("version_code", version_code);
		edit.commit();
	}

	/**
	 * Missing keys fall back to null strings and 0 ints, so a first run reads as status 0 with no
	 * guid or registration.
	 */
	public synchronized void loadPrefs(Context appContext) {
		SharedPreferences sp;
		sp = appContext.getSharedPreferences(session_prefs_filename, Context.MODE_PRIVATE);
		//Get
		guid = sp.getString("guid", null);
		uid = sp.getString("uid", null);
		status = sp.getInt("status", 0);
		push_able = sp.getInt("push_able", 0);

		reg_status = sp.getInt("reg_status", 0);
		reg_id = sp.getString("reg_id", null);
		version_code = sp.getInt("version_code", 0);
		isLoaded = true;
	}

	/**
	 * After the clear, loadPrefs resets every field to its default and marks the instance loaded.
	 * savePrefs then writes those defaults back, so the file again holds all seven keys.
	 */
	public synchronized void clearPrefs(Context appContext) {
		SharedPreferences sp;
		sp = appContext.getSharedPreferences(session_prefs_filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.clear();
		edit.commit();
		loadPrefs(appContext);
		savePrefs(appContext);
	}
}
