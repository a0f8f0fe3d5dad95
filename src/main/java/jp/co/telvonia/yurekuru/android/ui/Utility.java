/*
 * Static helpers for the UI. Two of them read the app's SQLite tables through DatabaseHelper: one
 * localizes an epicenter name and one resolves an address into municipality names. The others join
 * strings, recognize an atp/setting deep link, check whether a package is installed, and parse
 * loosely formatted date strings into a Calendar. Each database helper opens its own database from
 * the given Context and closes the cursor and database in finally, so callers keep no connection.
 * Date parsing runs sCalendar → sFormat → fillString: sFormat normalizes input to yyyy/MM/dd[
 * HH:mm[:ss[.SSS]]], and sCalendar picks the fields to set by the normalized length.
 */
package jp.co.telvonia.yurekuru.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.util.DatabaseHelper;

/**
 * 汎用的な Utility メソッド群
 *
 */
public final class Utility {

	/** 
	 * インスタンス化を禁止
	 */
	private Utility() {
		
	}

	/**
	 * 震央地名を端末の言語設定に合わせた表記に変換します。
	 * 
	 * epicenter テーブルの震央地名が引数で終わる行を探し、
	 * 言語ごとの列の値を返します。
	 * 
	 * @param pEpicenter 震央地名
	 * @return 変換後の震央地名（該当なしの場合は前後の空白を除いた引数、エラー時は引数そのもの）
	 */
	public static String sChangeEpicenter(String pEpicenter, Context context) {

		// 該当なし時用
		String result = pEpicenter.trim();
		
		// language 設定を見て、震源地の表記言語を変える
		
		// 震央地名
		String epicenterName = new String();
	
		// 言語判定
		Locale loc = Locale.getDefault();

		// 震央地名言語切り替え
		String ext = "_en";

		// Only the language part of the locale is compared, so every region of a listed language
		// matches. Any other language keeps the _en column.
		if (loc.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
			ext = "_en";
		} else if (loc.getLanguage().equals(Locale.KOREAN.getLanguage())) {
			ext = "_ko";
		} else if (loc.getLanguage().equals(Locale.CHINESE.getLanguage())) {
			ext = "_zh";
		} else if (loc.getLanguage().equals(new Locale("es", "ES").getLanguage())) {
			ext = "_es";
		} else if (loc.getLanguage().equals(new Locale("pt", "PT").getLanguage())) {
			ext = "_pt";
		}

		// The column name is built only from the fixed suffixes above; for example, a Korean
		// device queries EpiCenterName_ko.
		String lang = "EpiCenterName" + ext;

		String sql = "select EpiCenterID, EpiCenterName, " + lang + " from epicenter order by EpiCenterID";
		
		DatabaseHelper helper = new DatabaseHelper(context);
		Cursor c = null; 
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			c = db.rawQuery(sql, null);
			// Rows are scanned in EpiCenterID order, and the first whose EpiCenterName ends with
			// the argument wins. Matching uses the argument as given, not the trimmed copy held in
			// result.
			if(c.moveToFirst()) {
				do {
					String epiCenterName = c.getString(c.getColumnIndex("EpiCenterName"));
					epicenterName = c.getString(c.getColumnIndex(lang));
					if (epiCenterName.endsWith(pEpicenter)) {
						result = epicenterName;
						break;
					}
				} while(c.moveToNext());
			}
		} catch(Exception e) {
			Log.e("yurekuru", "error at Utility.sChangeEpicenter():" + e);
			// エラー時は引数をそのまま返す
			result = pEpicenter;
		} finally {
			if(c != null) c.close();
			if(db != null) db.close();
		}
		
