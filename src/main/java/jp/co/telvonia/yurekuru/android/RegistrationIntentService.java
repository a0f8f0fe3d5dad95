/*
 * Fetches the Firebase instance ID token and stores it under "registration_id" in the "setting"
 * preferences, the same key the messaging service's onNewToken writes.
 */
package jp.co.telvonia.yurekuru.android;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class RegistrationIntentService extends IntentService {
    private static final String TAG = "Registration service";

    public RegistrationIntentService() {
        // TAG also names the IntentService worker thread.
        super(TAG);
    }

    /**
     * トークンを取得して設定に保存します。
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The fetch is asynchronous, so onHandleIntent returns before the listener runs. Only a
        // successful fetch writes a token, and no SettingManager.saveSetting call follows it.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        // 正常に生成された場合、SharedPreferencesにトークンを保存する
                        // トークンを取得
                        String token = instanceIdResult.getToken();
                        Log.v(TAG, "token received");
                        // Preferencesを取得
                        SharedPreferences prefs = getSharedPreferences("setting", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        // トークンの設定
                        editor.putString("registration_id", token);
                        editor.apply();
                    }
                });
    }
}
