package jp.co.telvonia.yurekuru.android.model;

import jp.co.telvonia.yurekuru.android.R;

/**
 * 体感震度Enum
 */
public enum FeelingIntensity {

    /**
     * NaN is the fallback for every id other than 1 to 5. Its icons are 0, meaning no marker.
     */
    NaN                     (0),
    INTENSITY1              (1),
    INTENSITY2              (2),
    INTENSITY3              (3),
    INTENSITY4              (4),
    INTENSITY5              (5);

    /**
     * Ids match the integer the server sends as "sense", the number this app posts, and the
     * order of the legend and posting icons (01 to 05).
     */
    private final int id;
    private FeelingIntensity(int id) {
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
     * 地図表示用のアイコンを取得する(通常色)
     * The map markers use the same pictograms as the legend.
     * @return
     */
    public int mapIcon() {
        return onIcon();
    }

    /**
     * 地図表示用のアイコンを取得する(ユニバーサルカラー)
     * @return
     */
    public int mapIconJMA() {
        return onIconJMA();
    }

    /**
     * ボタン用のON時のアイコンを取得する(通常色)
     */
    private int onIcon() {
        switch (getId()) {
            case 1:
                return R.drawable.taikan_sample01;
            case 2:
                return R.drawable.taikan_sample02;
            case 3:
                return R.drawable.taikan_sample03;
            case 4:
                return R.drawable.taikan_sample04;
            case 5:
                return R.drawable.taikan_sample05;
            default:
                return 0;
        }
    }

    /**
     * ボタン用のOFF時のアイコンを取得する(通常色)
     */
    private int offIcon() {
        switch (getId()) {
            case 1:
                return R.drawable.taikan_off01;
            case 2:
                return R.drawable.taikan_off02;
            case 3:
                return R.drawable.taikan_off03;
            case 4:
                return R.drawable.taikan_off04;
            case 5:
                return R.drawable.taikan_off05;
            default:
                return 0;
        }
    }

    /**
     * ボタン用のON時のアイコンを取得する(ユニバーサルカラー)
     */
    private int onIconJMA() {
        switch (getId()) {
            case 1:
                return R.drawable.taikan_sample01_jma;
            case 2:
                return R.drawable.taikan_sample02_jma;
            case 3:
                return R.drawable.taikan_sample03_jma;
            case 4:
                return R.drawable.taikan_sample04_jma;
            case 5:
                return R.drawable.taikan_sample05_jma;
            default:
                return 0;
        }
    }

    /**
     * ボタン用のOFF時のアイコンを取得する(ユニバーサルカラー)
     */
    private int offIconJMA() {
        switch (getId()) {
            case 1:
                return R.drawable.taikan_off01_jma;
            case 2:
                return R.drawable.taikan_off02_jma;
            case 3:
                return R.drawable.taikan_off03_jma;
            case 4:
                return R.drawable.taikan_off04_jma;
            case 5:
                return R.drawable.taikan_off05_jma;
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
                return R.string.feeling_intensity_tweet_1;
            case 2:
                return R.string.feeling_intensity_tweet_2;
            case 3:
                return R.string.feeling_intensity_tweet_3;
            case 4:
                return R.string.feeling_intensity_tweet_4;
            case 5:
                return R.string.feeling_intensity_tweet_5;
            default:
                return 0;
        }
    }

    /**
     * indexからアイコンIDを取得する(通常色)
     * @param index
     * @param flag 選択されているか
     * @return
     */
    public static int getOnOrOffIcon(int index, boolean flag) {
        if (flag) {
            return getEnumFromId(index).onIcon();
        } else {
            return getEnumFromId(index).offIcon();
        }
    }

    /**
     * indexからアイコンIDを取得する(ユニバーサルカラー)
     * @param index
     * @param flag 選択されているか
     * @return
     */
    public static int getOnOrOffIconJMA(int index, boolean flag) {
        if (flag) {
            return getEnumFromId(index).onIconJMA();
        } else {
            return getEnumFromId(index).offIconJMA();
        }
    }

    /**
     * indexから体感震度を取得する
     * @param index
     * @return
     */
    public static FeelingIntensity getEnumFromId(int index) {
        // Any unknown index, including 0 and negatives, maps to NaN instead of throwing.
        switch (index) {
            case 1:
                return INTENSITY1;
            case 2:
                return INTENSITY2;
            case 3:
                return INTENSITY3;
            case 4:
                return INTENSITY4;
            case 5:
                return INTENSITY5;
            default:
                return NaN;
        }
    }

}
