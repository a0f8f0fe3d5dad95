/*
 * Keeps at most one inflated view each for the EEW, earthquake info and tsunami info notices in
 * static fields, so that different screens can create, fetch and remove them. The set methods only
 * inflate the view, and nothing here adds it to a parent. A delete method detaches an attached
 * view and clears its field. Two flags are also stored in SharedPreferences: a dialog size flag in
 * "DIALOG" and a landscape flag in "setting".
 */
package jp.co.telvonia.yurekuru.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.model.SonaeContentManager;

/**
 * static class NotificationDialogManager
 * 通知に使われるDialogの管理クラス
 */
public class NotificationDialogManager {

	/**
	 * These fields are static, so each inflated view, and the Activity context it holds, outlives
	 * the calling screen until a delete method clears it.
	 */
	private static View eewDialog; // EewDialog
	private static View earthquakeInfoDialog; // EarthquakeInfoDialog
	private static View tsunamiInfoDialog; // TsunamiInfoDialog

	/**
	 * eewDialog生成
	 * @param earthquakename : eewの名前
	 * @param activity : eewを出現させたい画面のActivity
	 * @param isLandScape : 画面が横向きかどうか
	 */
	public static void setEEWDialog( String earthquakename , Activity activity ,Boolean isLandScape){

		// The EEW name decides the layout family: when the sonae button test passes it is
		// notice_dialog, otherwise the 5over layouts. isLandScape then picks the _full form, and a
		// null isLandScape throws on unboxing.
		SonaeContentManager sonaeContentManager = new SonaeContentManager();

		if ( sonaeContentManager.shouldPutSonaeButtonImage(earthquakename)){
			if (isLandScape) {
				eewDialog = activity.getLayoutInflater().inflate(R.layout.notice_dialog_full, null);
			} else {
				eewDialog = activity.getLayoutInflater().inflate(R.layout.notice_dialog, null);
			}
		}else{

			if (isLandScape) {
				eewDialog = activity.getLayoutInflater().inflate(R.layout.notice_dialog_5over_full, null);
			} else {
				eewDialog = activity.getLayoutInflater().inflate(R.layout.notice_dialog_5over, null);
			}
		}
	}

	public static View getEEWDialog() {
		return eewDialog;
	}

	/**
	 * eewDialog削除
	 * @param activity : eewのあるActivity
	 */
	public static void deleteEEWDialog(Context activity) {
		// Does nothing unless the view has a parent, so a view that was inflated but never added
		// stays in the field. Removing the view also stores true as the size flag.
		if ( eewDialog != null && eewDialog.getParent() != null ) {
			setSize(activity,true);
			((ViewGroup) eewDialog.getParent()).removeView(getEEWDialog());
			eewDialog = null;
		}
	}
	/**
	 * EarthquakeInfoDialog生成
	 * @param activity : earthquakeInfoを出現させたい画面のActivity
	 * @param isLandScape : 画面が横向きかどうか
	 */
	public static void setEarthquakeInfoDialog( Activity activity, Boolean isLandScape){

		// Both branches inflate the same layout, so orientation does not change this view.
		if (isLandScape) {
			earthquakeInfoDialog = activity.getLayoutInflater().inflate(R.layout.notice_dialog_quake_info, null);
		} else {
			earthquakeInfoDialog = activity.getLayoutInflater().inflate(R.layout.notice_dialog_quake_info, null);
		}
	}

	public static View getEarthquakeInfoDialog() {
		return earthquakeInfoDialog;
	}

	/**
	 * EarthquakeInfoDialog削除
	 */
	public static void deleteEarthquakeInfoDialog() {
		// Only an attached view is removed and cleared; an unattached one is left in the field.
		if (earthquakeInfoDialog != null && earthquakeInfoDialog.getParent() != null) {
			((ViewGroup) earthquakeInfoDialog.getParent()).removeView(getEarthquakeInfoDialog());
			earthquakeInfoDialog = null;
		}
	}

	/**
	 * TsunamiInfoDialog生成
	 * @param activity : tsunamiInfoを出現させたい画面のActivity
	 * @param isLandScape : 画面が横向きかどうか
     */
	public static void setTsunamiInfoDialog( Activity activity, Boolean isLandScape){
		// Same layout for both orientations, as with the earthquake info view.
		if (isLandScape) {
			tsunamiInfoDialog = activity.getLayoutInflater().inflate(R.layout.notice_dialog_tsunami_info, null);
		} else {
			tsunamiInfoDialog = activity.getLayoutInflater().inflate(R.layout.notice_dialog_tsunami_info, null);
		}
	}

	public static View getTsunamiInfoDialog() {
		return tsunamiInfoDialog;
	}

	/**
	 * TsunamiInfoDialog削除
	 */
	public static void deleteTsunamiInfoDialog(){
		if(tsunamiInfoDialog != null && tsunamiInfoDialog.getParent() != null ) {
			((ViewGroup) tsunamiInfoDialog.getParent()).removeView(getTsunamiInfoDialog());
			tsunamiInfoDialog = null;
		}
	}

	/**
	 * 全Dialog削除
	 * @param activity : Dialogを削除したい画面のContext
	 */
	public static void deleteAllDialog( Context activity ){
		// Only the EEW removal uses the context, to reset the size flag.
		deleteEEWDialog(activity);
		deleteEarthquakeInfoDialog();
		deleteTsunamiInfoDialog();
	}

	/**
	 * Writes the flag synchronously with commit, and a null context writes nothing.
	 */
	public static void setSize( Context context, boolean isFull) {
		if (context != null) {
			SharedPreferences pref = context.getSharedPreferences("DIALOG", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("SIZE", isFull);
			editor.commit();
		}
	}

	/**
	 * Returns true when the flag was never stored or the context is null.
	 */
	public static boolean getSize(Context context) {
		if (context != null) {
			SharedPreferences sharedPref = context.getSharedPreferences("DIALOG", Context.MODE_PRIVATE );
			return sharedPref.getBoolean("SIZE", true);
		} else {
			return true;
		}
	}

	/**
	 * ランドスケープを格納
	 * @param isLandScape : 格納したい画面のBoolean
     * @param activity : 格納したい画面
     */
	public void setIsLandScape(boolean isLandScape, Activity activity ){
		// These two are instance methods, unlike the rest, and they keep their flag in the
		// "setting" preferences file rather than "DIALOG".
		SharedPreferences sharedPref =activity.getSharedPreferences("setting", Context.MODE_PRIVATE );
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.putBoolean("isLandScape", isLandScape );
		edit.commit();
	}

	/**
	 * ランドスケープを参照して、Boolean を返す
	 * @param activity : キャッシュを取り出したい画面のActivity
     * @return LandScape のフラグ
     */
	public boolean getIsLandScape( Activity activity ){
		// Returns false until a value has been stored.
		SharedPreferences sharedPref =activity.getSharedPreferences("setting", Context.MODE_PRIVATE );
		return sharedPref.getBoolean("isLandScape", false);
	}

}
