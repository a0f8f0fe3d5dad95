package jp.co.telvonia.yurekuru.android.model;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Section header that owns its rows; every row is built with the section's name.
 */
public class SettingListSection extends SettingListElement {
    List<SettingListRow> rows = new ArrayList();

    public SettingListSection(String name, int customThemeKey, int fontKey) {
        super(name, customThemeKey, fontKey);
    }

    public void addRowToStartActivity(Context context, String value, Class activity, int iconResourceId) {
        this.rows.add(new SettingListRowToStartActivity(context, this.name, value, activity, iconResourceId));
    }

    public void addRowToStartActivity(Context context, String value, Class activity, int iconResourceId, int colorBg, int colorText) {
        this.rows.add(new SettingListRowToStartActivity(context, this.name, value, activity, iconResourceId, colorBg, colorText));
    }

    public void addRowToShowRadioButtonDialog(Context context, int radioButtonItemsKey, CharSequence[] entries, int iconResourceId) {
        this.rows.add(new SettingListRowToShowRadioButtonDialog(context, this.name, radioButtonItemsKey, entries, iconResourceId));
    }

    public void addRowToShowRadioButtonDialog(Context context, int radioButtonItemsKey, CharSequence[] entries, int iconResourceId, String sharepref_key) {
        this.rows.add(new SettingListRowToShowRadioButtonDialog(context, this.name, radioButtonItemsKey, entries, iconResourceId, sharepref_key));
    }

    public void addRowToShowRadioButtonDialog(Context context, int radioButtonItemsKey, CharSequence[] entries, int iconResourceId, boolean vericalOrientation) {
        this.rows.add(new SettingListRowToShowRadioButtonDialog(context, this.name, radioButtonItemsKey, entries, iconResourceId, vericalOrientation));
    }

    public void addRowToShowSoundDialog(Context context, int radioButtonItemsKey, CharSequence[] entries, int iconResourceId, int styleId, String sharepref_key, boolean layout_being_reversed, Activity activity) {
        this.rows.add(new SettingListRowToShowSoundDialog(context, this.name, radioButtonItemsKey, entries, iconResourceId, styleId, sharepref_key, layout_being_reversed, activity));
    }

    public void addRowToShowVolumeDialog(Context context, int volume, int iconResourceId, Activity activity) {
        this.rows.add(new SettingListRowToShowVolumeDialog(context, this.name, volume, iconResourceId, activity));
    }

    public void addRowToDemonstrate(Context context, String value, int iconResourceId) {
        this.rows.add(new SettingListRowToDemonstrate(context, this.name, value, iconResourceId));
    }

    public void addRowToDoNothing(Context context, String value, int iconResourceId) {
        this.rows.add(new SettingListRow(context, this.name, value, iconResourceId));
    }

    public void addRowToDelete(Context context, String value, int iconResourceId) {
        // Packed ARGB colors for background and text: -256 is 0xFFFFFF00, opaque yellow, and
        // -16777216 is 0xFF000000, opaque black.
        this.rows.add(new SettingListRow(context, this.name, value, iconResourceId, -256, -16777216));
    }

    /**
     * Flattens the section for a list: the header comes first, then its rows in the order they
     * were added. A new list is built on each call, but the rows themselves are shared.
     */
    public List<SettingListElement> getElements() {
        List<SettingListElement> items = new ArrayList();
        items.add(this);
        items.addAll(this.rows);
        return items;
    }

    public List<SettingListRow> getRows() {
        return this.rows;
    }
}
