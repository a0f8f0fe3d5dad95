/*
 * Mutable holder for one municipality, with an English and a Japanese name that both start as
 * empty strings and three integer region keys that start at 0. Each value is read and replaced
 * through plain getters and setters that do no checks, so a setter will store null or any int as
 * given.
 */
package jp.co.telvonia.yurekuru.android.ui;

/**
 * 市町村データを持つクラス
 */
class MunicipalityData {
    private String mEnglishName = "";   // 英語の名前
    private String mJapaneseName = "";  // 日本語の名前
    private int Key0 = 0;   // 地域を示すキー0
    private int Key1 = 0;   // 地域を示すキー1
    private int Key2 = 0;   // 地域を示すキー2


    public String getEnglishName() {
        return mEnglishName;
    }

    public void setEnglishName(String name) {
        this.mEnglishName = name;
    }

    public String getJapaneseName() {
        return mJapaneseName;
    }

    public void setJapaneseName(String name) {
        this.mJapaneseName = name;
    }

    public int getKey0() {
        return Key0;
    }

    public void setKey0(int key0) {
        Key0 = key0;
    }

    public int getKey1() {
        return Key1;
    }

    public void setKey1(int key1) {
        Key1 = key1;
    }

    public int getKey2() {
        return Key2;
    }

    public void setKey2(int key2) {
        Key2 = key2;
    }
}
