package jp.co.telvonia.yurekuru.android.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.model.ContentImageManager;
import jp.co.telvonia.yurekuru.android.model.EarthquakeInfoNoticeDialog;
import jp.co.telvonia.yurekuru.android.model.NoticeDialog;
import jp.co.telvonia.yurekuru.android.model.RequestContentCatchCopyJson;
import jp.co.telvonia.yurekuru.android.model.RequestContentImage;
import jp.co.telvonia.yurekuru.android.model.RequestContentNumberJson;
import jp.co.telvonia.yurekuru.android.model.RequestReachingIntensityJson;
import jp.co.telvonia.yurekuru.android.model.SettingManager;
import jp.co.telvonia.yurekuru.android.model.SonaeContentManager;
import jp.co.telvonia.yurekuru.android.model.TsunamiInfoNoticeDialog;
import jp.co.telvonia.yurekuru.android.util.NotificationDialogManager;

public class NoticeFragment extends Fragment {
    /**
     * The four DISPLAY_ values are what mDisplayedDialog holds and what showAndHideDialogs
     * switches on. They are instance finals with constant initializers, which makes them constant
     * variables, so they can be used as case labels.
     */
    public final int DISPLAY_NONE = 0;
    public final int DISPLAY_EEW_DIALOG = 1;
    public final int DISPLAY_EARTHQUAKE_DIALOG = 2;
    public final int DISPLAY_TSUNAMI_DIALOG = 3;

