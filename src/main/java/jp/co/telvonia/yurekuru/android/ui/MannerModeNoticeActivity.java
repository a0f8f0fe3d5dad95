/*
 * Shows a dialog that cannot be cancelled, asking the user to grant notification policy access and
 * offering to open that system settings page; the activity finishes once either button is pressed.
 * onCreate lays out the content and pads it by the system bar insets, onStart builds and shows the
 * dialog once per instance, and onDestroy dismisses it.
 */
package jp.co.telvonia.yurekuru.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowInsets;

import jp.co.telvonia.yurekuru.android.R;

public class MannerModeNoticeActivity extends Activity {
    /**
     * Set on the first onStart and dismissed in onDestroy.
     */
    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manner_mode_notice);

        // WindowInsets を適用し、システムバーの分だけ上下にパディングを付ける
        View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            contentView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // Top and bottom padding are replaced by the system window insets on each
                    // dispatch, while left and right padding are kept. Returning the insets
                    // unconsumed lets child views receive them too.
                    v.setPadding(
                            v.getPaddingLeft(),
                            insets.getSystemWindowInsetTop(),
                            v.getPaddingRight(),
                            insets.getSystemWindowInsetBottom()
                    );
                    return insets;
                }
            });
            // Asks for an insets dispatch now, so the padding is applied without waiting for the
            // next layout change.
            contentView.requestApplyInsets();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog shown at an earlier start is still up.
        if (mDialog != null) return;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 「設定に移動」が選択されたら、Android設定画面を開く
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The positive button opens the system page where notification policy access
                    // is granted. finish then runs for both buttons.
                    Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    startActivity(intent);
                }
                // 「キャンセル」、「設定に移動」ともにこのActivityを終了する
                finish();
            }
        };

        // Shown once per activity. It cannot be cancelled, so only its two buttons close it, and
        // both finish the activity.
        mDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme))
                .setTitle(R.string.manner_notice_title)
                .setMessage(R.string.manner_notice_message)
                .setPositiveButton(R.string.manner_notice_move_to_settings, listener)
                .setNegativeButton(R.string.button_cancel, listener)
                .setCancelable(false)
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog window from outliving the activity.
        if (mDialog != null) mDialog.dismiss();
    }
}
