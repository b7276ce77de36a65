/*
 * Cordova host activity that loads the web app's start page and makes sure the device holds a GCM
 * registration id for the current app version. On creation it clears the WebView cache and loads
 * the start URL. It then checks Google Play services, and only if they are usable does it read the
 * stored id through PrefManager. When that id comes back empty, it registers with GCM on a
 * background task. The new id, the version code it was obtained under and a status flag are saved
 * through PrefManager, which is what getRegId compares against on the next launch.
 */
package jp.co.lanbedex.maopro;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import jp.cyribex.pluginUtils.PrefManager;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.LOG;

public class MainActivity extends CordovaActivity {
    /**
     * Set just before the background task starts and read inside it, so the task holds the
     * application context rather than this activity.
     */
    Context ctx = null;
    /**
     * Filled from manifest meta-data by registerId before the task that reads it is started.
     */
    String sender_id = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // init must run before appView is used on the next line and before loadUrl.
        super.init();

        // 起動時にキャッシュをクリアする
        appView.clearCache(true);

        super.loadUrl(Config.getStartUrl());


        // GCMサービスが利用出来るかチェック
        if (checkPlayServices()) {
            // regidが取得済みかどうかチェック
            // 新規ユーザー、アプリ新規インストール、アプリ更新インストールしたばかり、の場合は、regidは取得されていない状態なのでregidを取得する。
            String reg_id = getRegId();
            // getRegId never returns null, so isEmpty covers every case that needs registration:
            // no stored id, a changed version code, or a failed lookup.
            if (reg_id.isEmpty()) {
                registerId();
            }
        }
    }

    private void registerId() {
        // get Meta-Data
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(
                    getApplicationContext().getPackageName(),
                    PackageManager.GET_META_DATA);
            // The sender id is read from the manifest meta-data entry "gcm_sender_id"; the
            // GET_META_DATA flag is what makes metaData filled in.
            Bundle aBundle = ai.metaData;
            // AndroidManifest.xmlに書いておいたGCMセンダーID値を取得する
            sender_id = aBundle.getString("gcm_sender_id");
            LOG.i("jp.co.lanbedex.maopro", "SENDER_ID = " + sender_id);
        } catch (PackageManager.NameNotFoundException e2) {
            LOG.e(TAG, "registerId()", e2);
            return;
        }
        ctx = getApplicationContext();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging
                            .getInstance(ctx);
					
					// 成功するとIDが文字列として返ってくる
                    String reg_id = gcm.register(sender_id);


                    Log.i(TAG, "getted reg_id");
					
					// regid,app version,reg_statusの３つをSharedPreferencesに保存する
					PackageManager pm = ctx.getPackageManager();
					// The version code is stored with the id so that getRegId can discard the id
					// after an app update and force a fresh registration.
					PackageInfo info = pm.getPackageInfo(ctx.getPackageName(),0);
					int versionCode = info.versionCode;
					PrefManager prefs = PrefManager.getInstance(ctx);
					prefs.setReg_id(reg_id);
					prefs.setVersion_code(versionCode);
					prefs.setReg_status(1);             
					prefs.savePrefs(ctx);
                } catch (IOException e) {
                    LOG.e(TAG, "registerId() AsyncTask.doInBackground()", e);
                } catch (PackageManager.NameNotFoundException e) {
                    LOG.e(TAG, "registerId() AsyncTask.doInBackground()", e);
                }
                return null;
            }

        }.execute(null, null);
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. For a user-recoverable problem it shows the
     * Play services error dialog, passing PLAY_SERVICES_RESOLUTION_REQUEST as the request code;
     * otherwise it only logs. Either way, registration is skipped for this launch.
     */
    private boolean checkPlayServices() {
        final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
                Log.i(TAG, "PLAY_SERVICES_RESOLUTION_REQUEST");
            } else {
                Log.i(TAG, "Playサービスがサポートされていない端末です");
            }
            return false;
        }
        return true;
    }

    /**
     * シャードプリファレンスからRegIDと登録時のアプリバージョンを取得する.
     *
     * @return String RegID。見つからなければ""を返す
     */
    private String getRegId() {
        String reg_id = "";
		PrefManager prefs = PrefManager.getInstance(getApplicationContext());
		if(prefs.getReg_id()==null){
			reg_id="";
		}else{
			reg_id = prefs.getReg_id();
		    int registeredVersion = prefs.getVersion_code();

		    PackageManager pm = getApplicationContext().getPackageManager();
		    try {
		        PackageInfo info = pm.getPackageInfo(
		                getApplicationContext().getPackageName(), 0);
		        int currentVersion = info.versionCode;
		        // For example, an id saved under version code 3 is returned as "" once version 4
		        // is installed.
		        if (registeredVersion != currentVersion) {
		            reg_id = "";
		        }
		    } catch (PackageManager.NameNotFoundException e) {
		        LOG.e(TAG, "getRegId()", e);
		        reg_id = "";
		    }
		}

        return reg_id;
    }
}
