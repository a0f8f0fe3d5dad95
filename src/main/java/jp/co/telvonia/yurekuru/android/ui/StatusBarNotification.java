/*
 * Turns one pushed alert string into a single status-bar notification and records text for later
 * sharing. displayNotification strips the bracketed prefixes into flags, then builds a title, body
 * and ticker in one of two ways: Japanese locales use the text mostly as it comes, and other
 * locales parse it and rebuild it from localized resources. For premium, non-training alerts the
 * body is parsed as JSON. Unless the call is a demo, the text for sharing is saved under
 * "tweetMsg" in the "quake_info" preferences. On Android O and later, createNotificationChannel
 * must have registered CHANNEL_ID before displayNotification posts to that channel.
 */
package jp.co.telvonia.yurekuru.android.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.Locale;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.model.SettingManager;

import org.json.JSONObject;

public class StatusBarNotification {

    /**
     * The context is used for string resources, preferences, SettingManager and the notification
     * service.
     */
    private Context mContext;
    /**
     * Title, body and ticker are kept in fields between the parsing half and the building half of
     * displayNotification. Every path that returns normally sets all three.
     */
    private String mTitle;
    private String mMsgText;
    private String mTickerText;
    /**
     * This channel ID is used both when the channel is created and when notifications are built on
     * API 26 and later, so the two must stay the same.
     */
    public static final String CHANNEL_ID = "Yurekuru_Channel";

    public StatusBarNotification(Context context) {
        this.mContext = context;
    }