    /**
     * Set by the three push methods and by showAndHideDialogs(int). Closing a panel with its own
     * button does not reset it, so a later showAndHideDialogs() with no argument shows the same
     * panel again.
     */
    public int mDisplayedDialog = DISPLAY_NONE;
    /**
     * Starts as an empty object so the field is never null before push. After push it is the
     * caller's own object, and the setters called while filling the views write back into it.
     */
    private NoticeDialog mNoticeDialog = new NoticeDialog();
    private EarthquakeInfoNoticeDialog mEarthquakeInfoNoticeDialog = new EarthquakeInfoNoticeDialog();
    private TsunamiInfoNoticeDialog mTsunamiInfoNoticeDialog = new TsunamiInfoNoticeDialog();
    /**
     * At most one countdown timer is live. setTxtCount replaces it, and a tick clears it once the
     * deadline has passed.
     */
    private Timer mCountdownTimer;
    /**
     * Absolute deadline in epoch seconds, not a duration. For example, count "12" read at epoch
     * second 1000 gives 1012, and each tick shows 1012 minus the current second.
     */
    private long mSecond;
    /**
     * Assigned in showDialogCommon and again in setTxtAnnouncement; onConfigurationChanged and
     * setAnnounceText write through it only when it is non-null.
     */
    private TextView txtAnnouncement;
    /**
     * Written by setTxtIntensity from NotificationDialogManager's stored flag and by
     * onConfigurationChanged from the new configuration.
     */
    private boolean isLandscape;
    /**
     * Holds the "notice_type" preference as last read by a show method. The value 2 selects the
     * full-screen variants, and setTxtIntensity reads whatever value the preceding showDialogNomal
     * left here.
     */
    private int mType;
    private String mSonaeAnnouncement;
    /**
     * The announcement chosen by setTxtAnnouncement, kept so a rotation can redraw the same text
     * instead of choosing a new random one.
     */
    private String mAnnounceString;
    private TextView txtSonaeAnnouncement;
    /**
     * Shared between getContent, whose two responses are stored in its public JSON fields, and the
     * WebView callbacks that read and save the important list.
     */
    final SonaeContentManager sonaeContentManager = new SonaeContentManager();
    /**
     * mContentId, mBitmap and mJson carry one share request's results from shareContent to
     * showShareScreen. They stay set across the permission prompt, so onRequestPermissionsResult
     * can finish the share.
     */
    private int mContentId = 0;
    private Bitmap mBitmap = null;
    private String mJson = null;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; any
     * other code is ignored there.
     */
    private final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 100;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     * showContent posts through it so the dialog is built there and not on getContent's worker
     * thread.
     */
    private final Handler handler = new Handler();
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // setRetainInstance keeps this object, with its pushed data and running timer, across
        // activity recreation, so onCreate runs once per instance.
        super.onCreate(savedInstanceState);
        //フラグメントを保持
        this.setRetainInstance(true);
        //ダイアログの表示を行う
        showAndHideDialogs();
        // Assigned after showAndHideDialogs has run. The order still works because the analytics
        // object is used only inside click listeners, which fire later.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
    }

    /**
     * Records the requested panel and applies it at once. For example, passing DISPLAY_NONE
     * removes all three overlays.
     */
    public void showAndHideDialogs(int displayingDialog) {
        mDisplayedDialog = displayingDialog;
        showAndHideDialogs();
    }

    public void showAndHideDialogs() {
        // Each known value shows exactly one panel and removes the other two. The show methods
        // also remove their own old view first, so calling this twice does not stack copies.
        switch (mDisplayedDialog) {
            case DISPLAY_EEW_DIALOG:
                //ダイアログ表示フラグがオンの場合ダイアログを表示する
                showEEWDialog();
                //緊急地震速報以外のダイアログを非表示にする
                hideEarthquakeDialog();
                hideTsunamiDialog();
                break;
            case DISPLAY_EARTHQUAKE_DIALOG:
                //緊急地震速報ダイアログを非表示にする
                hideEEWDialog();
                //緊急地震速報以外のダイアログを表示する
                showEarthquakeDialog();
                hideTsunamiDialog();
                break;
            case DISPLAY_TSUNAMI_DIALOG:
                //緊急地震速報ダイアログを非表示にする
                hideEEWDialog();
                //緊急地震速報以外のダイアログを表示する
                hideEarthquakeDialog();
                showTsunamiDialog();
                break;
            case DISPLAY_NONE:
                hideEEWDialog();
                hideEarthquakeDialog();
                hideTsunamiDialog();
                break;
            // An unknown value leaves every overlay as it is.
            default:
                break;
        }
    }

    /**
     * Order matters: showDialogNomal creates the view that every later getEEWDialog lookup uses,
     * and showDialogCommon assigns txtAnnouncement, which setAnnounceText needs non-null to draw
     * anything.
     */
    private void showEEWDialog() {
        //緊急地震速報を表示する
        showDialogNomal();
        // Fills every field with null values replaced by "" (or "0" for the count).
        // setEEWDialogInfo below then writes them again with the raw getter values, except for
        // the count, which again gets "0" for null.
        showDialogCommon();

        // Chooses the announcement text, possibly at random, and writes it with
        // orientation-dependent newlines.
        setAnnounceText();

        setEEWDialogInfo();
    }

    /**
     * Second pass over the fields with the getter values as they stand. The text that
     * setTimerCount writes is replaced on the countdown's next tick, because each tick writes
     * either the remaining seconds or "-".
     */
    private void setEEWDialogInfo() {
        //ダイアログのタイトル設定（訓練ならばタイトルの文言と色替え）
        setTitle();

        //緊急地震速報の発表時間を設定する
        setTxtIssueDate(mNoticeDialog.getIssueDate());

        //震度の設置
        setTxtIntensity(mNoticeDialog.getIntensity());

        //到達までの時間設定
        setTimerCount(mNoticeDialog.getCount() == null ? "0" : mNoticeDialog.getCount());

        //震源地を設定する
        setTxtEpicenter(mNoticeDialog.getEpicenter());

        //最大震度を設定する
        setTxtMaxIntensity(mNoticeDialog.getMaxIntensity());

        // placeName is compared with equals inside setIcon, so for premium users it must be
        // non-null here.
        setIcon(mNoticeDialog.getPlaceName());
    }

    private void showEarthquakeDialog() {
        // Removes any earlier earthquake view before a new one is created, so repeated calls leave
        // only one overlay attached.
        NotificationDialogManager.deleteEarthquakeInfoDialog();

        // getting notice type from preference.
        SharedPreferences preferences = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE);
        mType = preferences.getInt("notice_type", 0);

        // Notice type 2 asks NotificationDialogManager for the full-screen variant; every other
        // value, including the default 0, gets the normal one.
        if (mType == 2) {
            NotificationDialogManager.setEarthquakeInfoDialog(getActivity(), true);
        }else {
            NotificationDialogManager.setEarthquakeInfoDialog(getActivity(), false);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        // addContentView lays the panel over the activity's existing content at full size instead
        // of replacing it.
        getActivity().addContentView(NotificationDialogManager.getEarthquakeInfoDialog(), params);

        setEarthquakeDialogInfo();
    }

    private void setEarthquakeDialogInfo() {
        // Lookups go through the view that NotificationDialogManager now holds, so they must run
        // after it has been created and attached above.
        TextView body = NotificationDialogManager.getEarthquakeInfoDialog().findViewById(R.id.dialogBodyText);
        body.setText(mEarthquakeInfoNoticeDialog.getBodyText());
        // length() counts the characters just set. For example, a 51-character body is drawn at 16
        // sp and a 50-character body at 18 sp; the float setTextSize overload uses sp units.
        if(body.length() > 50) {
            body.setTextSize(16);
        }else {
            body.setTextSize(18);
        }
        TextView date = NotificationDialogManager.getEarthquakeInfoDialog().findViewById(R.id.dialogDateTimeText);
        date.setText(mEarthquakeInfoNoticeDialog.getOccurrenceDateTime());
        Button btn = NotificationDialogManager.getEarthquakeInfoDialog().findViewById(R.id.close_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only removes the overlay view; the stored data and mDisplayedDialog stay as they
                // were.
                NotificationDialogManager.deleteEarthquakeInfoDialog();
            }
        });

    }

    private void showTsunamiDialog() {
        // Same flow as showEarthquakeDialog, without the text-size rule, and it shows the
        // announced time instead of the occurrence time.
        NotificationDialogManager.deleteTsunamiInfoDialog();

        // getting notice type from preference.
        SharedPreferences preferences = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE);
        mType = preferences.getInt("notice_type", 0);

        if (mType == 2) {
            NotificationDialogManager.setTsunamiInfoDialog(getActivity(), true);
        }else {
            NotificationDialogManager.setTsunamiInfoDialog(getActivity(), false);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        getActivity().addContentView(NotificationDialogManager.getTsunamiInfoDialog(), params);

        setTsunamiDialogInfo();
    }

    private void setTsunamiDialogInfo() {
        TextView body = NotificationDialogManager.getTsunamiInfoDialog().findViewById(R.id.dialogBodyText);
        body.setText(mTsunamiInfoNoticeDialog.getBodyText());
        TextView date = NotificationDialogManager.getTsunamiInfoDialog().findViewById(R.id.dialogDateTimeText);
        date.setText(mTsunamiInfoNoticeDialog.getAnnouncedDateTime());
        Button btn = NotificationDialogManager.getTsunamiInfoDialog().findViewById(R.id.close_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationDialogManager.deleteTsunamiInfoDialog();
            }
        });

    }

    private void hideEEWDialog() {
        // The early-warning panel is removed with a context argument, unlike the other two.
        NotificationDialogManager.deleteEEWDialog(getContext());
    }

    private void hideEarthquakeDialog() {
        NotificationDialogManager.deleteEarthquakeInfoDialog();
    }

    private void hideTsunamiDialog() {
        NotificationDialogManager.deleteTsunamiInfoDialog();
    }

    public void push(NoticeDialog dialog) {
        // Only stores the data and the panel choice; nothing is drawn until showAndHideDialogs()
        // is called.
        mDisplayedDialog = DISPLAY_EEW_DIALOG;
        mNoticeDialog = dialog;
    }

    public void earthquakeInfoPush(EarthquakeInfoNoticeDialog dialog) {
        mDisplayedDialog = DISPLAY_EARTHQUAKE_DIALOG;
        mEarthquakeInfoNoticeDialog = dialog;
    }

    public void tsunamiInfoPush(TsunamiInfoNoticeDialog dialog) {
        mDisplayedDialog = DISPLAY_TSUNAMI_DIALOG;
        mTsunamiInfoNoticeDialog = dialog;
    }

    private void setTitle()
    {
        // Only training alerts change the title text and colour to red; otherwise the layout's own
        // title stays.
        if(mNoticeDialog.getIsTraining()){
            TextView txtTitle=NotificationDialogManager.getEEWDialog().findViewById(R.id.dialogTitle);
            txtTitle.setText(getString(R.string.announcement_training));
            txtTitle.setTextColor(getResources().getColor(R.color.red));
        }
    }

    //発表時間
    private void setTxtIssueDate(String issueDate){
        // The date is parsed as "yyyy/MM/dd HH:mm:ss" and redrawn as "M/d HH:mm", so leading zeros
        // on month and day are dropped along with the seconds. On a parse failure, such as the ""
        // that showDialogCommon passes for a missing date, the view keeps its old text, but the
        // raw value has already been stored.
        TextView txtStartDate=NotificationDialogManager.getEEWDialog().findViewById(R.id.txtIssueDate);
        if(txtStartDate!=null){
            // 発表時間の設置
            mNoticeDialog.setIssueDate(issueDate);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            try {
                Date date=sdf.parse(issueDate);
                String formatedIssueDate=new SimpleDateFormat("M/d HH:mm").format(date);
                boolean isJAPAN=false;
                Locale locale=Locale.getDefault();
                // Any locale whose language is Japanese counts, whatever its country, so the
                // equals test is covered by the language test. Such locales get a Japanese suffix
                // and all others an English prefix.
                if (locale.equals(Locale.JAPAN)||locale.getLanguage().equals(Locale.JAPAN.getLanguage())) {
                    isJAPAN=true;
                }
                if(isJAPAN){
                    txtStartDate.setText(formatedIssueDate+" "+"発生");
                }else{
                    txtStartDate.setText("Occurred at "+formatedIssueDate);
                }
            }catch (ParseException pe){
            }
        }
    }
    //呼びかけテキスト
    private String setTxtAnnouncement(){
        // Returns the announcement text. If the view is missing, or the sonae label is missing
        // while the condition holds, mAnnounceString is returned unchanged and may be null on
        // first use.
        txtAnnouncement = NotificationDialogManager.getEEWDialog().findViewById(R.id.txtAnnouncement);
        if (txtAnnouncement!=null) {
            //ソナエボタンの出現条件
            if (sonaeContentManager.shouldPutSonaeButtonImage(mNoticeDialog.getIntensity())) {
                //ソナエアナウンスの設置
                txtSonaeAnnouncement = NotificationDialogManager.getEEWDialog().findViewById(R.id.txtSonaeAnnouncement);
                if (txtSonaeAnnouncement != null) {
                    Random rm = new Random();
                    // nextInt(5) + 1 gives 1 to 5, one case per announcement.
                    switch (rm.nextInt(5) + 1) {
                        case 1:{
                            mAnnounceString = getString(R.string.announcement1);
                            txtSonaeAnnouncement.setText(R.string.sonaeannouncement1);
                            break;
                        }
                        case 2:{
                            mAnnounceString = getString(R.string.announcement2);
                            txtSonaeAnnouncement.setText(R.string.sonaeannouncement2);
                            break;
                        }
                        case 3:{
                            mAnnounceString = getString(R.string.announcement3);
                            txtSonaeAnnouncement.setText(R.string.sonaeannouncement3);
                            break;
                        }
                        case 4:{
                            mAnnounceString = getString(R.string.announcement4);
                            txtSonaeAnnouncement.setText(R.string.sonaeannouncement4);
                            break;
                        }
                        case 5:{
                            mAnnounceString = getString(R.string.announcement5);
                            txtSonaeAnnouncement.setText(R.string.sonaeannouncement5);
                            break;
                        }
                        // Unreachable with the 1 to 5 range above; it keeps both texts in step if
                        // the range ever changes.
                        default:{
                            mAnnounceString = getString(R.string.announcement1);
                            txtSonaeAnnouncement.setText(R.string.sonaeannouncement1);
                        }
                    }
                }
            }else {
                mAnnounceString = getString(R.string.announcement1);
            }
        }
        return mAnnounceString;
    }

    // 設定地点表記
    private void setSettingPoint() {
        // Premium users see the place name carried by the alert; everyone else sees the single
        // address stored in SettingManager.
        SettingManager manager = new SettingManager(getActivity());
        TextView txtPoint=NotificationDialogManager.getEEWDialog().findViewById(R.id.dialogSettingPoint);
        if (manager.isPremium()) {
            txtPoint.setText(mNoticeDialog.getPlaceName());
        } else {
            txtPoint.setText(manager.getAddress());
        }
    }

    //震度設置
    private void setTxtIntensity(String intensity) {
        // getting universal color from preference.
        SharedPreferences preferences = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE);
        // A universal_color of 0 selects the plain level drawables; any other value selects the
        // _jma set. The window backgrounds are the same in both branches.
        int universalColor = preferences.getInt("universal_color", 0);

        ImageView predictScaleView = NotificationDialogManager.getEEWDialog().findViewById(R.id.predictScale);
        ImageView smallIntensityView = NotificationDialogManager.getEEWDialog().findViewById(R.id.smallIntensityImage);
        ImageView windowView = NotificationDialogManager.getEEWDialog().findViewById(R.id.windowView);

        // check landScape or portrait.
        isLandscape = new NotificationDialogManager().getIsLandScape(getActivity());

        // Only predictScaleView is null-checked; smallIntensityView and windowView must exist
        // whenever it does. A null intensity would throw in the String switch, so callers must
        // pass a non-null value.
        if(predictScaleView!=null){

            if (universalColor == 0) {
                // Keys use full-width digits and must match exactly. "１" to "４" map to levels 01
                // to 04, the 5 and 6 lower and upper labels map to 05 to 08, and "７" maps to 09.
                // For example, "６弱" with notice type 2 in landscape gives level07_l and
                // full_push_land_intensity6s.
                switch(intensity){
                    case "１":
                        predictScaleView.setImageDrawable(getResources().getDrawable(R.drawable.level01_l));
                        smallIntensityView.setImageDrawable(getResources().getDrawable(R.drawable.level01_m));
                        if (mType == 2) {
                            if (isLandscape) {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_land_intensity1));
                            } else {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_port_intensity1));
                            }
                        } else {
                            windowView.setImageDrawable(getResources().getDrawable(R.drawable.window_default_intensity1));
                        }
                        break;
                    case"２":
                        predictScaleView.setImageDrawable(getResources().getDrawable(R.drawable.level02_l));
                        smallIntensityView.setImageDrawable(getResources().getDrawable(R.drawable.level02_m));
                        if (mType == 2) {
                            if (isLandscape) {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_land_intensity2));
                            } else {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_port_intensity2));
                            }
                        } else {
                            windowView.setImageDrawable(getResources().getDrawable(R.drawable.window_default_intensity2));
                        }
                        break;
                    case"３":
                        predictScaleView.setImageDrawable(getResources().getDrawable(R.drawable.level03_l));
                        smallIntensityView.setImageDrawable(getResources().getDrawable(R.drawable.level03_m));
                        if (mType == 2) {
                            if(isLandscape){
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_land_intensity3));
                            }else {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_port_intensity3));
                            }
                        } else {
                            windowView.setImageDrawable(getResources().getDrawable(R.drawable.window_default_intensity3));
                        }
                        break;
                    case"４":
                        predictScaleView.setImageDrawable(getResources().getDrawable(R.drawable.level04_l));
                        smallIntensityView.setImageDrawable(getResources().getDrawable(R.drawable.level04_m));
                        if (mType == 2) {
                            if (isLandscape) {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_land_intensity4));
                            } else {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_port_intensity4));
                            }
                        } else {
                            windowView.setImageDrawable(getResources().getDrawable(R.drawable.window_default_intensity4));
                        }
                        break;
                    case"５弱":
                        predictScaleView.setImageDrawable(getResources().getDrawable(R.drawable.level05_l));
                        smallIntensityView.setImageDrawable(getResources().getDrawable(R.drawable.level05_m));
                        if (mType == 2) {
                            if (isLandscape) {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_land_intensity5s));
                            } else {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_port_intensity5s));
                            }
                        } else {
                            windowView.setImageDrawable(getResources().getDrawable(R.drawable.window_default_intensity5s));
                        }
                        break;
                    case"５強":
                        predictScaleView.setImageDrawable(getResources().getDrawable(R.drawable.level06_l));
                        smallIntensityView.setImageDrawable(getResources().getDrawable(R.drawable.level06_m));
                        if (mType == 2) {
                            if (isLandscape) {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_land_intensity5l));
                            } else {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_port_intensity5l));
                            }
                        } else {
                            windowView.setImageDrawable(getResources().getDrawable(R.drawable.window_default_intensity5l));
                        }
                        break;
                    case"６弱":
                        predictScaleView.setImageDrawable(getResources().getDrawable(R.drawable.level07_l));
                        smallIntensityView.setImageDrawable(getResources().getDrawable(R.drawable.level07_m));
                        if (mType == 2) {
                            if (isLandscape) {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_land_intensity6s));
                            } else {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_port_intensity6s));
                            }
                        } else {
                            windowView.setImageDrawable(getResources().getDrawable(R.drawable.window_default_intensity6s));
                        }
                        break;
                    case"６強":
                        predictScaleView.setImageDrawable(getResources().getDrawable(R.drawable.level08_l));
                        smallIntensityView.setImageDrawable(getResources().getDrawable(R.drawable.level08_m));
                        if (mType == 2) {
                            if (isLandscape) {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_land_intensity6l));
                            } else {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_port_intensity6l));
                            }
                        } else {
                            windowView.setImageDrawable(getResources().getDrawable(R.drawable.window_default_intensity6l));
                        }
                        break;
                    case"７":
                        predictScaleView.setImageDrawable(getResources().getDrawable(R.drawable.level09_l));
                        smallIntensityView.setImageDrawable(getResources().getDrawable(R.drawable.level09_m));
                        if (mType == 2) {
                            if (isLandscape) {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_land_intensity7));
                            } else {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_port_intensity7));
                            }
                        } else {
                            windowView.setImageDrawable(getResources().getDrawable(R.drawable.window_default_intensity7));
                        }
                        break;
                    // Anything else, including "" or a half-width "5弱", falls here and gets
                    // level10 and the intensity0 windows.
                    default:
                        predictScaleView.setImageDrawable(getResources().getDrawable(R.drawable.level10_l));
                        smallIntensityView.setImageDrawable(getResources().getDrawable(R.drawable.level10_m));
                        if (mType == 2) {
                            if (isLandscape) {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_land_intensity0));
                            } else {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_port_intensity0));
                            }
                        } else {
                            windowView.setImageDrawable(getResources().getDrawable(R.drawable.window_default_intensity0));
                        }
                }
            }else {
                switch (intensity){
                    case "１":
                        predictScaleView.setImageDrawable(getResources().getDrawable(R.drawable.level01_l_jma));
                        smallIntensityView.setImageDrawable(getResources().getDrawable(R.drawable.level01_m_jma));
                        if (mType == 2) {
                            if (isLandscape) {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_land_intensity1));
                            } else {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_port_intensity1));
                            }
                        } else {
                            windowView.setImageDrawable(getResources().getDrawable(R.drawable.window_default_intensity1));
                        }
                        break;
                    case "２":
                        predictScaleView.setImageDrawable(getResources().getDrawable(R.drawable.level02_l_jma));
                        smallIntensityView.setImageDrawable(getResources().getDrawable(R.drawable.level02_m_jma));
                        if (mType == 2) {
                            if (isLandscape) {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_land_intensity2));
                            } else {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_port_intensity2));
                            }
                        } else {
                            windowView.setImageDrawable(getResources().getDrawable(R.drawable.window_default_intensity2));
                        }
                        break;
                    case "３":
                        predictScaleView.setImageDrawable(getResources().getDrawable(R.drawable.level03_l_jma));
                        smallIntensityView.setImageDrawable(getResources().getDrawable(R.drawable.level03_m_jma));
                        if (mType == 2) {
                            if(isLandscape){
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_land_intensity3));
                            }else {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_port_intensity3));
                            }
                        } else {
                            windowView.setImageDrawable(getResources().getDrawable(R.drawable.window_default_intensity3));
                        }
                        break;
                    case "４":
                        predictScaleView.setImageDrawable(getResources().getDrawable(R.drawable.level04_l_jma));
                        smallIntensityView.setImageDrawable(getResources().getDrawable(R.drawable.level04_m_jma));
                        if (mType == 2) {
                            if (isLandscape) {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_land_intensity4));
                            } else {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_port_intensity4));
                            }
                        } else {
                            windowView.setImageDrawable(getResources().getDrawable(R.drawable.window_default_intensity4));
                        }
                        break;
                    case "５弱":
                        predictScaleView.setImageDrawable(getResources().getDrawable(R.drawable.level05_l_jma));
                        smallIntensityView.setImageDrawable(getResources().getDrawable(R.drawable.level05_m_jma));
                        if (mType == 2) {
                            if (isLandscape) {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_land_intensity5s));
                            } else {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_port_intensity5s));
                            }
                        } else {
                            windowView.setImageDrawable(getResources().getDrawable(R.drawable.window_default_intensity5s));
                        }
                        break;
                    case "５強":
                        predictScaleView.setImageDrawable(getResources().getDrawable(R.drawable.level06_l_jma));
                        smallIntensityView.setImageDrawable(getResources().getDrawable(R.drawable.level06_m_jma));
                        if (mType == 2) {
                            if (isLandscape) {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_land_intensity5l));
                            } else {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_port_intensity5l));
                            }
                        } else {
                            windowView.setImageDrawable(getResources().getDrawable(R.drawable.window_default_intensity5l));
                        }
                        break;
                    case "６弱":
                        predictScaleView.setImageDrawable(getResources().getDrawable(R.drawable.level07_l_jma));
                        smallIntensityView.setImageDrawable(getResources().getDrawable(R.drawable.level07_m_jma));
                        if (mType == 2) {
                            if (isLandscape) {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_land_intensity6s));
                            } else {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_port_intensity6s));
                            }
                        } else {
                            windowView.setImageDrawable(getResources().getDrawable(R.drawable.window_default_intensity6s));
                        }
                        break;
                    case "６強":
                        predictScaleView.setImageDrawable(getResources().getDrawable(R.drawable.level08_l_jma));
                        smallIntensityView.setImageDrawable(getResources().getDrawable(R.drawable.level08_m_jma));
                        if (mType == 2) {
                            if (isLandscape) {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_land_intensity6l));
                            } else {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_port_intensity6l));
                            }
                        } else {
                            windowView.setImageDrawable(getResources().getDrawable(R.drawable.window_default_intensity6l));
                        }
                        break;
                    case "７":
                        predictScaleView.setImageDrawable(getResources().getDrawable(R.drawable.level09_l_jma));
                        smallIntensityView.setImageDrawable(getResources().getDrawable(R.drawable.level09_m_jma));
                        if (mType == 2) {
                            if (isLandscape) {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_land_intensity7));
                            } else {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_port_intensity7));
                            }
                        } else {
                            windowView.setImageDrawable(getResources().getDrawable(R.drawable.window_default_intensity7));
                        }
                        break;
                    default:
                        predictScaleView.setImageDrawable(getResources().getDrawable(R.drawable.level10_l_jma));
                        smallIntensityView.setImageDrawable(getResources().getDrawable(R.drawable.level10_m_jma));
                        if (mType == 2) {
                            if (isLandscape) {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_land_intensity0));
                            } else {
                                windowView.setImageDrawable(getResources().getDrawable(R.drawable.full_push_port_intensity0));
                            }
                        } else {
                            windowView.setImageDrawable(getResources().getDrawable(R.drawable.window_default_intensity0));
                        }
                }
            }
            // The intensity is written back only when the view exists, matching the other setters.
            mNoticeDialog.setIntensity(intensity);
        }
    }

    //残時間設置
    private void setTxtCount(String issueDate, String count) {
        final TextView txtCount=NotificationDialogManager.getEEWDialog().findViewById(R.id.dialogArriveSeconds);
        final TextView smallCountText=NotificationDialogManager.getEEWDialog().findViewById(R.id.smallCountText);
        // The count must be plain digits, or Integer.valueOf throws NumberFormatException.
        // setTimerCount later stores the count with its seconds suffix removed, so a repeat show
        // of the same alert parses it cleanly.
        int second = Integer.valueOf(count);
        this.mSecond = second + (new Date()).getTime()/1000;
        // Timer(true) uses a daemon thread. onDestroy cancels it so ticks stop updating views
        // after the fragment is gone. The countdown of an earlier alert is cancelled first.
        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
        }
        mCountdownTimer = new Timer(true);
        // This local handler shadows the field. It is created on the calling thread, so the
        // TimerTask running on the timer thread posts its view updates back here.
        final Handler handler = new Handler();
        // Ticks start immediately and repeat every 500 ms. For example, a count of 8 shows 8, 7
        // and so on, each value for about two ticks, then "-" once the current second passes the
        // deadline. A count of 0 shows 0, then "-".
        mCountdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // アラームの処理
                        try{
                            long now = (new Date()).getTime()/1000;
                            // Whole seconds, because both values come from millisecond time
                            // divided by 1000 with integer division.
                            long counter = mSecond - now;
                            Log.d("yurekuru", String.valueOf(counter));
                            if(counter >= 0) {
                                if(txtCount != null) {
                                    txtCount.setText(String.valueOf(counter));
                                }
                                if(smallCountText != null) {
                                    smallCountText.setText(String.valueOf(counter));
                                }
                            } else {
                                if(txtCount != null) {
                                    txtCount.setText("-");
                                }
                                if(smallCountText != null) {
                                    smallCountText.setText("-");
                                }
                                // Inside the Runnable, cancel() refers to the enclosing TimerTask.
                                // The whole timer is then cancelled and the field cleared, so no
                                // further ticks are posted.
                                cancel();
                                if(mCountdownTimer != null) {
                                    mCountdownTimer.cancel();
                                    mCountdownTimer = null;
                                }
                            }
                        }catch (IllegalStateException e) {
                            Log.e("yurekuru", e.getMessage());
                        }
                    }
                });
            }
        }, 0, 500);
    }

    public void setTimerCount(String txtCount) {
        // smallCountText is not null-checked, so it must exist whenever dialogArriveSeconds does.
        final TextView dialogArriveSeconds = NotificationDialogManager.getEEWDialog().findViewById(R.id.dialogArriveSeconds);
        final TextView smallCountText = NotificationDialogManager.getEEWDialog().findViewById(R.id.smallCountText);
        if(dialogArriveSeconds != null){
            dialogArriveSeconds.setText(txtCount);
            smallCountText.setText(txtCount);
            // Both views get the text as given, but the stored count has the R.string.demo_sec
            // text removed so that a later setTxtCount can parse it as an integer.
            mNoticeDialog.setCount(txtCount.replace(getString(R.string.demo_sec), ""));
        }
    }

    //震源地表記及び設置
    private void setTxtEpicenter(String epicenter) {
        // Text and stored value change together, and only when the view exists.
        TextView txtEpicenter=NotificationDialogManager.getEEWDialog().findViewById(R.id.txtEpicenter);
        if(txtEpicenter!=null){
            txtEpicenter.setText(epicenter);
            mNoticeDialog.setEpicenter(epicenter);
        }
    }

    //最大震度
    private void setTxtMaxIntensity(String maxIntensity) {
        // In Japanese locales the raw label is shown as is. Elsewhere a null label would throw in
        // the String switch, so callers must pass a non-null value.
        TextView txtMaxIntensity=NotificationDialogManager.getEEWDialog().findViewById(R.id.txtMaxIntensity);
        if(txtMaxIntensity!=null){
            boolean isJAPAN=false;
            Locale locale=Locale.getDefault();
            if (locale.equals(Locale.JAPAN)||locale.getLanguage().equals(Locale.JAPAN.getLanguage())) {
                isJAPAN=true;
            }
            if(isJAPAN){
                txtMaxIntensity.setText(maxIntensity);
            }else{
                // Only "不明" and the four lower and upper labels have translations. Any other
                // value, for example "４" or "７", is shown unchanged.
                switch (maxIntensity){
                    case"不明":
                        txtMaxIntensity.setText(getString(R.string.unknown));
                        break;
                    case"５弱":
                        txtMaxIntensity.setText(getString(R.string.five_lower));
                        break;
                    case"５強":
                        txtMaxIntensity.setText(getString(R.string.five_upper));
                        break;
                    case"６弱":
                        txtMaxIntensity.setText(getString(R.string.six_lower));
                        break;
                    case"６強":
                        txtMaxIntensity.setText(getString(R.string.six_upper));
                        break;
                    default:
                        txtMaxIntensity.setText(maxIntensity);
                }
            }
            // Stores the original label, not the translated one, so later passes switch on the
            // same key.
            mNoticeDialog.setMaxIntensity(maxIntensity);
        }
    }

    // 設定場所アイコン
    public void setIcon(String placeName ) {
        // Only premium users get a pin, and the first match in the order address 1, 2, 3, current
        // location wins. A name matching none of them leaves the layout's own icon.
        SettingManager manager = new SettingManager(getActivity());
        if (manager.isPremium()) {
            ImageView homeIcon = NotificationDialogManager.getEEWDialog().findViewById(R.id.home_icon);
            if (placeName.equals(manager.getAddress1())) {
                homeIcon.setImageDrawable( getResources().getDrawable(R.drawable.homepin2_01));
            } else if (placeName.equals(manager.getAddress2())) {
                homeIcon.setImageDrawable( getResources().getDrawable(R.drawable.homepin2_02));
            } else if (placeName.equals(manager.getAddress3())) {
                homeIcon.setImageDrawable( getResources().getDrawable(R.drawable.homepin2_03));
            } else if (placeName.equals(manager.getAddressCurrentLocation())) {
                homeIcon.setImageDrawable( getResources().getDrawable(R.drawable.icon_map_preplace));
            }
        }
    }

    //レイアウトファイル読み込み、およびダイアログ表示
    private void showDialogNomal()
    {
        //インスタンス生成
        if(NotificationDialogManager.getEEWDialog()!=null){
            // The old view is detached from its current parent before a new one is made. This
            // assumes it was attached, because getParent on a detached view returns null.
            ViewGroup group = (ViewGroup) NotificationDialogManager.getEEWDialog().getParent();
            group.removeView( NotificationDialogManager.getEEWDialog());
        }
        // The normal variant is always built first; notice type 2 then calls setEEWDialog again
        // with true. The mType read here is the value setTxtIntensity uses for the window images.
        NotificationDialogManager.setEEWDialog(mNoticeDialog.getIntensity(), getActivity(), false);

        // getting notice type from preference.
        SharedPreferences preferences = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE);
        mType = preferences.getInt("notice_type", 0);

        if (mType == 2) {
            NotificationDialogManager.setEEWDialog(mNoticeDialog.getIntensity(), getActivity(), true);
        }

    }

    //画面回転時に呼び出される。
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Android calls this only when the activity handles configuration changes itself;
        // otherwise the activity is recreated, and the retained fragment keeps its fields.
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        NotificationDialogManager notificationDialogManager = new NotificationDialogManager();
        // Any orientation other than landscape, including undefined, is treated as portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
        }else {
            isLandscape = false;
        }

        // save landScape true or false to preference.
        notificationDialogManager.setIsLandScape(isLandscape, getActivity());

        // Redraws the saved announcement without picking a new one. In landscape its newlines are
        // removed, for example "A\nB" becomes "AB".
        if (txtAnnouncement != null) {
            if (isLandscape) {
                String noticeStr = mAnnounceString.replaceAll("\n", "");
                txtAnnouncement.setText(noticeStr);
            }else {
                txtAnnouncement.setText(mAnnounceString);
            }

        }
    }

    //レイアウトファイル読み込み、およびダイアログ表示
    private void showDialogCommon() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );

        // The panel must be attached before the lookups below, which search inside it.
        getActivity().addContentView(NotificationDialogManager.getEEWDialog(), params);

        final RelativeLayout smallLayout = NotificationDialogManager.getEEWDialog().findViewById(R.id.notice_dialog_small_ll);
        ImageView smallImage = smallLayout.findViewById(R.id.image_notice_dialog_small);

        final RelativeLayout layout = NotificationDialogManager.getEEWDialog().findViewById(R.id.notice_dialog_ll);

        // The stored size flag picks the full layout when true and the small one when false. Close
        // stores false and tapping the small image stores true, so the choice carries over to the
        // next alert.
        if (NotificationDialogManager.getSize(getActivity())) {
            layout.setVisibility(View.VISIBLE);
            smallLayout.setVisibility(View.GONE);
        }else {
            layout.setVisibility(View.GONE);
            smallLayout.setVisibility(View.VISIBLE);
        }

        Button btn = NotificationDialogManager.getEEWDialog().findViewById(R.id.close_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only switches to the small layout and logs an analytics event; the panel
                // stays attached and the countdown keeps running.
                NotificationDialogManager.setSize(getActivity(),false);
                //Analytics: ui_action:button_press:closeAlertView
                Bundle bundle;
                bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,"ui_action");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "button_press");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "closeAlertView");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,bundle);
                layout.setVisibility(View.GONE);
                smallLayout.setVisibility(View.VISIBLE);
            }
        });

        Button btnSonae = NotificationDialogManager.getEEWDialog().findViewById(R.id.sonae_button);
        btnSonae.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh local manager marks the latest occurrence as read. The recommendation
                // fetch itself uses the shared field.
                SonaeContentManager sonaeContentManager = new SonaeContentManager();
                Date date = sonaeContentManager.stringToDate(sonaeContentManager.getOccurenceTimestr(getActivity()));
                sonaeContentManager.setLatestDatetimeWithIsReaded(date,true,getActivity());
                getContent();

            }
        });

        smallImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expands back to the full layout and stores that choice, mirroring the close
                // button.
                NotificationDialogManager.setSize(getActivity(),true);
                //Analytics: ui_action:button_press:openAlertView
                Bundle analyticsBundle = new Bundle();
                analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,"ui_action");
                analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "button_press");
                analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "openAlertView");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analyticsBundle);

                smallLayout.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
            }
        });

        //発表時間を設置
        setTxtIssueDate(mNoticeDialog.getIssueDate() == null ? "" : mNoticeDialog.getIssueDate());

        //震度の設置
        setTxtIntensity(mNoticeDialog.getIntensity() == null ? "" : mNoticeDialog.getIntensity());

        //到達までの時間の設置
        setTxtCount(mNoticeDialog.getIssueDate() == null ? "" : mNoticeDialog.getIssueDate(),
                    mNoticeDialog.getCount() == null ? "0" : mNoticeDialog.getCount());

        //震源地の設置
        setTxtEpicenter(mNoticeDialog.getEpicenter() == null ? "" : mNoticeDialog.getEpicenter());

        //最大震度
        setTxtMaxIntensity(mNoticeDialog.getMaxIntensity() == null ? "" : mNoticeDialog.getMaxIntensity());

        //呼びかけ文言
        txtAnnouncement = NotificationDialogManager.getEEWDialog().findViewById(R.id.txtAnnouncement);

        // 設定地点表記
        setSettingPoint();

    }
    /**
     * Both requests count down the same latch of 2. The worker waits up to 30 seconds, and the
     * await result is not checked, so after a timeout the recommendation is computed from whatever
     * the two JSON fields hold.
     */
    private void getContent() {
        final CountDownLatch countDownLatch = new CountDownLatch(2);
        // A one-element array so the anonymous thread can write to a captured final variable.
        final String[] contentIdStr = {""};
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    new RequestReachingIntensityJson() {
                        @Override
                        protected void onPostExecute(String intensityJson) {
                            super.onPostExecute(intensityJson);
                            sonaeContentManager.mIntensityJson = intensityJson;
                            countDownLatch.countDown();

                        }
                    }.execute();

                    new RequestContentNumberJson() {
                        @Override
                        protected void onPostExecute(String contentIdJson) {
                            super.onPostExecute(contentIdJson);
                            sonaeContentManager.mContentNumberJson = contentIdJson;
                            countDownLatch.countDown();

                        }
                    }.execute();
                    // Blocks only this worker thread, so the UI thread stays free to deliver both
                    // responses.
                    countDownLatch.await(30, TimeUnit.SECONDS);
                    // The recommended id is turned into text and becomes the file name of the card
                    // page that showContent loads.
                    contentIdStr[0] = String.valueOf(sonaeContentManager.getRecommendedcontent(getActivity(),getActivity()));
                    showContent(contentIdStr[0]);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    private void showContent(final String contentIdStr) {
        // Posted to the fragment's handler because the worker thread that calls this cannot build
        // or show a Dialog. Any exception is printed, and no card appears.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final Dialog dialog=new Dialog(getActivity());
                    final View dialogView= LayoutInflater.from(getActivity()).inflate(R.layout.sonae_recommendedcontent, null);
                    Button btClose = dialogView.findViewById(R.id.close_button);
                    btClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    WebView  webView = dialogView.findViewById(R.id.webView);
                    webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setWebViewClient(new WebViewClient(){
                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.dialog_error_title);
                            builder.setMessage(R.string.dialog_error_get_sonae);
                            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create();
                            builder.show();
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url){
                            List<Integer> importantList = sonaeContentManager.getImportantList(getActivity());
                            if(url.startsWith("sonae://add_important?")){
                                // parseInt throws NumberFormatException if the contentId parameter
                                // is not numeric. The id is appended without checking whether it
                                // is already in the list.
                                int contentId = Integer.parseInt(sonaeContentManager.getContentParam("contentId",url));
                                importantList.add(contentId);
                                sonaeContentManager.saveImportantList(importantList,getActivity());
                                return true;
                                //お気に入りのリストからcontentIdを取り除く
                            }else if(url.startsWith("sonae://remove_important?")){
                                int contentId = Integer.parseInt(sonaeContentManager.getContentParam("contentId",url));
                                int removeId = importantList.indexOf(contentId);
                                // importantList is a List<Integer>, so remove(int) removes by
                                // position, not by value. That is why indexOf first turns the
                                // content id into its index. An id not in the list (-1) is left.
                                if (removeId != -1) importantList.remove(removeId);
                                sonaeContentManager.saveImportantList(importantList,getActivity());
                                return  true;
                                //お気に入りのリストにcontentIdが含まれているか
                            }else if(url.startsWith("sonae://isImportant?")){
                                int contentId = Integer.parseInt(sonaeContentManager.getContentParam("contentId",url));
                                boolean isImportnt = sonaeContentManager.isImportnt(contentId,getActivity());
                                if(isImportnt){
                                    // The page is told only when the id is marked; when it is not,
                                    // nothing is sent back.
                                    view.loadUrl("javascript:sonaeOn()");
                                }
                                return  true;
                            }else if(url.startsWith("sonae://get_importantlist")) {
                                String importantListString = sonaeContentManager.getImportantlist(getActivity());
                                // The list text is placed directly into the JavaScript call as its
                                // argument.
                                view.loadUrl("javascript:getImportantList(" + importantListString + ")");
                                return true;
                            }else if(url.startsWith("sonae://share")){
                                int contentId = Integer.parseInt(sonaeContentManager.getContentParam("contentId",url));
                                shareContent(contentId);
                                return  true;
                            }else{
                                return false;
                            }
                        }
                    });
                    // The card URL is the resource base plus the id and ".html"; for example, id
                    // 12 loads the base followed by "12.html".
                    webView.loadUrl(getResources().getString(R.string.sonae_card_url)+contentIdStr+".html");
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(dialogView);
                    // Full height and content width, on the toumei background drawable.
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.toumei);
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void shareContent(int contentId) {
        // The image URL is the resource base plus the id and ".jpg"; its builder is handed to
        // RequestContentImage, and the id is saved for the file name in showShareScreen.
        String imageUrl = getResources().getString(R.string.sonae_content_image_url) + String.valueOf(contentId) + ".jpg";
        Uri.Builder imagebuilder = Uri.parse(imageUrl).buildUpon();
        mContentId = contentId;
        // Two countdowns, one for the image and one for the catch-copy JSON. The worker waits up
        // to 30 seconds and then moves on even if either is missing.
        final CountDownLatch countDownLatch = new CountDownLatch(2);
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    new RequestContentImage() {
                        //画像の取得
                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            mBitmap = bitmap;
                            countDownLatch.countDown();
                        }
                    }.execute(imagebuilder);

                    new RequestContentCatchCopyJson() {
                        //キャッチコピーの取得
                        @Override
                        protected void onPostExecute(String json) {
                            mJson = json;
                            countDownLatch.countDown();
                        }
                    }.execute();
                    countDownLatch.await(30, TimeUnit.SECONDS);
                    // Runs on the worker thread, so the failure path inside it must set up its own
                    // looper to show a toast.
                    shouldShowShareScreen();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    private void shouldShowShareScreen() {
        // Both results must be present to share; otherwise the user sees a connection-failure
        // toast.
        if (mBitmap != null && mJson != null) {
            if(Build.VERSION.SDK_INT >= 23){
                if (PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED) {
                    // Requested through the fragment so the answer arrives in
                    // onRequestPermissionsResult, which finishes the share with the fields already
                    // stored.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                    // MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE is an
                    // app-defined int constant that should be quite unique

                    return;
                }
                // android api version 23 over
                showShareScreen();
            }else {
                // android api version 22 or under
                showShareScreen();
            }
        }else {
            Looper.myLooper();
            // Gives this worker thread a message queue, which Toast needs off the UI thread. Each
            // share runs on a new thread, so prepare is called once per thread.
            Looper.prepare();
            Toast.makeText(getActivity(), "情報取得に失敗しました。通信状態をご確認ください。", Toast.LENGTH_SHORT).show();
            Looper.myLooper();
            // The looper quits once the toast has had its time (3.5 s covers LENGTH_SHORT).
            new Handler(Looper.myLooper()).postDelayed(Looper.myLooper()::quitSafely, 3500);
            // Blocks the worker until the delayed quitSafely runs, so the thread lives only as
            // long as the toast needs.
            Looper.loop();
            Looper.myLooper().quit();
        }
    }

    private void showShareScreen() {
        Bitmap[] bitmap = {null};
        bitmap[0] = mBitmap;
        //その画像を保存する。
        ContentImageManager manager = new ContentImageManager(getContext());
        // The bitmap is written by ContentImageManager under the "content" name. The path below is
        // built separately, so both must agree on the directory and the file name.
        manager.save(mContentId, bitmap[0], "content");
        // 保存された場所
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
        File dir = new File(path + "/content/");
        // For example, content id 7 gives Pictures/content/content7.jpg in public external
        // storage.
        String name = "content" + Integer.toString(mContentId) + ".jpg";
        File file = new File(dir.getAbsolutePath() + "/" + name);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpg");

        // The share text is the catch copy for this id taken from mJson, followed by this hashtag.
        String tag = "#ゆれくるコール";
        //Catch Copyの設定
        intent.putExtra(Intent.EXTRA_TEXT, sonaeContentManager.getContentCatchCopy(mJson, mContentId)+tag);
        //画像の設定
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", file));
        // Lets the receiving app read the content URI without holding storage permission itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        //ShareScreenの呼び出し
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage request code is handled; other codes fall through without action.
        switch (requestCode) {

            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                //許可された
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //シェア画面を表示する
                    showShareScreen();
                }

                //許可されなかった
                else {
                    Toast.makeText(getActivity(), "許可されないとシェア機能は使えません", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Orientation comes from the current resources, not from isLandscape. setTxtAnnouncement is
     * called in either branch, so each call may pick a new random announcement.
     */
    private void setAnnounceText(){
        if (txtAnnouncement != null) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                String noticeStr = setTxtAnnouncement().replaceAll("\n", "");
                txtAnnouncement.setText(noticeStr);
            }else {
                txtAnnouncement.setText(setTxtAnnouncement());
            }
        }
    }

    @Override
    public void onDestroy() {
        // Because the instance is retained, this runs only when the fragment is really destroyed,
        // not on rotation, so the countdown survives a configuration change.
        super.onDestroy();
        if(mCountdownTimer != null) {
            mCountdownTimer.cancel();
            mCountdownTimer = null;
        }
    }
}
