/*
 * Holds a settings row whose value is a volume number and builds a dialog with a seek bar for
 * changing it. While the dialog is open, each seek bar move is written into tmpVolume. That value
 * becomes the committed volume and the row's text only when getSetVolume is called, so callers
 * read the result through that method after the dialog closes.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import jp.co.telvonia.yurekuru.android.R;

public class SettingListRowToShowVolumeDialog extends SettingListRow {
    Activity activity;
    /**
     * Committed volume; each dialog that buildDialog creates starts its seek bar at this value.
     */
    int selectedVolume;
    /**
     * Pending volume, overwritten on every seek bar move and committed only by getSetVolume.
     */
    int tmpVolume;

    public SettingListRowToShowVolumeDialog(Context context, String name, int volume, int iconResourceId, Activity activity) {
        super(context, name, String.valueOf(volume), iconResourceId);
        this.tmpVolume = volume;
        this.selectedVolume = volume;
        this.activity = activity;
    }

    public AlertDialog.Builder buildDialog() {
        View dialogView = LayoutInflater.from(this.mContext).inflate(R.layout.sound_dialog, (ViewGroup) this.activity.findViewById(R.id.layout_root));
        SeekBar volumeSeekbar = (SeekBar) dialogView.findViewById(R.id.seekbar_id);
        volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekbar) {
                tmpVolume = seekbar.getProgress();
            }

            public void onStartTrackingTouch(SeekBar seekbar) {
            }

            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser) {
                tmpVolume = seekbar.getProgress();
            }
        });
        // This runs after the listener is attached, so a change of position here also passes
        // through onProgressChanged into tmpVolume.
        volumeSeekbar.setProgress(this.selectedVolume);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext, R.style.AppTheme_AlertDialog);
        builder.setView(dialogView);
        builder.setTitle(R.string.setting_volume_title);
        builder.setPositiveButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder;
    }

    public int getSetVolume() {
        int volume = this.tmpVolume;
        this.selectedVolume = volume;
        // The committed volume is copied, as text, into the inherited name field; for example, 7
        // becomes "7".
        this.name = String.valueOf(volume);
        return this.selectedVolume;
    }
}
