/*
 * Static helpers for an Android app. Three of them look up localized epicenter names or a Japanese
 * and English municipality address in a SQLite database opened through DatabaseHelper, and close
 * their own cursor and database in finally, so calls share no state. Others map intensity codes to
 * string resources, join string lists with a delimiter, test a launch Intent's URI, and query
 * PackageManager. Date parsing runs toCalendar, then format to normalize the text, then the
 * five-argument fillString to check each token's width, then the four-argument fillString to pad
 * it.
 */
package jp.co.telvonia.yurekuru.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.model.SettingItem;

/**
 * ユーティリティクラス.
 *
 */
public final class Utility {
    /**
     * The private constructor keeps the class from being instantiated, since it holds only static
     * methods.
     */
    private Utility() {
        // Do nothing.
    }

    /**
     * 震源地情報を処理して結果を戻す。震源地の言語を判定してからDB検索を実施する.
     *
     * @param epicenter
     *            震源地
     * @param context
     *            コンテキスト.
     * @return epicenter 震源地
     */
    public static String changeEpicenter(String epicenter, Context context) {
        // The trimmed copy is the fallback for a successful scan with no match; the exception path
        // instead returns the untrimmed argument.
        String retStr = epicenter.trim();

        // 言語を判定(該当しない言語は英語)
        Locale locale = Locale.getDefault();
        // Languages without a branch, including Japanese, fall back to "_en", so this method never
        // selects the base EpiCenterName column as its result column.
        String langStr = "_en";
        if (locale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            // 英語を選択していた場合
            langStr = "_en";

        } else if (locale.getLanguage().equals(Locale.KOREAN.getLanguage())) {
            // 韓国語を選択していた場合
            langStr = "_ko";

        } else if (locale.getLanguage().equals(Locale.CHINESE.getLanguage())) {
            // 中国語を選択していた場合
            langStr = "_zh";
        } else if (locale.getLanguage().equals(new Locale("es", "ES").getLanguage())) {
            // スペイン語を選択していた場合
            langStr = "_es";
        } else if (locale.getLanguage().equals(new Locale("pt", "PT").getLanguage())) {
            // ポルトガル語を選択していた場合
            langStr = "_pt";
        }

        // The suffix picks the localized column, e.g. a Korean locale reads EpiCenterName_ko
        // beside the base EpiCenterName used for matching.
        String sql = "select EpiCenterID, EpiCenterName, EpiCenterName" + langStr
                + " from epicenter order by EpiCenterID";

        // The database is opened outside the try, so a failure while opening propagates to the
        // caller instead of returning the argument.
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        Cursor csr = null;

        try {
            csr = db.rawQuery(sql, null);

            // Rows are scanned in EpiCenterID order, and the first whose base name ends with the
            // untrimmed argument wins, e.g. a name "ABC" matches the argument "BC".
            if (csr.moveToFirst()) {
                do {
                    String name = csr.getString(csr.getColumnIndex("EpiCenterName"));
                    String nameLang = csr.getString(csr.getColumnIndex("EpiCenterName" + langStr));

                    // 文字列の末尾が一致した場合
                    if (name.endsWith(epicenter)) {
                        // Returning inside the try still runs the finally block, which closes the
                        // cursor and the database.
                        return nameLang;
                    }
                } while (csr.moveToNext());
            }
        } catch (Exception e) {
            Log.e("yurekuru", "error at Utility.changeEpicenter():" + e);
            // 例外発生時は引数をそのまま返す
            return epicenter;

        } finally {
            if (csr != null) {
                csr.close();
            }

            if (db != null) {
                db.close();
            }
        }

        // 一致しない場合
        return retStr;
    }

