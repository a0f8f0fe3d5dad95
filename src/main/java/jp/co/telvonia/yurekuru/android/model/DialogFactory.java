/*
 * Extracts fields from fixed-format alert texts with regular expressions and wraps them in dialog
 * objects. There are three formats: early-warning, earthquake-information and tsunami-information.
 * Each parse method compiles its pattern, runs find once and reads the numbered groups. Text that
 * does not match makes group throw IllegalStateException, so callers must pass text in the
 * expected form.
 */
package jp.co.telvonia.yurekuru.android.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * jsonにはない震災に関するテキストデータの加工処理を行う
 *
 */
public class DialogFactory {
	public NoticeDialog parse(String str){
		NoticeDialog dialog;

		Pattern pattern = makeYurekuruRegexPattern();
		Matcher matcher = pattern.matcher(str);
		// The result of find is not checked; a non-matching string fails at group(1) below.
		matcher.find();
		// 0位置マッチ文字列全体
		String oshirase_tyudo     = matcher.group(1);
    	String oshirase_yobo      = matcher.group(2);
    	String oshirase_datetime  = matcher.group(3);
    	String oshirase_epicenter = matcher.group(4);
    	String oshirase_maxsi     = matcher.group(5);

		// The occurrence time is passed first, ahead of the intensity and seconds values, matching
		// the constructor's parameter order.
		dialog = 
    		new NoticeDialog(
    				oshirase_datetime, // 発生日時
    				oshirase_tyudo, 
    				oshirase_yobo, 
    				oshirase_epicenter, 
    				oshirase_maxsi);
		return dialog;
	}
	private Pattern makeYurekuruRegexPattern(){
		
		// ^震度(.+)がおよそ([0-9]+)秒後（発生日時：(.+) 震源地：(.+) 最大震度：(.+)）$
		final String yurePatternString = 
				"^震度(.+)がおよそ([0-9]+)秒後（発生日時：(.+) 震源地：(.+) 最大震度：(.+)）$";
		Pattern pattern = Pattern.compile(yurePatternString);
		return pattern;
	}
	
	public EarthquakeInfoNoticeDialog earthquakeInfoParse(String str){
		EarthquakeInfoNoticeDialog dialog;

		Pattern pattern = makeEarthquakeInfoRegexPattern();
		Matcher matcher = pattern.matcher(str);
		matcher.find();
		// 0位置マッチ文字列全体
		String name     = matcher.group(1);
    	String intensity      = matcher.group(2);
    	String occurrenceTime  = matcher.group(3);

		dialog = 
    		new EarthquakeInfoNoticeDialog(
    				name,
    				intensity, 
    				occurrenceTime);
		return dialog;
	}

	private Pattern makeEarthquakeInfoRegexPattern(){
		
		// (.+)で最大震度(.+)の地震が発生（(.+)発生）$
		final String yurePatternString = 
				"(.+)で最大震度(.+)の地震が発生（(.+)発生）$";
		Pattern pattern = Pattern.compile(yurePatternString);
		return pattern;
	}
	
	public TsunamiInfoNoticeDialog tsunamiInfoParse(String str){
		TsunamiInfoNoticeDialog dialog;

		Pattern pattern = makeTsunamiInfoRegexPattern();
		Matcher matcher = pattern.matcher(str);
		matcher.find();
		// 0位置マッチ文字列全体
		String area = matcher.group(1);
    	String action = matcher.group(2);
    	String time = matcher.group(3);

		dialog = 
    		new TsunamiInfoNoticeDialog(
    				area,
    				action, 
    				time);
		return dialog;
	}

	private Pattern makeTsunamiInfoRegexPattern(){
		
		// (.+)が(.+)されました（(.+)発表）$
		final String yurePatternString = 
				"(.+)が(.+)されました（(.+)発表）$";
		Pattern pattern = Pattern.compile(yurePatternString);
		return pattern;
	}
}