    /**
     * Newlines are removed before parsing. This is why the Japanese fallback further down can find
     * its markers on a single line, and why the body gets its line breaks back by replacing marker
     * text. The prefixes are tested in a fixed order: training, then info, then earthquake, then
     * tsunami. Training can therefore combine with any of the others, but an info prefix that
     * comes after an earthquake prefix is not detected. replace() removes every occurrence of a
     * prefix, not only the leading one.
     */
    public void displayNotification(String messageString, boolean isDemo) {
        messageString = messageString.replaceAll("\n", "");
        boolean is_training = false;
        if (messageString.startsWith("[訓練]")) {
            messageString = messageString.replace("[訓練]", "");
            is_training = true;
        }

        boolean is_Info = false;

        if (messageString.startsWith("[お知らせ]")) {
            messageString = messageString.replace("[お知らせ]", "");
            is_Info = true;
        }
        boolean is_Earthquake = false;
        if (messageString.startsWith("[地震情報]")) {
            messageString = messageString.replace("[地震情報]", "");
            is_Earthquake = true;
        }
        boolean is_Tsunami = false;
        if (messageString.startsWith("[津波情報]")) {
            messageString = messageString.replace("[津波情報]", "");
            is_Tsunami = true;
        }

        // A Japanese layout is chosen either for exactly ja_JP or for any locale whose language is
        // Japanese.
        if (Locale.getDefault().equals(Locale.JAPAN) || Locale.getDefault().getLanguage().equals(Locale.JAPAN.getLanguage())) {
            // japan language
            if (is_Info) {
                mTitle = mContext.getString(R.string.info);
                mMsgText = messageString;
                mTickerText = mTitle + messageString;
            } else if (is_Earthquake) {
                mTitle = mContext.getString(R.string.earthquake_info);
                mMsgText = messageString;
                mTickerText = mTitle + messageString;
            } else if (is_Tsunami) {
                mTitle = mContext.getString(R.string.header_tsunami);
                mMsgText = messageString;
                mTickerText = mTitle + messageString;
            } else {
                // This branch handles an alert whose text carries no info, earthquake or tsunami
                // prefix.
                SettingManager settingManager = new SettingManager(mContext);

                // Training alerts always go through the plain-text path, even for premium users.
                if (settingManager.isPremium() && is_training == false) {
                    try {

                        JSONObject json = new JSONObject(messageString);
                        String occurrence_datetime = json.getString("occurence_datetime");
                        String intensity = json.getString("intensity");
                        String arrival_time = json.getString("arrival_time");
                        String epicenter = json.getString("epicenter");
                        String max_intensity = json.getString("max_intensity");

                        String place = json.getString("place");

                        // place_area stays empty when none of the checks match, and then the title
                        // starts directly with the intensity text.
                        String place_area = "";
                        // The first four checks keep everything after the first three characters,
                        // and they assume the matched name is at the start. Any other place is cut
                        // after its first "県". For example, "ABC県XYZ" has "県" at index 3, so
                        // substring(4) gives "XYZ".
                        if (place.indexOf("東京都") != -1) {
                            place_area = place.substring(3);
                        } else if (place.indexOf("北海道") != -1) {
                            place_area = place.substring(3);
                        } else if (place.indexOf("大阪府") != -1) {
                            place_area = place.substring(3);
                        } else if (place.indexOf("京都府") != -1) {
                            place_area = place.substring(3);
                        } else if (place.indexOf("県") != -1) {
                            place_area = place.substring(place.indexOf("県") + 1);
                        }
                        mTitle = place_area + "に震度" + intensity + "がおよそ" + arrival_time + "秒後";
                        mMsgText = "発生日時：" + occurrence_datetime + "\n震源地：" + epicenter + " 最大震度：" + max_intensity;
                        // messageString is rebuilt from the parsed fields, so the tweet text below
                        // holds readable text rather than the raw JSON.
                        messageString = mTitle + "(" + mMsgText + ")";
                    } catch (Exception e) {
                        Log.e("yurekuru", "error at NotificationActivity.displayNotification():" + e);
                        // The title runs up to and includes the two-character seconds marker. This
                        // catch sits outside any other try, so a missing "発生日時" marker makes
                        // substring throw out of displayNotification.
                        mTitle = messageString.substring(0, messageString.indexOf("秒後") + 2);
                        // length() - 1 drops the final character of the text.
                        mMsgText = messageString.substring(messageString.indexOf("発生日時"), messageString.length() - 1);
                        mMsgText = mMsgText.replace("震源地", "\n震源地");
                        mMsgText = mMsgText.replace("最大震度", " 最大震度");
                    }
                } else {
                    // On a training alert, a line break goes after the drill banner so the banner
                    // sits on its own line.
                    if (is_training)
                        messageString = messageString.replace("※※※これは訓練通知です※※※", "※※※これは訓練通知です※※※\n");
                    // If "秒後" is absent, indexOf returns -1 and the title becomes only the first
                    // character. If "発生日時" is absent, the next line throws, and nothing catches it
                    // here.
                    mTitle = messageString.substring(0, messageString.indexOf("秒後") + 2);
                    mMsgText = messageString.substring(messageString.indexOf("発生日時"), messageString.length() - 1);
                    mMsgText = mMsgText.replace("震源地", "\n震源地");
                    mMsgText = mMsgText.replace("最大震度", " 最大震度");
                }

                // Demo is checked before training, so an alert that is both gets only the demo
                // prefix. The non-Japanese branch checks them in the opposite order.
                if (isDemo) {
                    mTitle = mContext.getResources().getString(R.string.demo) + mTitle;
                    mTickerText = mTitle + " " + mMsgText;
                } else if (is_training) {
                    mTitle = mContext.getString(R.string.training) + mTitle;
                    mTickerText = mTitle + " " + mMsgText;
                } else {
                    mTickerText = mTitle + " " + mMsgText;
                }
            }

            // Demo runs never overwrite the saved tweet text. Training and info markers are put
            // back because they were stripped earlier.
            if (!isDemo) {
                String tweetMsg;
                if (is_training)
                    tweetMsg = "[訓練] ";
                else
                    tweetMsg = "";
                if (is_Info)
                    tweetMsg += "[お知らせ]";
                tweetMsg = tweetMsg + messageString + "  " + mContext.getString(R.string.hashtag);

                SharedPreferences.Editor editor = mContext.getSharedPreferences("quake_info", Context.MODE_PRIVATE).edit();
                editor.putString("tweetMsg", tweetMsg);
                // commit() writes synchronously, so the value is on disk before the notification
                // is posted.
                editor.commit();
            }
        } else {
            // other language
            try {
                if (is_Info)
                {
                    // The info title here is the raw bracketed marker rather than a string
                    // resource.
                    mTitle = "[お知らせ]";
                    mMsgText = messageString;
                    mTickerText = mTitle + messageString;
                    // The notice replaces any tweetMsg stored earlier.
                    mContext.getSharedPreferences("quake_info", Context.MODE_PRIVATE).edit().putString("tweetMsg", mTickerText).commit();
                }
                else if (is_Earthquake)
                {
                    // The fields are sliced out of fixed Japanese markers. If a marker is missing,
                    // substring throws, and the outer catch shows the raw text instead.
                    String occurred_at = messageString.substring(0,messageString.indexOf("で"));
                    String intensity = messageString.substring(messageString.indexOf("最大震度")+4,messageString.indexOf("の"));
                    String epicenter = messageString.substring(messageString.indexOf("（")+1,messageString.indexOf("発生）"));
                    // Only one suffix is localized. A text containing both keeps the second one in
                    // Japanese.
                    if (intensity.contains("弱"))
                        intensity = intensity.replace("弱",mContext.getText(R.string.seismic_intensity_lower));
                    else if (intensity.contains("強"))
                        intensity = intensity.replace("強",mContext.getText(R.string.seismic_intensity_higher));
                    mTitle = mContext.getString(R.string.earthquake_info);
                    mMsgText = String.format(mContext.getString(R.string.earthquake_info_body), intensity, occurred_at, epicenter);
                    mTickerText = mTitle + " " + mMsgText;
                }
                else if (is_Tsunami)
                {
                    // A type that matches none of the four known values is shown in its original
                    // Japanese.
                    String type = messageString.substring(0,messageString.indexOf("が"));
                    if (type.equals("大津波警報"))
                        type = mContext.getString(R.string.major_tsunami_warning);
                    else if (type.equals("津波警報"))
                        type = mContext.getString(R.string.tsunami_warning);
                    else if (type.equals("津波注意報"))
                        type = mContext.getString(R.string.tsunami_advisory);
                    else if (type.equals("津波警報・注意報"))
                        type = mContext.getString(R.string.tsunami_warning_advisory);
                    // The status is the text between the first "が" and "されました". An unknown status
                    // also stays untranslated.
                    String status = messageString.substring(messageString.indexOf("が")+1,messageString.indexOf("されました"));
                    if (status.equals("発令"))
                        status = mContext.getString(R.string.announced);
                    else if (status.equals("更新"))
                        status = mContext.getString(R.string.updated);
                    else if (status.equals("解除"))
                        status = mContext.getString(R.string.cancelled);
                    String representative = messageString.substring(messageString.indexOf("（")+1,messageString.indexOf("発表）"));
                    mTitle = mContext.getString(R.string.header_tsunami);
                    mMsgText = String.format(mContext.getString(R.string.tsunami_info_body),type, status, representative);
                    mTickerText = mTitle + " " + mMsgText;
                }
                else {
                    SettingManager settingManager = new SettingManager(mContext);
                    String occurrence_datetime = "";
                    String intensity = "";
                    String arrival_time = "";
                    String epicenter = "";
                    String max_intensity = "";
                    JSONObject json = null;
                    // Premium, non-training alerts carry JSON. Any parse error or missing key
                    // throws to the outer catch, which shows the text unchanged.
                    if (settingManager.isPremium() && is_training == false) {

                        json = new JSONObject(messageString);
                        occurrence_datetime = json.getString("occurence_datetime");
                        intensity = json.getString("intensity");
                        arrival_time = json.getString("arrival_time");
                        epicenter = json.getString("epicenter");
                        max_intensity = json.getString("max_intensity");

                    } else {

                        // Each offset equals the length of the marker it skips. For example, "震度"
                        // has 2 characters, so +2 starts right after it. The date is taken before
                        // " 震源地：" because the newline that sat there was removed at the start.
                        intensity = messageString.substring(messageString.indexOf("震度") + 2, messageString.indexOf("がおよそ"));
                        arrival_time = messageString.substring(messageString.indexOf("がおよそ") + 4, messageString.indexOf("秒後"));
                        epicenter = messageString.substring(messageString.indexOf("震源地：") + 4, messageString.indexOf(" 最大震度"));
                        max_intensity = messageString.substring(messageString.indexOf("最大震度：") + 5, messageString.indexOf("）"));
                        occurrence_datetime = messageString.substring(messageString.indexOf("発生日時：") + 5, messageString.indexOf(" 震源地："));
                    }

                    intensity = intensity.replace("強", mContext.getText(R.string.seismic_intensity_higher));
                    intensity = intensity.replace("弱", mContext.getText(R.string.seismic_intensity_lower));
                    // Any intensity containing "未満" is replaced entirely by the below-1 resource,
                    // which overrides the suffix replacements above.
                    if (intensity.indexOf("未満") != -1)
                        intensity = (String) mContext.getText(R.string.seismic_intensity_under_1);
                    arrival_time = String.format(mContext.getString(R.string.notification_second_after), arrival_time);

                    // Utility.sChangeEpicenter receives the epicenter text and the context, and
                    // its result replaces the epicenter.
                    epicenter = Utility.sChangeEpicenter(epicenter, mContext);
                    max_intensity = max_intensity.replace("強", mContext.getText(R.string.seismic_intensity_higher));
                    max_intensity = max_intensity.replace("弱", mContext.getText(R.string.seismic_intensity_lower));
                    max_intensity = max_intensity.replace("不明", mContext.getText(R.string.quake_info_unknown));
                    mTitle = mContext.getResources().getString(R.string.notification_intensity) + ":" + intensity + " " + mContext.getResources().getString(R.string.notification_coming) + ":" + arrival_time + "  ";
                    mMsgText = mContext.getResources().getString(R.string.notification_occurrence_datetime) + ":" + occurrence_datetime + " \n" + mContext.getResources().getString(R.string.notification_epicenter) + ":" + epicenter + "  " + mContext.getResources().getString(R.string.notification_max_intensity) + ":" + max_intensity;
                    // Training is checked first here, so training plus demo gives the training
                    // prefix.
                    if (is_training) {
                        mTitle = mContext.getString(R.string.training) + mTitle;
                        mTickerText = mTitle + " " + mMsgText;
                    } else if (isDemo) {
                        mTitle = mContext.getString(R.string.demo) + mTitle;
                        mTickerText = mTitle + " " + mMsgText;
                    } else {
                        mTickerText = mTitle + " " + mMsgText;
                    }

                    if (!isDemo) {
                        // The shared text is built in fixed English from the already localized
                        // fields. It does not use the title and body strings.
                        String tweetMsg = (is_training ? "[ Earthquake Early Warning Drill ] " : "")
                                + "An Earthquake is coming!   Intensity: " + intensity + "  Coming: " + arrival_time
                                + "  Occurred at: " + occurrence_datetime + "  Epicenter: " + epicenter
                                + "  Max Intensity: " + max_intensity + "  ";
                        SharedPreferences.Editor editor = mContext.getSharedPreferences("quake_info", Context.MODE_PRIVATE).edit();
                        editor.putString("tweetMsg", tweetMsg);
                        editor.commit();
                    }
                }
            } catch (Exception e) {
                // the message could not be parsed: show it as it is
                String tweetMsg = "";
                // Training takes priority over info in the fallback title. In this branch, a demo
                // info notice has already saved its tweet text before any later step fails.
                if (is_training) {
                    mTitle = "[訓練] ";
                    mMsgText = messageString;
                    mTickerText = mTitle + messageString;
                } else if (!is_Info) {
                    mTitle = "";
                    mMsgText = messageString;
                    mTickerText = messageString;
                } else {
                    mTitle = "[お知らせ] ";
                    mMsgText = messageString;
                    mTickerText = mTitle + messageString;
                }

                if (!isDemo) {
                    if (is_training)
                        tweetMsg = "[訓練] ";
                    if (is_Info)
                        tweetMsg += "[お知らせ]";
                    tweetMsg += messageString;

                    SharedPreferences.Editor editor = mContext.getSharedPreferences("quake_info", Context.MODE_PRIVATE).edit();
                    editor.putString("tweetMsg", tweetMsg);
                    editor.commit();
                }
                // The log tag names NotificationActivity, although the exception comes from this
                // class.
                Log.e("yurekuru", "error at NotificationActivity.displayNotification():" + e);
            }
        }

        // The icon is also assigned directly to the built notification further down.
        int icon = R.drawable.notification_active;
        // Tapping the notification opens MenuActivity. Request code 0 is reused on every call, so
        // each call gets the same PendingIntent.
        Intent intent = new Intent(mContext, MenuActivity.class);

        PendingIntent pendingIntent=null;
        // From API 23 FLAG_IMMUTABLE is passed. API 31 and above require an explicit mutability
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
        }
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // One custom layout serves as the collapsed view on both branches, and also as the
        // expanded view on O and later.
        RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.statusbar);
        contentView.setTextViewText(R.id.titleTextView, mTitle);
        contentView.setTextViewText(R.id.detailTextView, mMsgText);

        Notification notification = null;
        // On API 26 and above, a notification is only shown if CHANNEL_ID names a channel that has
        // already been created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

            // setWhen(0) and setContentIntent are called twice on this chain. The second calls set
            // the same values again.
            notification = new Notification.Builder(mContext,CHANNEL_ID)
                    .setSmallIcon(R.drawable.notification_active)
                    .setTicker(mTickerText)
                    .setCustomContentView(contentView)
                    .setWhen(0)
                    .setContentIntent(pendingIntent)
                    .setCustomBigContentView(contentView)
                    .setWhen(0)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();
        }
        else{

            // Below O there is no channel. The compat builder is used here without an expanded
            // custom view.
            notification = new NotificationCompat.Builder(mContext)
                    .setSmallIcon(R.drawable.notification_active)
                    .setTicker(mTickerText)
                    .setCustomContentView(contentView)
                    .setWhen(0)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();
        }

        // Sets the legacy icon field directly, in addition to setSmallIcon.
        notification.icon = icon;

        // A string resource ID is used as a fixed notification ID. Only one alert notification
        // exists at a time, and canceling first makes the new one a fresh post rather than an
        // in-place update.
        notificationManager.cancel(R.string.setting_notice_status_bar);

        notificationManager.notify(R.string.setting_notice_status_bar, notification);

    }

    /**
     * Does nothing below API 26. Android treats a repeat creation with an existing ID as a no-op,
     * apart from name changes, so calling this on every start is harmless. It must run before the
     * first displayNotification.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.yurekuru_notification_channel_name);

            // Default importance plays sound but does not pop up a heads-up banner. The user can
            // change this later, and the app cannot raise it again.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

            // Register the channel with the system
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
