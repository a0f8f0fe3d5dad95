package jp.co.telvonia.yurekuru.android.model;

import android.content.Context;

/**
 * A settings row with a section title and an icon. The short constructor passes 0 for both
 * color and textColor.
 */
public class SettingListRow extends SettingListElement {
	String sectionName;
	int icon;
	Context mContext;

	public SettingListRow(Context context, String sectionName, String name, int icon) {
		this(context, sectionName, name, icon, 0, 0);
	}

	public SettingListRow(Context context, String sectionName, String name, int icon, int color, int textColor) {
		super(name, color, textColor);
		mContext = context;
		this.sectionName = sectionName;
		this.icon = icon;
	}

	public int getIcon() {
		return icon;
	}

	public String getSectionName() {
		return sectionName;
	}

}
