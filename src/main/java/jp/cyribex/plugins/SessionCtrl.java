/*
 * A Cordova plugin that dispatches JavaScript actions by name in execute and keeps its own copy of
 * status, guid, uid and push_able. loadPrefs copies these four values from the shared PrefManager,
 * and savePrefs copies them back and persists them. Server calls send plain GET requests with the
 * shared user agent. newGUIDFromServer and transferData parse an "entry" object from the response
 * and overwrite the fields from it. Replies are positional JSONArrays, most starting with status,
 * guid, uid and push_able. Network work runs in an AsyncTask, except "start" on API 10 and below,
 * which runs it on the calling thread.
 */
package jp.cyribex.plugins;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import jp.cyribex.pluginUtils.PrefManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionCtrl extends CordovaPlugin {
	/**
	 * Shown by "toast" when its argument is "1", and when a transfer fails.
	 */
	public static final String ERROR_MESSAGE_CONNECTION = "通信エラーです。端末がオンラインになっているか確認してください。";
	private String guid=null;		//端末識別子
	private String uid=null;		//ユーザ識別子
	/**
	 * While this stays 0, every execute call reloads from PrefManager, so values saved by another
	 * path are picked up.
	 */
	private int status = 0;			//ステータス		0:新規（GUIDは発行されていない）		1:再び
	private int push_able = 0;		//プッシュ通知可能フラグ

	CallbackContext cContext = null;

	/**
	 * Kept in a field because the background task in "start" reads it when it runs.
	 */
	String url = null;

	/**
	 * Returns true for every action name. Each recognised branch answers through callbackContext,
	 * either at once or from an AsyncTask.
	 */
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		cContext = callbackContext;

		if (status == 0) {
			loadPrefs();
		}

		// args[0] is the server URL. With status 0 a new guid is requested, and with status 1 the
		// stored values are returned. Any other status gets no callback.
		if (action.equals("start")) {
				url = args.getString(0);
				final CallbackContext ctx = callbackContext;
				if (status == 0) {
					// API 10 and below make the request on the current thread and reply directly.
					// Newer versions move it to an AsyncTask.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
						try {
							//Serverに接続してステータスと端末識別IDを取得する
							newGUIDFromServer(url);
							//保存
							savePrefs();
					/*
							status
					        guid
					        uid
					        push_able
					        asynch_flg
					*/
							JSONArray rarr = new JSONArray();
							rarr.put(status);
							rarr.put(guid);
							rarr.put(uid);
							rarr.put(push_able);
							// The last element is the asynch flag: 0 when the reply comes from
							// this thread, 1 when it comes from the AsyncTask.
							rarr.put(0);
							callbackContext.success(rarr);
						} catch ( ClientProtocolException e) {
							Log.e("EMIQ",e.getLocalizedMessage(), e);
							callbackContext.error(e.getMessage());
						} catch ( IOException e) {
							Log.e("EMIQ",e.getLocalizedMessage(), e);
							callbackContext.error(e.getMessage());
						} catch ( JSONException e) {
							Log.e("EMIQ",e.getLocalizedMessage(), e);
							callbackContext.error(e.getMessage());
						}
					} else {
						new AsyncTask<Void, Void, Void>(){
							@Override
							protected Void doInBackground(Void... params) {
								try {
									//Serverに接続してステータスと端末識別IDを取得する
									newGUIDFromServer(url);
									//保存
									savePrefs();
								}
								catch ( ClientProtocolException e) {
									Log.e("EMIQ",e.getLocalizedMessage(), e);
									ctx.error(e.getMessage());
								}
								catch ( IOException e) {
									Log.e("EMIQ",e.getLocalizedMessage(), e);
									ctx.error(e.getMessage());
								}
								catch ( JSONException e) {
									Log.e("EMIQ",e.getLocalizedMessage(), e);
									ctx.error(e.getMessage());
								}
								return null;
							}
							// AsyncTask runs this after doInBackground returns in every case. The
							// fields are sent as they stand, with asynch flag 1.
							@Override
							protected void onPostExecute(Void result) {
								/*
										status
								        guid
								        uid
								        push_able
								        asynch_flg
								*/
								JSONArray rarr = new JSONArray();
								rarr.put(status);
								rarr.put(guid);
								rarr.put(uid);
								rarr.put(push_able);
								rarr.put(1);
								ctx.success(rarr);

							}
						}.execute();
					}
				} else if (status==1) {
					JSONArray rarr = new JSONArray();
					rarr.put(status);
					rarr.put(guid);
					rarr.put(uid);
					rarr.put(push_able);
					rarr.put(0);
					callbackContext.success(rarr);
				}
		} else if (action.equals("toast")) {
			String message = args.getString(0);
			// "1" selects the connection error text; any other string is shown as given.
			if ( message.equals("1")) {
				message = ERROR_MESSAGE_CONNECTION;
			}
			Toast.makeText(this.cordova.getActivity().getApplicationContext(),
					message,
					Toast.LENGTH_LONG).show();
			JSONArray rarr = new JSONArray();
			callbackContext.success(rarr);
		} else if (action.equals("get_prefs")) {
				JSONArray rarr = new JSONArray();
				rarr.put(status);
				rarr.put(guid);
				rarr.put(uid);
				rarr.put(push_able);
				callbackContext.success(rarr);
		} else if (action.equals("getAllPrefs")) {
			// Adds the registration state and id, which only PrefManager holds, after the four
			// plugin fields.
			PrefManager prefs = PrefManager.getInstance(cordova.getActivity().getApplicationContext());
			JSONArray rarr = new JSONArray();
			rarr.put(status);
			rarr.put(guid);
			rarr.put(uid);
			rarr.put(push_able);
			rarr.put(prefs.getReg_status());
			rarr.put(prefs.getReg_id());
			callbackContext.success(rarr);
		} else if (action.equals("push_ok")) {
			// Persists through savePrefs, which writes only the identity keys; the registration
			// values are untouched.
			push_able = 1;
			savePrefs();
			JSONArray rarr = new JSONArray();
			rarr.put(status);
			rarr.put(guid);
			rarr.put(uid);
			rarr.put(push_able);
			callbackContext.success(rarr);
		} else if (action.equals("push_ng")) {
			push_able = 0;
			savePrefs();
			JSONArray rarr = new JSONArray();
			rarr.put(status);
			rarr.put(guid);
			rarr.put(uid);
			rarr.put(push_able);
			callbackContext.success(rarr);
		} else if (action.equals("clear")) {
			// clearPrefs resets both the file and PrefManager's fields. loadPrefs then copies the
			// defaults here, so status becomes 0 and the reply is [0, "clear!"].
			PrefManager prefs = PrefManager.getInstance(cordova.getActivity().getApplicationContext());
			prefs.clearPrefs(cordova.getActivity().getApplicationContext());
			loadPrefs();
			JSONArray rarr = new JSONArray();
			rarr.put(status);
			rarr.put("clear!");
			callbackContext.success(rarr);
		} else if (action.equals("get_version")) {
			// If the package lookup fails, the reply is [null, 0].
			String versionName = null;
			int versionCode = 0;
			PackageManager pm = this.cordova.getActivity().getApplicationContext().getPackageManager();
			try {
				PackageInfo info = pm.getPackageInfo(
						this.cordova.getActivity().getApplicationContext().getPackageName(), 0);
				versionName = info.versionName;
				versionCode = info.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			JSONArray rarr = new JSONArray();
			rarr.put(versionName);
			rarr.put(versionCode);
			callbackContext.success(rarr);
		} else if (action.equals("getBaseUrl")) {
			JSONArray rarr = new JSONArray();
			rarr.put("file:///android_asset/www/");
			callbackContext.success(rarr);
		} else if (action.equals("registerGcm")) {
			final Context ctx = this.cordova.getActivity().getApplicationContext();
			final PrefManager prefs = PrefManager.getInstance(ctx);
			final CallbackContext cbx = callbackContext;
			// A server call happens only when a guid exists (status not 0) and reg_status is 1.
			// Every other case replies with an empty success.
			if ( status==0 ) {
				JSONArray rarr = new JSONArray();
				cbx.success(rarr);
			} else if (prefs.getReg_status()==1) {
				final String gcmUrl = args.getString(0);
				new AsyncTask<Void, Void, Void>(){
					@Override
					protected Void doInBackground(Void... params) {
						try {
							// Sends the values held by PrefManager rather than this plugin's
							// fields. These match after any savePrefs here.
							putGCM2Server(gcmUrl,
									prefs.getGuid(),
									prefs.getReg_id(),
									prefs.getPush_able());
							// Marked 2 only after an HTTP 200. On an IOException the status stays
							// 1, so a later registerGcm sends the request again, and onPostExecute
							// still reports success.
							prefs.setReg_status(2);
							prefs.saveGCMPrefs(ctx);
						} catch (IOException e) {
							LOG.e("SessionCtrl", "registerGcm.doInBackGround", e);
						}
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						JSONArray rarr = new JSONArray();
						cbx.success(rarr);
					}
				}.execute();
			} else {
				JSONArray rarr = new JSONArray();
				cbx.success(rarr);
			}

		} else if (action.equals("transfer")
				|| action.equals("getTransferData")) {
			// Both actions share this code, with args URL, id and password. getTransferData only
			// fetches, while transfer adds m_change_exec=1 to the request.
			final boolean isGetData = action.equals("getTransferData");
			final String setSession_url = args.getString(0);
			final String m_change_id = args.getString(1);
			final String m_change_pwd = args.getString(2);
			final Context ctx = this.cordova.getActivity().getApplicationContext();
			final PrefManager prefs = PrefManager.getInstance(ctx);
			final CallbackContext cbx = callbackContext;
			new AsyncTask<Void, Void, Void>(){
				// Fields of the task carry the parsed entry and the error flag from the background
				// step to onPostExecute.
				JSONObject entry = null;
				boolean on_error = false;
				@Override
				protected Void doInBackground(Void... params) {
					on_error = false;
					try {
						entry = transferData(setSession_url,m_change_id,m_change_pwd,isGetData);
						// Result 1 means transferData copied the server's identity into this
						// plugin's fields. These are persisted, and reg_status 1 makes the next
						// registerGcm send the registration to the server.
						if ( entry.getInt("result")==1) {
							savePrefs();
							prefs.setReg_status(1);
							prefs.saveGCMPrefs(ctx);
						}
					} catch (IOException e) {
						on_error = true;
						LOG.e("SessionCtrl", "transferData.doInBackGround", e);
					} catch (JSONException e) {
						on_error = true;
						LOG.e("SessionCtrl", "transferData.doInBackGround", e);
					}
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
					if ( on_error) {
						Toast.makeText(ctx,
								ERROR_MESSAGE_CONNECTION,
								Toast.LENGTH_LONG).show();
						cbx.error("");
					} else {
						try {
							LOG.i("EMIQ-TEST",Integer.toString(entry.getInt("result")));
						} catch ( Exception e2 ) {
						}
						try {
							// Reply shapes: result 1 gives [1, guid]; result 10 gives [10,
							// surname, name, nickname, scenario_title, scenario_no]; any other
							// result gives [result, guid], where guid is the one already stored. A
							// missing key reports an error.
							if ( entry.getInt("result")==1) {
								JSONArray rarr = new JSONArray();
								rarr.put(entry.getInt("result"));
								rarr.put(prefs.getGuid());
								cbx.success(rarr);
							} else if ( entry.getInt("result")==10) {
								JSONArray rarr = new JSONArray();
								rarr.put(entry.getInt("result"));
								rarr.put(entry.getString("surname"));
								rarr.put(entry.getString("name"));
								rarr.put(entry.getString("nickname"));
								rarr.put(entry.getString("scenario_title"));
								rarr.put(entry.getInt("scenario_no"));
								cbx.success(rarr);
							} else {
								JSONArray rarr = new JSONArray();
								rarr.put(entry.getInt("result"));
								rarr.put(prefs.getGuid());
								cbx.success(rarr);
							}
						} catch ( JSONException e) {
							LOG.e("SessionCtrl", "transferData.onPostExecute", e);
							cbx.error("");
						}
					}
				}
			}.execute();

		} else if (action.equals("setUserAgentSuffix")) {
			String suffix = args.getString(0);
			// The return value is ignored; the callback succeeds whether or not the suffix was
			// applied.
			if ( PrefManager.setUserAgentSuffix(suffix) ) {
			}
			JSONArray rarr = new JSONArray();
			callbackContext.success(rarr);
		}
		return true;
	}

	/**
	 * Copies only the four identity values; the registration state stays in PrefManager.
	 */
	private final void loadPrefs() {
		PrefManager prefMan = PrefManager.getInstance(this.cordova.getActivity().getApplicationContext());
		status = prefMan.getStatus();
		guid = prefMan.getGuid();
		uid = prefMan.getUid();
		push_able = prefMan.getPush_able();
	}

	/**
	 * Persists through saveUserPrefs, so the registration keys in the file are not overwritten.
	 */
	private final void savePrefs() {
		PrefManager prefMan = PrefManager.getInstance(this.cordova.getActivity().getApplicationContext());
		prefMan.setStatus(status);
		prefMan.setPush_able(push_able);
		prefMan.setGuid(guid);
		prefMan.setUid(uid);
		prefMan.saveUserPrefs(cordova.getActivity().getApplicationContext());
	}

	private final void putGCM2Server(String url, String guid, String reg_id,int push_able) throws  IOException {
		// The response body is never read. Only HTTP 200 counts as success, and any other code
		// throws an IOException that carries it.
		String pUrl = url + "?guid=" + guid + "&push_able="+push_able + "&reg_id=" + reg_id;
		URL cUrl = new URL(pUrl);

		HttpURLConnection con = (HttpURLConnection) cUrl.openConnection();
		con.setRequestMethod("GET");
		con.setRequestProperty("Connection", "Keep-Alive");
		con.setRequestProperty("User-Agent", PrefManager.APP_USER_AGENT);

		con.connect();
		int status = con.getResponseCode();
		con.disconnect();
		if (status == HttpURLConnection.HTTP_OK) {
		} else {
			throw new IOException("HTTP Status : " + status);
		}

	}

	private final JSONObject transferData(String url, String m_change_id, String m_change_pwd,boolean getData) throws  IOException,JSONException {
		// The id and password are UTF-8 URL-encoded; the base URL is used as given.
		String pUrl = url + "?m_change_id=" + URLEncoder.encode(m_change_id, "UTF-8") + "&pwd="+URLEncoder.encode(m_change_pwd, "UTF-8");
		if (!getData) {
			pUrl += "&m_change_exec=1";
		}
		// the full request URL carries the password, so only the base URL is logged
		Log.i("EMIQ-TEST", url);
		URL cUrl = new URL(pUrl);

		HttpURLConnection con = (HttpURLConnection) cUrl.openConnection();
		con.setRequestMethod("GET");
		con.setRequestProperty("Connection", "Keep-Alive");
		con.setRequestProperty("User-Agent",PrefManager.APP_USER_AGENT);

		JSONObject entry = null;

		// HttpURLConnection throws from getInputStream for error statuses. The check below turns
		// any other non-200 code into an IOException.
		InputStream in = con.getInputStream();

		int status = con.getResponseCode();
		if (status == HttpURLConnection.HTTP_OK) {
		} else {
			in.close();
			throw new IOException("HTTP Status : " + status);
		}
		// Reads one byte at a time until -1, then decodes the whole buffer as UTF-8, so multi-byte
		// characters are never split.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			while (true) {
				int readed = in.read();
				if (readed == -1) {
					break;
				}
				out.write(readed);
			}
		} finally {
			in.close();
		}
		byte [] buf = out.toByteArray();
		out.close();
		LOG.i("EMIQ-TEST",new String(buf, "UTF-8"));
		// The body must be an object holding an "entry" object with an integer "result". A missing
		// key throws JSONException, which the caller treats as an error.
		entry = new JSONObject(new String(buf, "UTF-8"));
		entry = entry.getJSONObject("entry");
		int result = entry.getInt("result");
		// Only result 1 overwrites the fields; for other results the caller reads the returned
		// entry instead.
		if (result == 1) {
			push_able		= entry.getInt("push_able");
			this.status		= entry.getInt("status");
			guid			= entry.getString("guid");
			uid			= entry.getString("uid");
		}
		return entry;
	}

	/**
	 * Uses the same request and read steps as transferData, but always overwrites status, guid and
	 * uid; push_able keeps its current value.
	 */
	private final void newGUIDFromServer(String url) throws  ClientProtocolException, IOException,JSONException {
		URL cUrl = new URL(url);
		//Http

		HttpURLConnection con = (HttpURLConnection) cUrl.openConnection();
		con.setRequestMethod("GET");
		con.setRequestProperty("Connection", "Keep-Alive");
		con.setRequestProperty("User-Agent",PrefManager.APP_USER_AGENT);

		InputStream in = con.getInputStream();

		int status = con.getResponseCode();
		if (status == HttpURLConnection.HTTP_OK) {
		} else {
			in.close();
			throw new IOException("HTTP Status : " + status);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			while (true) {
				int readed = in.read();
				if (readed == -1) {
					break;
				}
				out.write(readed);
			}
		} finally {
			in.close();
		}
		byte [] buf = out.toByteArray();
		out.close();
		JSONObject entry = new JSONObject(new String(buf, "UTF-8"));
		entry = entry.getJSONObject("entry");
		// this.status is needed because the local status holds the HTTP code.
		this.status	= entry.getInt("status");
		guid			= entry.getString("guid");
		uid			= entry.getString("uid");
	}
}
