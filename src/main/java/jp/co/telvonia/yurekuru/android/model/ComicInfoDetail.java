/*
 * Holds one manga episode's number, title, image URL and thumbnail URL as plain strings.
 * ComicFactory sets all four through the setters, while ComicList leaves thumb null.
 */
package jp.co.telvonia.yurekuru.android.model;

/**
 * マンガ1話毎の情報です
 *
 *
 */
public class ComicInfoDetail {
    /** 回 例) 21 */
    String mEpsNum;
    /** タイトル */
    String mTitle;
    /** 画像URL */
    String mImg;
    /** サムネイルURL */
    String mThumb;

    public String getEpsNum() {
        return mEpsNum;
    }

    public void setEpsNum(String epsNum) {
        this.mEpsNum = epsNum;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getImg() {
        return mImg;
    }

    public void setImg(String img) {
        this.mImg = img;
    }

    public String getThumb() {
        return mThumb;
    }

    public void setThumb(String thumb) {
        this.mThumb = thumb;
    }
}
