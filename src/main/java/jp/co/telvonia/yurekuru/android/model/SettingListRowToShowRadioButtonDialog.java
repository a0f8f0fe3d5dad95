/*
 * Lets the user pick one of itemNames in a single-choice AlertDialog. selectedIndex is the
 * committed choice and tmpIndex the pending one. Taps in the dialog only update tmpIndex, and
 * getSetIndex copies it into selectedIndex and refreshes the row's name. The dialog can carry an
 * HTML description with clickable links or, when isSeismicIntensity is set, a text that opens
 * SeismicIntensityScaleActivity.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.ui.SeismicIntensityScaleActivity;

public class SettingListRowToShowRadioButtonDialog extends SettingListRow {
	CharSequence itemNames[];
	String description;
	boolean isSeismicIntensity;
	int selectedIndex;
	int tmpIndex;

	public SettingListRowToShowRadioButtonDialog(Context context, String sectionName, int setIndex,  CharSequence itemNames[], int icon, boolean isSeismicIntensity) {
		// A negative setIndex means no choice and shows the "none" label. Otherwise setIndex must
		// be a valid position in itemNames.
		super(context, sectionName, setIndex < 0 ? context.getString(R.string.setting_value_none) : itemNames[setIndex].toString(), icon);
		description = null;
		this.tmpIndex = setIndex;
		this.selectedIndex = setIndex;
		this.itemNames = itemNames;
		this.isSeismicIntensity = isSeismicIntensity;
	}

	public SettingListRowToShowRadioButtonDialog(Context context, String sectionName, int setIndex, CharSequence itemNames[], int icon) {
		super(context, sectionName, setIndex < 0 ? context.getString(R.string.setting_value_none) : itemNames[setIndex].toString(), icon);
		isSeismicIntensity = false;
		this.tmpIndex = setIndex;
		this.selectedIndex = setIndex;
		this.itemNames = itemNames;
		description = null;
	}

	public SettingListRowToShowRadioButtonDialog(Context context, String sectionName, int setIndex, CharSequence itemNames[], int icon, String description) {
		super(context, sectionName, setIndex < 0 ? context.getString(R.string.setting_value_none) : itemNames[setIndex].toString(), icon);
		isSeismicIntensity = false;
		this.tmpIndex = setIndex;
		this.selectedIndex = setIndex;
		this.itemNames = itemNames;
		this.description = description;
	}

	public AlertDialog.Builder buildDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AppTheme_AlertDialog);
		builder.setTitle(sectionName);

		// description takes precedence over isSeismicIntensity, so at most one custom view is set.
		if (description != null) {
			TextView textView = new TextView(mContext);
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			textView.setText(Html.fromHtml(description));
			builder.setView(textView);
		} else if (isSeismicIntensity) {
			builder.setView(buildTextViewSeismicIntensityScale());
		}

		// The positive button is labelled cancel and only dismisses. tmpIndex stays at the last
		// tapped position and is not reset to selectedIndex.
		builder.setPositiveButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ただ消すだけ
				dialog.dismiss();
			}
		});

		// The dialog opens with selectedIndex checked; -1 leaves no item checked.
		builder.setSingleChoiceItems(itemNames, selectedIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				tmpIndex = which;
			}
		});

		return builder;
	}

	private TextView buildTextViewSeismicIntensityScale() {
		TextView textViewSeismicIntensityScale = new TextView(mContext);
		String message;
		Locale locale = Locale.getDefault();
		// Only the language is compared, so any Japanese-language locale gets the Japanese message
		// and every other language gets the English one.
		boolean isJapan = (locale.getLanguage().equals(Locale.JAPANESE.getLanguage()) || locale.getLanguage().equals(Locale.JAPANESE.getLanguage()));
		if (isJapan) {
			message = "各震度階級の詳細については<font color=\"#05c5cf\"><u>震度階級について</u></font>をご覧ください";
		} else {
			message = "Seismic intensity of details, please see <font color=\"#05c5cf\"><u>\"About Seismic intensity Scale\"</u></font></u>.";
		}

		textViewSeismicIntensityScale.setText(Html.fromHtml(message));
		// The whole text view is clickable, not just the underlined phrase.
		textViewSeismicIntensityScale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SeismicIntensityScaleActivity.class);
				mContext.startActivity(intent);
			}
		});
		return textViewSeismicIntensityScale;
	}

	public int getSetIndex() {
		// Commits the pending choice. For example, after tapping position 2, this returns 2 and
		// the row name becomes itemNames[2]. A negative tmpIndex keeps the old name text.
		selectedIndex = tmpIndex;
		if (selectedIndex >= 0){
			name = itemNames[selectedIndex].toString();
		}
		return selectedIndex;
	}

	public int getTmpIndex() {
		return tmpIndex;
	}

	public int getSelectedIndex(){
		return selectedIndex;
	}

	public void forceChangeIndex(int newIndex){
		// Sets both indices, so a later getSetIndex keeps newIndex. The row name is not updated
		// here.
		selectedIndex = newIndex;
		tmpIndex = newIndex;
	}
}
