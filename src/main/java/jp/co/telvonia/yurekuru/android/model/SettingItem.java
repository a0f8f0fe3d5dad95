/*
 * Requires implementers to supply a name string built with an Android Context.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.content.Context;

public interface SettingItem {
    String getName(Context context);
}
