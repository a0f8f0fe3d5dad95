/*
 * Shows a demo earthquake-warning notice that can appear over the lock screen. onCreate reads the
 * address, notice type, colour flag and home icon from the launching intent and hands off to
 * onNewIntent. onNewIntent turns the screen on, builds the notice, picks a random announcement and
 * starts a timer that later drops the lock-screen flags. displayNotification fills the views from
 * resources and starts a once-a-second countdown that finishes the activity at -60. For the full
 * notice type, rotation rebuilds the screen and restores the same announcement from
 * mAnnounceString.
 */
package jp.co.telvonia.yurekuru.android.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.util.NotificationDialogManager;

/**
 * 地震速報の通知表示
 */
public class NotificationActivity extends AppCompatActivity {

    private TextView mTitle, mArriveSeconds, mSettingPoint, mMaxIntensity,mEpicenter;
    private TextView mAnnounceText, mOccurrenceTime;
    private Button mCloseButton;
    private String mAnnounceString, mAddress, mNoticeType;
    private ImageView mPredictScale, mDialogWindow, mHomeIcon;
    private RelativeLayout mRelativeLayout;
    private Timer mCountdownTimer, mTimer;
    private int mUniversalColor,mHomeIconResource;
    /**
     * Seconds shown by the countdown. Nothing here resets it, so a re-display keeps counting from
     * where it was. Starting at 10, the tick that sees -60 is the 71st, about 70 seconds in, and
     * that tick closes the screen.
     */
    private int mSecond = 10;
    /**
     * 15,000 ms, which is how long after each intent the turn-screen-on and show-when-locked flags
     * stay set.
     */
    private static final long SCREEN_LOCK_TIME = 1000 * 15;
    private boolean isLandscape;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notice_dialog);
        View content = findViewById(android.R.id.content);

        if (content != null) {
            content.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // Top and bottom padding follow the system window insets so the notice is not
                    // drawn under the bars, while left and right padding are kept.
                    v.setPadding(v.getPaddingLeft(), insets.getSystemWindowInsetTop(),
                            v.getPaddingRight(), insets.getSystemWindowInsetBottom());
                    return insets;
                }
            });
            // Asks for insets now so the listener also runs for the first layout.
            content.requestApplyInsets();
        }

        Intent intent = getIntent();
        mAddress = intent.getStringExtra("ADDRESS");
        mNoticeType = intent.getStringExtra("NOTICETYPE");
        // 0 selects the level03_l image in displayNotification; any other value selects
        // level03_l_jma.
        mUniversalColor = intent.getIntExtra("UNIVERSAL_COLOR",0);
        mHomeIconResource = intent.getIntExtra("HOME_ICON", R.drawable.homepin2_04default);

        // The first intent takes the same path as later ones. onNewIntent does not read the extras
        // again, so later intents reuse the values read above.
        onNewIntent(getIntent());
    }

    private void findViews() {
        mTitle = (TextView)findViewById(R.id.dialogTitle);
        mCloseButton = (Button)findViewById(R.id.close_button);
        mAnnounceText = (TextView) findViewById(R.id.txtAnnouncement);
        mOccurrenceTime = (TextView)findViewById(R.id.txtIssueDate);
        mPredictScale = (ImageView)findViewById(R.id.predictScale);
        mDialogWindow = (ImageView)findViewById(R.id.windowView);
        mArriveSeconds = (TextView)findViewById(R.id.dialogArriveSeconds);
        mSettingPoint = (TextView)findViewById(R.id.dialogSettingPoint);
        mEpicenter = (TextView)findViewById(R.id.txtEpicenter);
        mMaxIntensity = (TextView)findViewById(R.id.txtMaxIntensity);
        mRelativeLayout = (RelativeLayout)findViewById(R.id.notice_dialog_small_ll);
        mHomeIcon = (ImageView) findViewById(R.id.home_icon);
    }

    private void displayNotification(){

        // noticetype がfullの場合はレイアウトを動的に変更する
        if (mNoticeType.equals("full")) {
            // The full layout replaces the one set in onCreate. findViews must run after this so
            // every field points at a view in the layout now shown.
            setContentView(R.layout.notice_dialog_full);
        }
        findViews();
        mTitle.setText(getString(R.string.app_demo_name));

        // 閉じるボタンをタップ
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish(); // アクティビティ終了
            }
        });
        mOccurrenceTime.setText(getString(R.string.demo_occurrence_time));

        if(mUniversalColor == 0 ){
            mPredictScale.setImageDrawable(getResources().getDrawable(R.drawable.level03_l));
        }else {
            mPredictScale.setImageDrawable(getResources().getDrawable(R.drawable.level03_l_jma));
        }

        if (mNoticeType.equals("full")) {
            // The stored orientation comes from NotificationDialogManager, which
            // onConfigurationChanged updates before calling here.
            if (new NotificationDialogManager().getIsLandScape(NotificationActivity.this)) {
                mDialogWindow.setImageDrawable(getResources().getDrawable(R.drawable.full_push_land_intensity3));
            } else {
                mDialogWindow.setImageDrawable(getResources().getDrawable(R.drawable.full_push_port_intensity3));
            }
        } else {
            mDialogWindow.setImageDrawable(getResources().getDrawable(R.drawable.window_default_intensity3));
        }
        countDown();

        String address = mAddress;
        if (TextUtils.isEmpty(address)) {
            // An empty or null address is shown as the setting_value_none string.
            address = getString(R.string.setting_value_none);
        }

        mHomeIcon.setImageResource(mHomeIconResource);
        mSettingPoint.setText(address);
        mEpicenter.setText(getString(R.string.demo_epicenter));
        mMaxIntensity.setText(getString(R.string.demo_max_scale));

    }

    private void setAnnouceText(){

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            String s = selectRandomAnnouceText();
            // 横向きでは改行を取り除く
            s = s.replaceAll("\n", "");
            mAnnounceText.setText(s);
        } else {
            mAnnounceText.setText(selectRandomAnnouceText());
        }
    }

    private void countDown() {

        // A countdown still running from an earlier display is stopped, so one timer counts.
        if (mCountdownTimer != null) mCountdownTimer.cancel();
        // The timer thread is a daemon, so it does not keep the process alive on its own.
        mCountdownTimer = new Timer(true);
        final Handler handler = new Handler();

        mCountdownTimer.schedule(new TimerTask(){
            @Override
            public void run(){
                // Ticks run on the timer thread, so the view change is posted to the handler made
                // in countDown on the calling thread.
                handler.post(new Runnable(){
                    public void run(){
                        // From 10 down to 0 the number is shown; after that a dash is shown until
                        // -60.
                        if (mSecond >= 0) {
                            mArriveSeconds.setText(String.valueOf(mSecond));
                        } else {
                            mArriveSeconds.setText("-");
                            if (mSecond == -60) {
                                // This cancel belongs to the enclosing TimerTask, so the ticks
                                // stop before the activity finishes.
                                cancel();
                                finish(); // アクティビティ終了
                            }
                        }
                        mSecond--;
                    }
                });
            }
        },0,1000);

        // The notice_dialog_small_ll block is hidden each time the notice is built.
        mRelativeLayout.setVisibility(View.GONE);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        // Only the full notice reacts to rotation; other types keep their current layout.
        if (mNoticeType.equals("full")) {
            // The running countdown is stopped before displayNotification starts a new one.
            mCountdownTimer.cancel();
            switch (configuration.orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    isLandscape = false;
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    isLandscape = true;
                    break;
            }

            // The orientation is saved first because displayNotification reads it back to choose
            // the land or port image.
            new NotificationDialogManager().setIsLandScape(isLandscape, NotificationActivity.this);
            displayNotification();

            // The text is taken from mAnnounceString rather than picked again, so rotation keeps
            // the same announcement, with line breaks removed in landscape.
            if (isLandscape) {
                String st = mAnnounceString;
                st = st.replaceAll("\n", "");
                mAnnounceText.setText(st);
            } else {
                mAnnounceText.setText(mAnnounceString);
            }
        }
    }

    private String selectRandomAnnouceText() {
        Random rand = new Random();
        // nextInt(5) + 1 gives 1 to 5, so every numbered case can occur and the default branch
        // never runs. The result is kept in mAnnounceString for reuse after rotation.
        int randomID = rand.nextInt(5) + 1;
        switch (randomID) {
            case 1:
                mAnnounceString = getString(R.string.announcement1);
                break;
            case 2:
                mAnnounceString = getString(R.string.announcement2);
                break;
            case 3:
                mAnnounceString = getString(R.string.announcement3);
                break;
            case 4:
                mAnnounceString = getString(R.string.announcement4);
                break;
            case 5:
                mAnnounceString = getString(R.string.announcement5);
                break;
            default:
                mAnnounceString = getString(R.string.announcement1);
                break;
        }

        return mAnnounceString;
    }

    @Override
    protected void onNewIntent(Intent intent){
        // The window flags are set before the notice is built so it shows over the lock screen.
        setUnLockDisplay(true);
        displayNotification();

        // setAnnouceText writes to the field that displayNotification has just assigned.
        if(mAnnounceText != null){
            setAnnouceText();
        }
        // Each intent starts a new one-shot timer that clears the screen flags after
        // SCREEN_LOCK_TIME, in place of the one an earlier intent started.
        if (mTimer != null) mTimer.cancel();
        mTimer = new Timer(true);

        setMyTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Neither timer may run on for a closed screen.
        mCountdownTimer.cancel();
        mTimer.cancel();
    }

    private void setUnLockDisplay(boolean unLock){
        Log.d("screenlock", "param:" + unLock);
        if(unLock)
        {
            // With true, both flags end up set, so the screen turns on and the notice shows above
            // the lock screen. With false, both are only cleared.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }
    private void setMyTimer(){
        mTimer.schedule(new TimerTask(){
            // The handler is created together with the task, on the thread running setMyTimer, so
            // the flag change is posted back to that thread.
            Handler mHandler = new Handler();
            @Override
            public void run(){
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("setMyTimer","MyTimer Run");
                        // Once SCREEN_LOCK_TIME has passed, the screen is no longer forced on or
                        // shown over the lock screen.
                        setUnLockDisplay(false);
                    }
                });
            }
        }, SCREEN_LOCK_TIME);
    }
}