    /**
     * 震源地コードから言語に応じた震源地名を取得する。震源地の言語を判定してからDB検索を実施する.
     *
     * @param epiCenterCode
     *            震源地
     * @param context
     *            コンテキスト.
     * @return epicenter 震源地
     */
    public static String getEpicenter(String epiCenterCode, Context context) {
        // An empty retStr marks "nothing found yet" and is what is returned when no row matches or
        // the query fails.
        Locale locale = Locale.getDefault();
        String langStr = "_en";
        String retStr = "";

        // Unlike changeEpicenter, Japanese gets an empty suffix, so the plain EpiCenterName column
        // is read.
        if (locale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            // 英語を選択していた場合
            langStr = "_en";

        } else if (locale.getLanguage().equals(Locale.KOREAN.getLanguage())) {
            // 韓国語を選択していた場合
            langStr = "_ko";

        } else if (locale.getLanguage().equals(Locale.CHINESE.getLanguage())) {
            // 中国語を選択していた場合
            langStr = "_zh";
        } else if (locale.getLanguage().equals(new Locale("es", "ES").getLanguage())) {
            // スペイン語を選択していた場合
            langStr = "_es";
        } else if (locale.getLanguage().equals(new Locale("pt", "PT").getLanguage())) {
            // ポルトガル語を選択していた場合
            langStr = "_pt";
        } else if (locale.getLanguage().equals(Locale.JAPANESE.getLanguage())) {
            // 日本語を選択していた場合
            langStr = "";
        }

        String sql = "select EpiCenterName" + langStr
                + " from epicenter where EpiCenterCode = ?"
                + " order by EpiCenterID";

        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        Cursor csr = null;

        try {
            // The code is bound as a query parameter rather than concatenated into the SQL.
            csr = db.rawQuery(sql, new String[] { String.valueOf(epiCenterCode) });

            // Among all rows sharing the code, the shortest name is kept, and a tie keeps the
            // earlier EpiCenterID because only a strictly longer previous value is replaced, e.g.
            // "AB", "A", "ABC" gives "A".
            while (csr.moveToNext()) {
                // 要素がない場合
                if (retStr.equals("")) {
                    retStr = csr.getString(csr.getColumnIndex("EpiCenterName" + langStr));
                } else {
                    // 前回値がより長い場合
                    if (retStr.length() > csr.getString(csr
                            .getColumnIndex("EpiCenterName" + langStr)).length()) {
                        retStr = csr.getString(csr.getColumnIndex("EpiCenterName" + langStr));
                    }
                }
            }
        } catch (Exception e) {
            Log.e("yurekuru", "error at Utility.getEpicenter():" + e);

        } finally {
            if (csr != null) {
                csr.close();
            }

            if (db != null) {
                db.close();
            }
        }

        return retStr;
    }

    /**
     * 最大震度コードを表示用文字列に変換する.
     *
     * @param maxScale
     *            最大震度コード.
     * @param context
     *            コンテキスト.
     * @return 最大震度表示用文字列
     */
    public static String getMaxScale(String maxScale, Context context) {
        String retStr;
        // A switch on a String calls hashCode, so a null code throws NullPointerException here.
        switch (maxScale) {
        case "5-":
            // 震度5弱
            retStr = context.getString(R.string.five_lower);
            break;

        case "5+":
            // 震度5強
            retStr = context.getString(R.string.five_upper);
            break;

        case "6-":
            // 震度6弱
            retStr = context.getString(R.string.six_lower);
            break;

        case "6+":
            // 震度6強
            retStr = context.getString(R.string.six_upper);
            break;

        case "unknown":
            // 震度不明
            retStr = context.getString(R.string.unknown);
            break;

        default:
            // Codes without a resource pass through unchanged, e.g. "4" stays "4".
            retStr = maxScale;
            break;
        }
        return retStr;
    }

    /**
     * ArrayListから文字列化する.
     *
     * @param strArray
     *            ArrayList<String>
     * @param delimiter
     *            区切り文字
     * @return 文字列
     */
    public static String catArrayString(ArrayList<String> strArray, String delimiter) {
        String retStr = "";
        if (strArray != null && !strArray.isEmpty()) {
            for (String str : strArray) {
                // A delimiter is appended after every element and the trailing one is cut off
                // below, e.g. ["a","b"] with "," becomes "a,b," then "a,b".
                retStr += str + delimiter;
            }
            return retStr.substring(0, retStr.length() - delimiter.length());
        }
        // A null or empty list yields the empty string.
        return retStr;
    }

