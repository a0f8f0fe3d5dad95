/*
 * Groups settings rows under a heading. The section is itself a list element with a name and
 * colors, and each add method builds one kind of row and appends it in call order. getElements
 * flattens the section into one list with the heading first, so a consumer can show the heading
 * directly above its rows.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class SettingListSection extends SettingListElement {
    /**
     * Rows in insertion order. getRows returns this same list, so changes made through it alter
     * the section.
     */
    List<SettingListRow> rows = new ArrayList();

    public SettingListSection(String name, int color, int textColor) {
        super(name, color, textColor);
    }

    public void addRowToStartActivity(Context context, String value, Class activity, int iconResourceId) {
        // Every add method passes this.name, the section's own name, so all rows share the heading
        // name and differ by value, entries, volume or icon.
        this.rows.add(new SettingListRowToStartActivity(context, this.name, value, activity, iconResourceId));
    }

    public void addRowToStartActivity(Context context, String value, Class activity, int iconResourceId, int colorBg, int colorText) {
        this.rows.add(new SettingListRowToStartActivity(context, this.name, value, activity, iconResourceId, colorBg, colorText));
    }

    public void addRowToShowRadioButtonDialog(Context context, int selectedIndex, CharSequence[] entries, int iconResourceId) {
        this.rows.add(new SettingListRowToShowRadioButtonDialog(context, this.name, selectedIndex, entries, iconResourceId));
    }

    public void addRowToShowRadioButtonDialog(Context context, int selectedIndex, CharSequence[] entries, int iconResourceId, String description) {
        this.rows.add(new SettingListRowToShowRadioButtonDialog(context, this.name, selectedIndex, entries, iconResourceId, description));
    }

    public void addRowToShowRadioButtonDialog(Context context, int selectedIndex, CharSequence[] entries, int iconResourceId, boolean isSeismicIntensity) {
        this.rows.add(new SettingListRowToShowRadioButtonDialog(context, this.name, selectedIndex, entries, iconResourceId, isSeismicIntensity));
    }

    public void addRowToShowSoundDialog(Context context, int selectedIndex, CharSequence[] entries, int iconResourceId, int volume, String description, boolean isHighEEW, Activity activity) {
        this.rows.add(new SettingListRowToShowSoundDialog(context, this.name, selectedIndex, entries, iconResourceId, volume, description, isHighEEW, activity));
    }

    public void addRowToShowVolumeDialog(Context context, int volume, int iconResourceId, Activity activity) {
        this.rows.add(new SettingListRowToShowVolumeDialog(context, this.name, volume, iconResourceId, activity));
    }

    public void addRowToDemonstrate(Context context, String value, int iconResourceId) {
        this.rows.add(new SettingListRowToDemonstrate(context, this.name, value, iconResourceId));
    }

    public void addRowToDoNothing(Context context, String value, int iconResourceId) {
        // A plain SettingListRow with no dialog or activity attached, unlike the subclass rows
        // added by the other methods.
        this.rows.add(new SettingListRow(context, this.name, value, iconResourceId));
    }

    public void addRowToDelete(Context context, String value, int iconResourceId) {
        // Background and text colors: opaque yellow and opaque black.
        this.rows.add(new SettingListRow(context, this.name, value, iconResourceId, Color.YELLOW, Color.BLACK));
    }

    /**
     * Builds a fresh list on each call. For example, a section with two rows yields three
     * elements: the section at index 0, then the rows in insertion order.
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
