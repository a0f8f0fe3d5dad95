/*
 * Fixed latitude and longitude pairs in decimal degrees: an initial position and a position in
 * central Japan.
 */
package jp.co.telvonia.yurekuru.android.util;

/**
 * 定数
 */
public class Constants {

    public static final double INITIAL_LAT = 35.689;          // 東京都庁
    public static final double INITIAL_LON = 139.692;         // 東京都庁
    public static final double CENTER_OF_JAPAN_LAT = 37.514;  // 日本中部
    public static final double CENTER_OF_JAPAN_LON = 137.712; // 日本中部

}