    /**
     * 起動時のIntentのuriを判定する.
     * atpからの画面遷移を表すuriならtrueを返す
     *
     * @param intent
     *            Intent
     * @return boolean
     */
    public static boolean isMatchATPSettingUrl(Intent intent) {
        Uri intentData = intent.getData();
        if (intentData != null) {
            // The comparison is exact and case-sensitive, so only a URI with host "atp" and path
            // "/setting" returns true, whatever its scheme.
            if (intentData.getHost().equals("atp")
                    && intentData.getPath().equals("/setting")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 住所が市区町村内に含まれる確認処理を行う.
     * 住所に一致するデータをDBから引き当て、比較することで含むかが分かる.
     *
     * @param indicateAddress
     *            引数の指定地住所
     * @param context
     *            コンテキスト.
     * @return String[] 日本語住所と英語住所を0と1にもつ配列
     */
    public static String[] checkAddress(String indicateAddress, Context context) {
        // db stays null when the address is empty, so the finally block skips closing it.
        SQLiteDatabase db = null;
        Cursor csr = null;

        // An ID of 0 means "no match at this level", which assumes real municipality IDs are
        // nonzero.
        int id0 = 0;
        int id1 = 0;
        int id2 = 0;
        int id3 = 0;

        String address1 = "";
        String address2 = "";
        String address3 = "";

        String addressLang1 = "";
        String addressLang2 = "";
        String addressLang3 = "";

        String addressLang = "";
        String addressJp = "";

        // 一致しなかった場合の判定
        boolean addrMatchFlg = true;

        String[] retStr = { "", "" };

        try {
            // 引数の住所が空で無ければDB検索する
            if (!indicateAddress.equals("")) {
                db = new DatabaseHelper(context).getWritableDatabase();
                // The whole level-1 table is scanned in ID order, and the first name that prefixes
                // the address wins.
                csr = db.rawQuery("select MunicipalityID_0, MunicipalityID_1, "
                        + "MunicipalityName, MunicipalityName_en "
                        + "from Municipality_1 order by MunicipalityID_1", null);

                // 第1階層
                if (csr.moveToFirst()) {
                    do {
                        id0 = csr.getInt(csr.getColumnIndex("MunicipalityID_0"));
                        id1 = csr.getInt(csr.getColumnIndex("MunicipalityID_1"));
                        address1 = csr.getString(csr.getColumnIndex("MunicipalityName"));
                        addressLang1 = csr.getString(csr.getColumnIndex("MunicipalityName_en"));

                        if (indicateAddress.startsWith(address1)) {
                            // 一致した場合
                            break;
                        }

                        // Clearing the values after a miss makes id1 still 0 when the loop runs
                        // out without a match.
                        id0 = 0;
                        id1 = 0;
                        address1 = "";
                        addressLang1 = "";
                    } while (csr.moveToNext());
                }

                if (id1 != 0) {
                    // 第1階層のマッチデータがあるので第2階層を検索
                    csr.close();
                    // Level-2 candidates are restricted to children of the matched level-1 entry
                    // through both parent IDs.
                    csr = db.rawQuery("select MunicipalityID_2, "
                            + "MunicipalityName, MunicipalityName_en "
                            + "from Municipality_2 where "
                            + "MunicipalityID_0 = ? and MunicipalityID_1 = ? "
                            + "order by MunicipalityID_2",
                            new String[] { String.valueOf(id0), String.valueOf(id1) });

                    if (csr.moveToFirst()) {
                        do {
                            id2 = csr.getInt(csr.getColumnIndex("MunicipalityID_2"));
                            address2 = csr.getString(csr.getColumnIndex("MunicipalityName"));
                            addressLang2 = csr.getString(csr.getColumnIndex("MunicipalityName_en"));

                            // Matching uses the concatenated prefix, e.g. level-1 "P" and level-2
                            // "C" match an address starting "PC".
                            if (indicateAddress.startsWith(address1 + address2)) {
                                break;
                            }

                            id2 = 0;
                            address2 = "";
                            addressLang2 = "";
                        } while (csr.moveToNext());
                    }

                    if (id2 != 0) {
                        // 第2階層のマッチデータがあるので第3階層を検索
                        csr.close();
                        csr = db.rawQuery("select MunicipalityID_3, "
                                + "MunicipalityName, MunicipalityName_en "
                                + "from Municipality_3 where MunicipalityID_0 = ? "
                                + "and MunicipalityID_1 = ? and MunicipalityID_2 = ? "
                                + "order by MunicipalityID_3",
                                new String[] { String.valueOf(id0), String.valueOf(id1),
                                        String.valueOf(id2) });

                        // If level 3 has rows but none prefix the address, id3 stays 0 and the
                        // result is empty even though levels 1 and 2 matched; only an empty
                        // level-3 result falls through to the level-2 answer below.
                        if (csr.moveToFirst()) {
                            do {
                                id3 = csr.getInt(csr.getColumnIndex("MunicipalityID_3"));
                                address3 = csr.getString(csr.getColumnIndex("MunicipalityName"));
                                addressLang3 = csr.getString(csr.getColumnIndex("MunicipalityName_en"));

                                if (indicateAddress.startsWith(address1 + address2 + address3)) {
                                    break;
                                }

                                id3 = 0;
                                address3 = "";
                                addressLang3 = "";
                            } while (csr.moveToNext());

                            if (id3 != 0) {
                                // 第3階層も一致するデータがあるので3階層分取り込み一致している判定
                                addrMatchFlg = false;
                                // 住所の取り込み
                                addressJp = address1 + address2 + address3;
                                // The English form lists the smallest unit first, joined by the
                                // address_delimiter resource, which is the reverse of the Japanese
                                // order.
                                addressLang = addressLang3 + context.getString(R.string.address_delimiter)
                                        + addressLang2 + context.getString(R.string.address_delimiter)
                                        + addressLang1;
                            }
                        } else {
                            // 第3階層のデータが無い場合は第2階層までで一致している判定
                            addrMatchFlg = false;
                            // Without level-3 data, the address counts as matched at level 2, and
                            // the same reversed English order is used.
                            addressJp = address1 + address2;
                            addressLang = addressLang2 + context.getString(R.string.address_delimiter)
                                    + addressLang1;
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Errors are logged rather than rethrown, and unless the flag was already cleared, the
            // caller receives the empty pair.
            Log.e("yurekuru", "error at Utility.checkAddress():" + e);

        } finally {
            if (csr != null) {
                csr.close();
            }

            if (db != null) {
                db.close();
            }
        }

        // 一致した場合
        if (!addrMatchFlg) {
            retStr[0] = addressJp;
            retStr[1] = addressLang;
        }

        return retStr;
    }

    /**
     * 指定されたパッケージ名のアプリがインストールされているかどうかを返す.
     *
     * @param context
     *            コンテキスト.
     * @param packageName
     *            パッケージ名.
     * @return インストールの有無
     */
    static boolean isAppInstalled(Context context, String packageName) {
        // Only the outcome of getPackageInfo matters; the returned info is discarded, and
        // NameNotFoundException alone signals absence.
        PackageManager pm = context.getPackageManager();
        try {
            // 引数で受け取ったPackage名のアプリがインストール済みかどうかチェックする.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * 文字列をカレンダーに変換.
     *
     *
     * @param date
     *            日時文字列
     * @return カレンダ情報
     */
    public static Calendar toCalendar(String date) {
        // format yields "yyyy/MM/dd" optionally followed by " HH:mm", ":ss" and ".SSS", whose
        // lengths 10, 16, 19 and 23 drive the switch below.
        String tmpStr = format(date);
        Calendar calendar = Calendar.getInstance();
        // With leniency off, an impossible date such as February 30 is not rolled over; the
        // returned calendar throws IllegalArgumentException once a field is computed.
        calendar.setLenient(false);
        int year = Integer.parseInt(tmpStr.substring(0, 4));
        int month = Integer.parseInt(tmpStr.substring(5, 7));
        int day = Integer.parseInt(tmpStr.substring(8, 10));
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int milli = calendar.get(Calendar.MILLISECOND);
        // clear() zeroes every field, so time parts absent from the string stay zero, e.g.
        // "2007/01/01" gives midnight.
        calendar.clear();
        // Calendar months are zero-based, so "01" is stored as 0.
        calendar.set(year, month - 1, day);

        // For example, "2007-1-5 9:3" normalizes to "2007/01/05 09:03" (length 16), which sets the
        // hour and minute only.
        switch (tmpStr.length()) {
        case 10:
            break;
        case 16:
            hour = Integer.parseInt(tmpStr.substring(11, 13));
            minute = Integer.parseInt(tmpStr.substring(14, 16));
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            break;
        case 19:
            hour = Integer.parseInt(tmpStr.substring(11, 13));
            minute = Integer.parseInt(tmpStr.substring(14, 16));
            second = Integer.parseInt(tmpStr.substring(17, 19));
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);
            break;
        case 23:
            hour = Integer.parseInt(tmpStr.substring(11, 13));
            minute = Integer.parseInt(tmpStr.substring(14, 16));
            second = Integer.parseInt(tmpStr.substring(17, 19));
            milli = Integer.parseInt(tmpStr.substring(20, 23));
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);
            calendar.set(Calendar.MILLISECOND, milli);
            break;
        default:
            // Any other length is rejected, e.g. an hour without minutes gives "2007/01/01 09"
            // (length 13).
            throw new IllegalArgumentException("引数の文字列[" + tmpStr + "]は日付文字列に変換できません");
        }

        return calendar;
    }

    /**
     * フォーマットする。
     *
     * @param date
     *            日時
     * @return フォーマットした文字列
     */
    private static String format(final String date) {

        // Null input or input shorter than 8 characters after trimming is rejected before any
        // substring is taken.
        if ((date == null) || (date.trim().length() < 8)) {
            throw new IllegalArgumentException("引数の文字列[" + date + "]は日付文字列に変換できません");
        }

        String tmpStr = date.trim();
        String checkStr = "";
        // Any '/' or '-' sends the text to the tokenizing path, whose output always uses '/' as
        // the date separator.
        if ((tmpStr.indexOf("/") != -1) || (tmpStr.indexOf("-") != -1)) {
            // 日付の区切り文字を/で統一
            checkStr = "/";
        } else if ((tmpStr.indexOf("/") == -1) && (tmpStr.indexOf("-") == -1) && (tmpStr.length() == 8)) {
            // 20070101 yyyyMMddベースで変換
            tmpStr = tmpStr.substring(0, 4) + "/" + tmpStr.substring(4, 6) + "/" + tmpStr.substring(6, 8);
            // For example, eight bare digits "20070101" become "2007/01/01".
            return tmpStr;
        } else {
            // 区切り文字が無く8桁でない場合
            return tmpStr.substring(0, 4) + "/" + tmpStr.substring(4, 6) + "/" + tmpStr.substring(6, 8) + " "
                    + tmpStr.substring(9, 11) + ":" + tmpStr.substring(12, 14) + ":" + tmpStr.substring(15, 17);
        }

        // StringTokenizer skips empty tokens, so runs of separators collapse, e.g. "2007-1-5
        // 9:3:7.5" yields 2007, 1, 5, 9, 3, 7, 5.
        StringTokenizer st = new StringTokenizer(tmpStr, "_/-:. ");
        StringBuffer buff = new StringBuffer();
        int i = 0;
        while (st.hasMoreTokens()) {
            String token = st.nextToken();

            switch (i) {
            case 0:
                // The year is left-padded with "20" to four digits, e.g. "07" becomes "2007"; a
                // token longer than 4 characters throws.
                buff.append(fillString(tmpStr, token, "L", "20", 4));
                break;
            case 1:
                buff.append(checkStr + fillString(tmpStr, token, "L", "0", 2));
                break;
            case 2:
                buff.append(checkStr + fillString(tmpStr, token, "L", "0", 2));
                break;
            case 3:
                buff.append(" " + fillString(tmpStr, token, "L", "0", 2));
                break;
            case 4:
                buff.append(":" + fillString(tmpStr, token, "L", "0", 2));
                break;
            case 5:
                buff.append(":" + fillString(tmpStr, token, "L", "0", 2));
                break;
            case 6:
                // Milliseconds are right-padded, so ".5" becomes "500" and the example above ends
                // as "2007/01/05 09:03:07.500", length 23.
                buff.append("." + fillString(tmpStr, token, "R", "0", 3));
                break;
            // Tokens after the seventh are ignored.
            default:
                break;
            }

            i++;
        }

        return buff.toString();

    }

    /**
     * 文字列を補填します。
     *
     * @param inString
     *            変換元の日付文字列
     * @param token
     *            トークン。
     * @param alignment
     *            整列左右判定文字
     * @param addStr
     *            挿入文字(補填文字)
     * @param len
     *            長さ
     * @return フォーマット後の文字列
     */
    private static String fillString(final String inString, final String token, final String alignment, final String addStr,
            final int len) {
        // A token wider than its field is rejected with the whole input in the message, e.g. a
        // month token "123".
        if (token.length() > len) {
            throw new IllegalArgumentException("引数の文字列[" + inString + "]は日付文字列に変換できません");
        }

        return fillString(token, alignment, len, addStr);
    }

    /**
     * 文字列を補填します。
     *
     * @param src
     *            変換元文字列
     * @param alignment
     *            整列左右判定文字
     * @param len
     *            変換後長さ
     * @param addStr
     *            挿入文字(補填文字)
     *
     * @return 変換後文字
     */
    private static String fillString(final String src, final String alignment, final int len, final String addStr) {

        // An empty fill string would never lengthen the buffer, so the loop below would not end.
        if (addStr == null || addStr.length() == 0) {
            throw new IllegalArgumentException("挿入する文字列の値が不正です。addStr=" + addStr);
        }

        String srcT = src;
        // A null source is padded from nothing, producing a string made only of fill characters.
        if (srcT == null) {
            srcT = "";
        }

        StringBuffer strBuff = new StringBuffer(srcT);

        while (len > strBuff.length()) {
            // Only "l" or "L" pads on the left; any other alignment value appends on the right.
            if (alignment.equalsIgnoreCase("l")) {
                // 左詰
                if ((strBuff.length() + addStr.length()) > len) {
                    // 挿入後に最大長を超える場合、超えない長さまで切り取り
                    String tmpStr = addStr.substring(0, addStr.length() - ((strBuff.length() + addStr.length()) - len));
                    // The last left insert is shortened to land exactly on len, e.g. "7" with fill
                    // "20" to width 4 goes "207", then inserts "2" to give "2207".
                    strBuff.insert(0, tmpStr);
                } else {
                    strBuff.insert(0, addStr);
                }
            } else {
                // 右詰
                strBuff.append(addStr);
            }
        }

        if (strBuff.length() == len) {
            // 指定文字列と同じ長さ
            return strBuff.toString();
        }

        // This trims right-side padding that overshot len, and also truncates a source already
        // longer than len.
        return strBuff.toString().substring(0, len);
    }

    /**
     * Settingの種別を取得.
     *
     * @param enumType
     *            Settingの種別
     * @return Settingの種別一覧
     */
    public static <E extends SettingItem> List<E> getListForEnum(Class<E> enumType) {
        List<E> list = new ArrayList<E>();
        // The constants come back in declaration order; getEnumConstants returns null for a
        // non-enum class, which makes this loop throw NullPointerException.
        for (E item : enumType.getEnumConstants()) {
            list.add(item);
        }
        return list;
    }

    /**
     * バージョンコードを取得する.
     *
     * @param context Context
     * @return バージョンコード
     */
    public static int getVersionCode(Context context) {

        // -1 is returned if the app's own package cannot be found.
        int code = -1;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    0
                    );
            code = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 通常は発生しない
            e.printStackTrace();
        }
        return code;
    }
}
