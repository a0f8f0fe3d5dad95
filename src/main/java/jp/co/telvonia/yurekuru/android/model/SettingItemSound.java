/*
 * Lists the alarm sounds a user can pick. Each item carries a stored index, a label string
 * resource, a normal sound resource, a drill sound resource and a position in the displayed list.
 * Settings keep the index while lists show items by order, so the lookup and conversion methods
 * translate between the two and fall back to EEW when nothing matches. getSoundUri and
 * getDrillSoundUri turn the chosen resource into an android.resource URI that MediaPlayer can
 * open. The three voice items choose their clip by device language and alert level.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.content.Context;
import android.net.Uri;

import java.util.Locale;

import jp.co.telvonia.yurekuru.android.R;

public enum SettingItemSound implements SettingItem {

    /**
     * Indices run 0 to 10 in declaration order, so each index equals the constant's ordinal.
     * Orders also use each of 0 to 10 exactly once, which places the three voice items at
     * positions 2, 3 and 4, right after REIC.
     */
    EEW(0, R.string.setting_music_nhk, R.raw.eew, R.raw.drill_eew, 0),
    REIC(1, R.string.setting_music_reic, R.raw.reic, R.raw.drill_reic, 1),
    BELL(2, R.string.setting_music_sound1, R.raw.bell, R.raw.drill_bell, 5),
    WOOD(3, R.string.setting_music_sound2, R.raw.wood, R.raw.drill_wood, 6),
    KOUBO1(4, R.string.setting_music_koubo1, R.raw.koubo1, R.raw.drill_koubo1, 7),
    KOUBO2(5, R.string.setting_music_koubo2, R.raw.koubo2, R.raw.drill_koubo2, 8),
    KOUBO3(6, R.string.setting_music_koubo3, R.raw.koubo3, R.raw.drill_koubo3, 9),
    KOUBO4(7, R.string.setting_music_koubo4, R.raw.koubo4, R.raw.drill_koubo4, 10),
    VOICE(8, R.string.setting_music_voice, R.raw.ja_si5p, R.raw.ja_drill, 2),

    /**
     * VOICE_M and VOICE_W reuse the EEW drill clip as their drill sound.
     */
    VOICE_M(9, R.string.setting_music_voice_m, R.raw.m_si5p_ja, R.raw.drill_eew,3),
    VOICE_W(10, R.string.setting_music_voice_w,R.raw.w_si5p_ja, R.raw.drill_eew,4);
    private int index;
    /**
     * name, sound and drillSound hold resource IDs, not text or audio data.
     */
    private int name;
    private int sound;
    private int drillSound;
    private int order;


    SettingItemSound(int index, int name, int sound, int drillSound, int order) {
        this.index = index;
        this.name = name;
        this.sound = sound;
        this.drillSound = drillSound;
        this.order = order;
    }

    @Override
    public String getName(Context context) {
        return context.getString(name);
    }

    // 音声の選択肢はロケールと高震度設定に応じたリソースIDを使う
    public Uri getSoundUri(Context context, boolean isHighEEW) {
        String packageName = context.getPackageName();
        String defaultSoundPath = "android.resource://" + packageName + "/";

        if(this == SettingItemSound.VOICE){
            Locale locale = Locale.getDefault();
            // Locale.JAPAN has language ja, so any locale with language ja, such as ja_US, counts
            // as Japanese through the second test.
            boolean isJapan = locale.equals(Locale.JAPAN)||// 国（Locale）で判別
                    locale.getLanguage().equals(Locale.JAPAN.getLanguage());// 言語で判別
            if (isJapan){
                if (isHighEEW){
                    return Uri.parse(defaultSoundPath + R.raw.ja_si5p);
                }else {
                    return Uri.parse(defaultSoundPath + R.raw.ja_si3);
                }
            }else{
                if (isHighEEW){
                    return Uri.parse(defaultSoundPath + R.raw.en_si5p);
                }else {
                    return Uri.parse(defaultSoundPath + R.raw.en_si3);
                }
            }
        }
        else if(this == SettingItemSound.VOICE_M){
            Locale locale = Locale.getDefault();
            boolean isJapan = locale.equals(Locale.JAPAN)||// 国（Locale）で判別
                    locale.getLanguage().equals(Locale.JAPAN.getLanguage());// 言語で判別
            if (isJapan){
                if (isHighEEW){
                    return Uri.parse(defaultSoundPath + R.raw.m_si5p_ja);
                }else {
                    return Uri.parse(defaultSoundPath + R.raw.m_si3_ja);
                }
            }else{
                if (isHighEEW){
                    return Uri.parse(defaultSoundPath + R.raw.m_si5p_en);
                }else {
                    return Uri.parse(defaultSoundPath + R.raw.m_si3_en);
                }
            }
        }
        else if(this == SettingItemSound.VOICE_W){
            Locale locale = Locale.getDefault();
            boolean isJapan = locale.equals(Locale.JAPAN)||// 国（Locale）で判別
                    locale.getLanguage().equals(Locale.JAPAN.getLanguage());// 言語で判別
            if (isJapan){
                if (isHighEEW){
                    return Uri.parse(defaultSoundPath + R.raw.w_si5p_ja);
                }else {
                    return Uri.parse(defaultSoundPath + R.raw.w_si3_ja);
                }
            }else{
                if (isHighEEW){
                    return Uri.parse(defaultSoundPath + R.raw.w_si5p_en);
                }else {
                    return Uri.parse(defaultSoundPath + R.raw.w_si3_en);
                }
            }
        }
        else {
            return Uri.parse(defaultSoundPath + sound);
        }
    }

    /**
     * Unlike getSoundUri, the drill clip ignores both locale and alert level.
     */
    public Uri getDrillSoundUri(Context context) {
            String packageName = context.getPackageName();
            String defaultSoundPath = "android.resource://" + packageName + "/";
        return Uri.parse(defaultSoundPath + drillSound);
    }

    /**
     * Linear search by stored index. An unknown value such as -1 or 11 yields EEW rather than
     * null, so callers always get an item.
     */
    public static SettingItemSound getItemForIndex(int index) {
        for (SettingItemSound values : SettingItemSound.class.getEnumConstants()) {
            if (values.index == index) {
                return values;
            }
        }
        return EEW;
    }
    /**
     * Same search by display position. For example, order 2 gives VOICE, and order 99 falls back
     * to EEW.
     */
    public static SettingItemSound getItemForOrder(int order) {
        for (SettingItemSound values : SettingItemSound.class.getEnumConstants()) {
            if (values.order == order) {
                return values;
            }
        }
        return EEW;
    }

    //表示順の order を選択肢の index（内部保持用）に変換する
    public static int orderToIndex(int order){
        // Example: order 5 finds BELL and returns index 2. An unmatched order returns EEW's index
        // 0.
        return getItemForOrder(order).index;
    }

    //選択肢の index（内部保持用）を表示順の order に変換する
    public static int indexToOrder(int index) {
        // Example: index 8 finds VOICE and returns order 2. An unmatched index returns EEW's order
        // 0.
        return getItemForIndex(index).order;
    }

    //特定の選択肢が「プレミアム版限定」であるかを判定する。
    public static boolean isPremiumOnly(int index){
        // Only the raw numbers 3 and 4 count, which by the index field are WOOD and KOUBO1. Any
        // other value, including negatives, is not premium-only.
        if(index == 3 || index == 4){
            return true;
        }
        return false;
    }
}
