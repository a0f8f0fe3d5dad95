package jp.co.telvonia.yurekuru.android.model;

import jp.co.telvonia.yurekuru.android.R;

/**
 * 体感震度Enum
 */
public enum FeelingIntensity {

    /**
     * NaN is the fallback for every id other than 1 to 5. Its icons are 0, meaning no marker.
     */
    NaN        (0, 0, 0, 0, 0, 0),
    INTENSITY1 (1, R.drawable.taikan_sample01, R.drawable.taikan_off01, R.drawable.taikan_sample01_jma, R.drawable.taikan_off01_jma, R.string.feeling_intensity_tweet_1),
    INTENSITY2 (2, R.drawable.taikan_sample02, R.drawable.taikan_off02, R.drawable.taikan_sample02_jma, R.drawable.taikan_off02_jma, R.string.feeling_intensity_tweet_2),
    INTENSITY3 (3, R.drawable.taikan_sample03, R.drawable.taikan_off03, R.drawable.taikan_sample03_jma, R.drawable.taikan_off03_jma, R.string.feeling_intensity_tweet_3),
    INTENSITY4 (4, R.drawable.taikan_sample04, R.drawable.taikan_off04, R.drawable.taikan_sample04_jma, R.drawable.taikan_off04_jma, R.string.feeling_intensity_tweet_4),
    INTENSITY5 (5, R.drawable.taikan_sample05, R.drawable.taikan_off05, R.drawable.taikan_sample05_jma, R.drawable.taikan_off05_jma, R.string.feeling_intensity_tweet_5);

    /**
     * Ids match the integer the server sends as "sense", the number this app posts, and the
     * order of the legend and posting icons (01 to 05).
     */
    private final int id;
    /** ON/OFF icons in normal and universal (JMA) colours; the map markers use the ON icons. */
    private final int onIcon, offIcon, onIconJMA, offIconJMA;
    /** 送信時のつぶやき内容のString Res */
    private final int stringId;

    private FeelingIntensity(int id, int onIcon, int offIcon, int onIconJMA, int offIconJMA, int stringId) {
        this.id = id;
        this.onIcon = onIcon;
        this.offIcon = offIcon;
        this.onIconJMA = onIconJMA;
        this.offIconJMA = offIconJMA;
        this.stringId = stringId;
    }

    /** 地図表示用のアイコンを取得する(通常色) */
    public int mapIcon() {
        return onIcon;
    }

    /** 地図表示用のアイコンを取得する(ユニバーサルカラー) */
    public int mapIconJMA() {
        return onIconJMA;
    }

    /** 送信時のつぶやき内容のString Res */
    public int toStringId() {
        return stringId;
    }

    /** indexからアイコンIDを取得する(通常色); flag: 選択されているか */
    public static int getOnOrOffIcon(int index, boolean flag) {
        return flag ? getEnumFromId(index).onIcon : getEnumFromId(index).offIcon;
    }

    /** indexからアイコンIDを取得する(ユニバーサルカラー); flag: 選択されているか */
    public static int getOnOrOffIconJMA(int index, boolean flag) {
        return flag ? getEnumFromId(index).onIconJMA : getEnumFromId(index).offIconJMA;
    }

    /** indexから体感震度を取得する. Any unknown index, including 0 and negatives, maps to NaN. */
    public static FeelingIntensity getEnumFromId(int index) {
        for (FeelingIntensity intensity : values()) {
            if (intensity.id == index) {
                return intensity;
            }
        }
        return NaN;
    }
}
