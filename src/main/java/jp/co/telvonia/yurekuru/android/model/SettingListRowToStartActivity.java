/*
 * Settings row that carries the Activity class to open for it. Both constructors pass the display
 * fields to SettingListRow, the second with background and text colors as well, and getActivity
 * returns the stored class.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.content.Context;

public class SettingListRowToStartActivity extends SettingListRow {
    Class activity;

    public SettingListRowToStartActivity(Context context, String name, String value, Class activity, int iconResourceId) {
        super(context, name, value, iconResourceId);
        this.activity = activity;
    }

    public SettingListRowToStartActivity(Context context, String name, String value, Class activity, int iconResourceId, int colorBg, int colorText) {
        super(context, name, value, iconResourceId, colorBg, colorText);
        this.activity = activity;
    }

    public Class getActivity() {
        return this.activity;
    }
}
