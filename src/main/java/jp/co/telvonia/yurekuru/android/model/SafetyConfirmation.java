/*
 * Enumerates the safety-report kinds and their numeric codes: SAFETY is 1, DAMAGED is 2, and NaN
 * is 0 or any unknown code. Each kind maps to drawable and string resource IDs. Every lookup
 * switches on the numeric id, so NaN resolves to 0 in each one. getEnumFromId turns codes from the
 * server back into constants, and getOnOrOffIcon chains it with the icon lookups.
 */
package jp.co.telvonia.yurekuru.android.model;

import jp.co.telvonia.yurekuru.android.R;

/**
 * 安否メッセージ種別Enum
 */
public enum SafetyConfirmation {

    NaN                     (0),
    SAFETY                  (1),
    DAMAGED                 (2);

    /**
     * The code exchanged with the server, so getEnumFromId must keep the same numbers as the
     * constants.
     */
    private final int id;
    private SafetyConfirmation(int id) {
        this.id = id;
    }

    /**
     * 値取得
     * @return
     */
    public int getId() {
        return this.id;
    }

    /**
     * 地図表示用のアイコンを取得する
     * @return
     */
    public int mapIcon() {
        switch (getId()) {
            case 1:
                return R.drawable.safety_map;
            case 2:
                return R.drawable.damaged_map;
            default:
                // 0 is returned for NaN and is not a real resource ID, so callers must not pass it
                // on unchecked.
                return 0;
        }
    }

    /**
     * ボタン用のON時のアイコンを取得する
     * @return
     */
    public int onIcon() {
        switch (getId()) {
            case 1:
                return R.drawable.safety_sample;
            case 2:
                return R.drawable.damaged_sample;
            default:
                return 0;
        }
    }

    /**
     * ボタン用のOFF時のアイコンを取得する
     * @return
     */
    public int offIcon() {
        switch (getId()) {
            case 1:
                // Returns the same drawables as onIcon for each kind.
                return R.drawable.safety_sample;
            case 2:
                return R.drawable.damaged_sample;
            default:
                return 0;
        }
    }

    /**
     * 送信時のつぶやき内容のString Res
     * @return
     */
    public int toStringId() {
        switch (getId()) {
            case 1:
                return R.string.safety_confirmation_tweet_safety;
            case 2:
                return R.string.safety_confirmation_tweet_damaged;
            default:
                return 0;
        }
    }

    /**
     * indexからアイコンIDを取得する
     * @param index
     * @param flag
     * @return
     */
    public static int getOnOrOffIcon(int index, Boolean flag) {
        // flag is a Boolean unboxed here, so it must not be null.
        if (flag) {
            return getEnumFromId(index).onIcon();
        } else {
            return getEnumFromId(index).offIcon();
        }
    }

    /**
     * indexから安否種別を取得する
     * @param index
     * @return
     */
    public static SafetyConfirmation getEnumFromId(int index) {
        // Any code other than 1 or 2 falls back to NaN instead of throwing; for example 2 gives
        // DAMAGED and 7 gives NaN.
        switch (index) {
            case 1:
                return SAFETY;
            case 2:
                return DAMAGED;
            default:
                return NaN;
        }
    }

}