		return result;
	}	
	
	/**
	 * ArrayList<String>を文字列で結合します。
	 * @param pArrayStringList	ArrayList<String>
	 * @param pDelimiter		区切り文字
	 * @return 結合後文字列
	 */
	public static String sCatArrayString(ArrayList<String> pArrayStringList, String pDelimiter) {

		// 入力値判定
		if(pArrayStringList == null || pArrayStringList.isEmpty()) {
			// Null and empty lists both give an empty string. This also keeps the
			// trailing-delimiter cut below from getting a negative end index.
			return "";
		}
		
		// 返却値
		String retStr = "";
		
		// 区切り文字で文字列を結合
		Iterator<String> listItr = pArrayStringList.iterator();
		while (listItr.hasNext()) {
			// Each element is followed by the delimiter; for example, [a, b] with "," builds
			// "a,b," before the last delimiter is cut off.
			retStr = retStr + listItr.next() + pDelimiter;
		}
		
		// 文字列末尾の不要な文字列を削除
		retStr = retStr.substring(0, retStr.length() - pDelimiter.length());
		
		return retStr;
	}

	/**
	 * インテントの URI がホスト atp、パス /setting を指しているか判定します。
	 */
	public static boolean isMatchAtpSettingUrl(Intent pIntent) {
		
		// ディープリンク判定
		Uri data = pIntent.getData();
		if (data != null) {
    		// Only host and path are compared, so any scheme or query string with host atp and
    		// path /setting matches.
    		if (data.getHost().equals("atp") && data.getPath().equals("/setting")) {
    			return true; 
    		}
    	}
    	
		return false;
	}	
		
	/**
	 * 引数の住所をチェックする
	 * @param pAddr 住所
	 * @return リターンデータ
	 *          [0] 住所XXXX市XXXX区
	 *          [1] 住所英語版 
	 *
	 *         エラー時は [0]、[1] とも空文字
	 */
	public static String[] sCheckAddress(String pAddr, Context context) {
		// リターン値
		String retAddr = "";
		String retAddrAscii = "";
		
		// エラーフラグ
		boolean errflg = false;

		// 自治体ID0
		int munic0 = 0;
		// 自治体ID1
		int munic1 = 0;
		// 自治体ID2
		int munic2 = 0;
		// 自治体ID3
		int munic3 = 0;

		// 自治体名1
		String munic1Name = "";
		// 自治体名1英語
		String munic1NameEn = "";
		// 自治体名2
		String munic2Name = "";
		// 自治体名2英語
		String munic2NameEn = "";
		// 自治体名3
		String munic3Name = "";
		// 自治体名3英語
		String munic3NameEn = "";

		// 住所と一致する自治体が見つかったか
		boolean found = false;

		// Both stay null until the database opens, so finally closes only what was opened. The one
		// cursor variable is reused for each level, and the previous cursor is closed before each
		// new query.
		SQLiteDatabase db = null;
		Cursor c = null;
		// A null address throws at the empty check and is caught below, so it ends as an error
		// just like an empty address.
		try {
			// 入力値判定
			if(pAddr.equals("")) {
				errflg = true;
			}

			if(!errflg) {
				// 自治体第１階層のみ取得する
				String sql1 = "select MunicipalityID_0, MunicipalityID_1, MunicipalityName, MunicipalityName_en from Municipality_1 order by MunicipalityID_1";

				db = new DatabaseHelper(context).getWritableDatabase();
				c = db.rawQuery(sql1, null);		
				if(c.moveToFirst()) {
					do {
						munic0 = c.getInt(c.getColumnIndex("MunicipalityID_0"));
						munic1 = c.getInt(c.getColumnIndex("MunicipalityID_1"));
						munic1Name = c.getString(c.getColumnIndex("MunicipalityName"));
						munic1NameEn = c.getString(c.getColumnIndex("MunicipalityName_en"));

						// Level 1 matches when the address starts with the row's name. The first
						// such row in MunicipalityID_1 order is kept.
						if(pAddr.startsWith(munic1Name)) {
							found = true;
							break;
						}
					} while(c.moveToNext());
				}
				// Without a match, the IDs left from the last scanned row are cleared, so an ID of
				// 0 means no match from here on.
				if(!found) {
					munic0 = 0;
					munic1 = 0;
				}
			}

			// A MunicipalityID_1 of 0 counts as no level-1 match and ends as an error.
			if(!errflg) {
				// 第２階層の自治体を取得していく
				if(munic1 != 0) {
					String sql2 = "select MunicipalityID_2, MunicipalityName, MunicipalityName_en from Municipality_2 "
							+ "where MunicipalityID_0 = ? and MunicipalityID_1 = ? " + "order by MunicipalityID_2";
					c.close();
					c = db.rawQuery(sql2, new String[]{String.valueOf(munic0), String.valueOf(munic1)});
					// found is still true from level 1, so it must be reset before the level-2
					// scan or a failed scan would look like a match.
					found = false;
					if(c.moveToFirst()) {
						do {
							munic2 = c.getInt(c.getColumnIndex("MunicipalityID_2"));
							munic2Name = c.getString(c.getColumnIndex("MunicipalityName"));
							munic2NameEn = c.getString(c.getColumnIndex("MunicipalityName_en"));

							// The level-2 name must follow the level-1 name directly: the address
							// has to start with the two names joined together.
							if(pAddr.startsWith(munic1Name + munic2Name)) {
								found = true;
								break;
							}
						} while(c.moveToNext());
					}
					if(!found) {
						munic2 = 0;
					}
					// No level-2 match is an error, so an address that names only a level-1
					// municipality never succeeds.
					if(munic2 == 0) {
						errflg = true;
					}

					if(!errflg) {
						// 第３階層の自治体を取得していく
						String sql3 = "select MunicipalityID_3, MunicipalityName, MunicipalityName_en from Municipality_3 "
								+ "where MunicipalityID_0 = ? and MunicipalityID_1 = ? and MunicipalityID_2 = ? "
								+ "order by MunicipalityID_3";

						c.close();
						c = db.rawQuery(sql3, new String[]{String.valueOf(munic0), String.valueOf(munic1), String.valueOf(munic2)});
						// An empty level-3 result means this level-2 municipality has no
						// subdivisions, so the two-level address is returned. If any level-3 rows
						// exist, one of them must match.
						if(c.moveToFirst()) {
							found = false;
							do {
								munic3 = c.getInt(c.getColumnIndex("MunicipalityID_3"));
								munic3Name = c.getString(c.getColumnIndex("MunicipalityName"));
								munic3NameEn = c.getString(c.getColumnIndex("MunicipalityName_en"));
								if(pAddr.startsWith(munic1Name + munic2Name + munic3Name)) {
									found = true;
									break;
								}
							} while(c.moveToNext());
							if(!found) {
								munic3 = 0;
							}

							if(munic3 != 0) {
								retAddr = munic1Name + munic2Name + munic3Name;
								// The English form runs from the smallest unit to the largest,
								// joined by the address_delimiter string resource: level-3 name,
								// level-2 name, then level-1 name.
								retAddrAscii = munic3NameEn + context.getString(R.string.address_delimiter) + munic2NameEn + context.getString(R.string.address_delimiter) + munic1NameEn;
							} else {
								// 第３階層があるのに一致しない場合はエラー
								errflg = true;
							}
						} else {
							// 第３階層がない場合は第２階層まで
							retAddr = munic1Name + munic2Name;
							retAddrAscii = munic2NameEn + context.getString(R.string.address_delimiter) + munic1NameEn;
						}
					} else {
						errflg = true;
					}

				} else {
					errflg = true;
				}
			} else {
				errflg = true;
			}
		} catch(Exception e) {
			// エラーフラグ
			errflg = true;
			Log.e("yurekuru", "error at Utility.sCheckAddress():" + e);
		} finally {
			// c と db が nullでない、つまり、初期化されていたならば、close
			if(c != null) c.close();
			if(db != null) db.close();
		}

		// 戻り値セット
		String[] retAddrArray = {"", ""};
		// Any error, including a caught exception, returns two empty strings and never a partial
		// address.
		if(!errflg) {
			retAddrArray[0] = retAddr;
			retAddrArray[1] = retAddrAscii;
		}
		return retAddrArray;
	}

	/**
	 * 引数のパッケージを探します。
	 * @param pPackage アプリケーションパッケージ名
	 * @return TRUE:存在する、FALSE:存在しない
	 */
	static boolean isAppInstalled(Context pContext, String pPackage) {
		PackageManager    manager;    
    	// PackageManager
    	manager = pContext.getPackageManager();
    	// getPackageInfo throws NameNotFoundException for a package that is not installed, which
    	// is the only false result. The returned info itself is not used.
    	try {
            manager.getPackageInfo(
            		pPackage,
                    PackageManager.GET_ACTIVITIES);
        }
        catch(PackageManager.NameNotFoundException e) {
        	return false;
        }
        
    	return true;
    }			
	
    /**
     * 文字列を日付型のカレンダーに変換します。
     * @param pStrDate 文字列
     * @return カレンダークラス<br>
     */
    public static Calendar sCalendar(String pStrDate) {
        
        // 日付文字列のフォーマットを統一
        String calStr = sFormat(pStrDate);

        // カレンダー型の初期化
        Calendar calendar = Calendar.getInstance();
        // Non-lenient mode makes out-of-range values such as month 13 or day 32 throw when the
        // calendar computes its time, instead of rolling over into the next month or year.
        calendar.setLenient(false);

        // 変数
        int year = 0;
        int month = 0;
        int day = 0;
        int hour = 0;
        int minute = 0;
        int second = 0;
        int millisecond = 0;

        // Fixed offsets rely on sFormat's output; for example, "2024/03/05" gives year 2024, month
        // index 2 (Calendar months start at 0) and day 5.
        year = Integer.parseInt(calStr.substring(0, 4));
        month = Integer.parseInt(calStr.substring(5, 7)) - 1;
        day = Integer.parseInt(calStr.substring(8, 10));

        // カレンダ－クラスの初期化
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        second = calendar.get(Calendar.SECOND);
        millisecond = calendar.get(Calendar.MILLISECOND);
        // clear() resets every field, so a date-only string yields midnight even though the
        // current time was read into the locals just above.
        calendar.clear();

        // カレンダーに日付をセット
        calendar.set(year, month, day);

        // The normalized length selects the precision. For example, "2024/3/5 9:05" normalizes to
        // "2024/03/05 09:05", length 16, which sets hour 9 and minute 5. Any other length throws.
        switch(calStr.length()) {
            case 10 :
                // yyyy/MM/dd
                break;
            case 16 :
                // yyyy/MM/dd HH:mm
                hour = Integer.parseInt(calStr.substring(11, 13));
                minute = Integer.parseInt(calStr.substring(14, 16));
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                break;
            case 19 :
                // yyyy/MM/dd HH:mm:ss
                hour = Integer.parseInt(calStr.substring(11, 13));
                minute = Integer.parseInt(calStr.substring(14, 16));
                second = Integer.parseInt(calStr.substring(17, 19));
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, second);
                break;
            case 23 :
                // yyyy/MM/dd HH:mm:ss.SSS
                hour = Integer.parseInt(calStr.substring(11, 13));
                minute = Integer.parseInt(calStr.substring(14, 16));
                second = Integer.parseInt(calStr.substring(17, 19));
                millisecond = Integer.parseInt(calStr.substring(20, 23));
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, second);
                calendar.set(Calendar.MILLISECOND, millisecond);
                break;
            default :
                throw new IllegalArgumentException("引数の文字列[" + calStr + "]は日付文字列に変換できません");
        }

        return calendar;
    }    
    
    /**
     * 日付文字列のフォーマットを変換します。
     * @param pStrDate 文字列
     * @return フォーマット変換後の日付文字列
     */
    private static String sFormat(String pStrDate) {

        // 日付文字列フォーマット
        String formatStr = "";
        // A null string, or one shorter than eight characters after trimming, is rejected before
        // any parsing.
        if (pStrDate == null || pStrDate.trim().length() < 8) {
            throw new IllegalArgumentException("引数の文字列[" + pStrDate + "]は日付文字列に変換できません");
        }
        formatStr = pStrDate.trim();
        int i = 0;
        String str = "";
        String str2 = "";
        StringBuffer strBuff = null;
        StringTokenizer tokenizer = null;

        // Strings containing a slash or hyphen are split on _ / - : . and space. The token's
        // position decides its field, and tokens after the seventh are ignored.
        if(!(formatStr.indexOf("/") == -1 && formatStr.indexOf("-") == -1)) {

            tokenizer = new java.util.StringTokenizer(formatStr, "_/-:. ");
            strBuff = new StringBuffer();

            // 区切り文字で分解して yyyy/MM/dd HH:mm:ss.SSS 形式に整形
            i = 0;

            while(tokenizer.hasMoreTokens()) {

                str2 = "";
                str = tokenizer.nextToken();

                // 日付を分解して測る
                switch(i) {
                    case 0 : // 年
                        // The year is left-padded with "20", so "24" becomes "2024". A token
                        // longer than its field width throws in fillString.
                        str2 = fillString(formatStr, str, "L", "20", 4);
                        strBuff.append(str2);

                        break;
                    case 1 : // 月
                        str2 = fillString(formatStr, str, "L", "0", 2);
                        strBuff.append("/" + str2);

                        break;
                    case 2 : // 日
                        str2 = fillString(formatStr, str, "L", "0", 2);
                        strBuff.append("/" + str2);

                        break;
                    case 3 : // 時
                        str2 = fillString(formatStr, str, "L", "0", 2);
                        strBuff.append(" " + str2);

                        break;
                    case 4 : // 分
                        str2 = fillString(formatStr, str, "L", "0", 2);
                        strBuff.append(":" + str2);

                        break;
                    case 5 : // 秒
                        str2 = fillString(formatStr, str, "L", "0", 2);
                        strBuff.append(":" + str2);

                        break;
                    case 6 : // ミリ秒
                        // Milliseconds are padded on the right, so "5" becomes "500" and keeps its
                        // value as a fraction of a second.
                        str2 = fillString(formatStr, str, "R", "0", 3);
                        strBuff.append("." + str2);

                        break;
                    default :
                        break;
                }

                // インクリメント
                i ++;
            }
            return strBuff.toString();
        }
        // Without separators the string is read by position, with eight characters taken as
        // yyyyMMdd; for example, "20240305" becomes "2024/03/05".
        if(formatStr.length() == 8) {
            return formatStr.substring(0, 4) + "/" + formatStr.substring(4, 6) + "/" + formatStr.substring(6, 8);
        } else {
            // Longer compact strings must have one separator character after the date and one
            // between each pair of time fields. For example, "20240305T10:15:30" becomes
            // "2024/03/05 10:15:30". Input shorter than 17 characters makes substring throw.
            formatStr = formatStr.substring(0, 4) + "/" + formatStr.substring(4, 6) + "/" + formatStr.substring(6, 8) + " " + formatStr.substring(9, 11) + ":"
                    + formatStr.substring(12, 14) + ":" + formatStr.substring(15, 17);

            return formatStr;
        }
    }

    /**
     * 文字列を特定の値で埋めます。
     * @param pOrigStr オリジナル文字列
     * @param pTargetStr 対象文字列
     * @param pPossition 方向 L 左/ R 右
     * @param pAddStr 追加文字列
     * @param pCount カウント数
     * @return 変換後文字列
     */
    private static String fillString(String pOrigStr, String pTargetStr, String pPossition, String pAddStr, int pCount) {

        // A token already longer than its field width is rejected. The message quotes the whole
        // original string, not the single token.
        if (pTargetStr.length() > pCount) {
            throw new IllegalArgumentException("引数の文字列[" + pOrigStr + "]は日付文字列に変換できません");
        }
        return fillString(pTargetStr, pPossition, pCount, pAddStr);
    }

    /**
     * 文字列を特定の値で埋めます。
     * @param pStr 対象文字列
     * @param pPossition 方向 L 左/ R 右
     * @param pMinimumLength 埋めた後の文字数
     * @param pAddStr 追加文字列
     * @return 変換後文字列
     */
    private static String fillString(String pStr, String pPossition, int pMinimumLength, String pAddStr) {

        // 入力値判定
        if (pAddStr == null || pAddStr.length() == 0) {
            throw new IllegalArgumentException("挿入する文字列の値が不正です。addStr=" + pAddStr);
        }

        // 対象文字列
        StringBuffer strBuff = null;
        // A null string is padded as if it were empty.
        if (pStr == null) {
            strBuff = new StringBuffer("");
        } else {
            strBuff = new StringBuffer(pStr);
        }

        String addStr = pAddStr;
        // Left padding inserts the fill string repeatedly and trims it from its end when a whole
        // copy would overshoot. For example, with "20" to width 4, "24" gives "2024", while "4"
        // gives "204" and then "2204".
        while(pMinimumLength > strBuff.length()) {
            if (pPossition.equalsIgnoreCase("l")) {
                if ((strBuff.length() + addStr.length()) > pMinimumLength) {
                    addStr = addStr.substring(0, addStr.length() - ((strBuff.length() + addStr.length()) - pMinimumLength));
                    strBuff.insert(0, addStr);
                } else {
                    strBuff.insert(0, addStr);
                }
            } else {
                strBuff.append(addStr);
            }
        }
        // Right padding can overshoot, so the result is cut to exactly pMinimumLength; for
        // example, "5" padded with "00" to width 3 gives "5000" and then "500".
        if(!(strBuff.length() == pMinimumLength)) {
            strBuff = new StringBuffer(strBuff.toString().substring(0, pMinimumLength));
        }
        return strBuff.toString();
    }    		
}
