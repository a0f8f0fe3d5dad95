/*
 * Sound-picker variant of the radio dialog. Tapping an item previews its sound through a fresh
 * MediaPlayer at the volume from mVolume, unless the ringer is silent or vibrating. For a
 * premium-only item, a non-premium user is sent to the purchase screen instead. The tapped
 * position is mapped to a sound by display order through SettingItemSound.getItemForOrder, with
 * isHigh choosing the voice clip level. The stream volume is saved before the first preview, and
 * isCompleted ensures it is saved and restored once per run of previews.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.ui.InAppBillingActivity;

public class SettingListRowToShowSoundDialog extends SettingListRowToShowRadioButtonDialog implements MediaPlayer.OnCompletionListener {
	public MediaPlayer mPlayer = null;
	public boolean isPlayerPlaying = false;
	/**
	 * True when no preview has changed the volume. It is false from the first started preview
	 * until revertSoundSystem restores the volume.
	 */
	public boolean isCompleted = true;
	/**
	 * mVolume is the volume setting in tenths of the stream maximum. mCurrentVolume is the user's
	 * volume saved before previewing.
	 */
	public int mCurrentVolume, mVolume;
	public Uri mUri;
	public boolean isHigh = false;

	/**
	 * Needed to call startActivityForResult for the purchase screen.
	 */
	public Activity mActivity;

	public SettingListRowToShowSoundDialog(Context context, String sectionName, int selectedIndex, CharSequence itemNames[], int icon, int volume, String description, boolean isHighEEW, Activity activity) {
		super(context, sectionName, selectedIndex, itemNames, icon, description);
		mPlayer = new MediaPlayer();
		mVolume = volume;

		IntentFilter filter  = new IntentFilter();
		filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
		this.isHigh = isHighEEW;
		this.mActivity = activity;
	}



	@Override
	public AlertDialog.Builder buildDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AppTheme_AlertDialog);
		builder.setTitle(sectionName);

		if (description != null) {
			TextView textView = new TextView(mContext);
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			textView.setText(Html.fromHtml(description));
			builder.setView(textView);
		}

		builder.setPositiveButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ただ消すだけ
				dialog.dismiss();
			}
		});

		builder.setSingleChoiceItems(itemNames, selectedIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// A new SettingManager is built on each tap to read the premium flag. For a
				// non-premium user, a premium-only tap starts InAppBillingActivity with request
				// code 5, records the tap in tmpIndex and plays nothing.
				if(new SettingManager(mContext).isPremium() != true &&
						SettingItemSound.isPremiumOnly(which) == true){
					Intent premiumIntent = new Intent(mActivity, InAppBillingActivity.class);
					mActivity.startActivityForResult(premiumIntent, 5);
					tmpIndex = which;
					return;
				}

				IntentFilter filter  = new IntentFilter();
				filter.addAction(AudioManager.ACTION_HEADSET_PLUG);

				tmpIndex = which;

				// Any previous player is stopped if it is playing and is released either way, so
				// each tap starts from a new player.
				if( mPlayer.isPlaying() ){
					try {
						mPlayer.stop();
						mPlayer.setOnCompletionListener(null);
						mPlayer.release();
						mPlayer = null;

					}catch (Exception e) {
						Log.e("yurekuru", "error at SettingActivity.onListItemClick(1):"+e);
					}
				} else {
					mPlayer.release();
				}

                mPlayer = new MediaPlayer();

				AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
				int audioMode = am.getRingerMode();
				// which is a list position and is read as a display order; for example, position 2
				// previews VOICE.
				mUri = SettingItemSound.getItemForOrder(which).getSoundUri(mContext, isHigh);

				// In silent or vibrate mode the preview is skipped, but tmpIndex already holds the
				// tap.
				if (audioMode == AudioManager.RINGER_MODE_SILENT || audioMode == AudioManager.RINGER_MODE_VIBRATE){
				}
				else{
					try {
						mPlayer.setDataSource(mContext, mUri);
					    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

					    mPlayer.prepare();
					    // This instance is the completion listener, so a preview that finishes
					    // restores the volume through revertSoundSystem.
					    mPlayer.setOnCompletionListener(SettingListRowToShowSoundDialog.this);	
						// This uses the same tenths scaling as the demo row: max 15 and mVolume 4
						// give 60/10 = 6, and a nonzero setting never rounds down to 0.
						int volumeTmp = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * mVolume;
						volumeTmp /= 10;
						if( mVolume != 0 && volumeTmp == 0 ){
							volumeTmp = 1;
						}
						// A tap during a preview keeps the volume saved before that preview.
						if( isCompleted ){
							mCurrentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
						}
						isCompleted = false;
						am.setStreamVolume(AudioManager.STREAM_MUSIC, volumeTmp, 0);
						mPlayer.start();
					}
					catch (Exception e){
						// If setDataSource or prepare fails, the volume has not been changed yet
						// and no preview plays.
						Log.e("yurekuru", "error at SettingActivity.onListItemClick(2):"+e);
					}
				}
			}
		});

		return builder;
	}

	public void onCompletion(MediaPlayer mp) {
		revertSoundSystem();
	}

	public void revertSoundSystem(){
		// The isCompleted guard means a second call, or a call when no preview ran, does not
		// overwrite the volume with a stale saved value.
		if( !isCompleted ){
			AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			am.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolume, 0);
			isPlayerPlaying = false;
			isCompleted = true;
		}
	}

}
