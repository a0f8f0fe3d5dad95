package jp.co.telvonia.yurekuru.android.model;

/**
 * マンガ1話毎の情報です
 *
 *
 */
public class ComicInfo_detail {
    /** 回 例) 21 */
    private String mEpsNum;
    /** タイトル */
    private String mTitle;
    /** 画像URL */
    private String mImg;
    /** サムネイルURL */
    private String mThumb;

    /**
     * ComicList never sets thumb, so getThumb returns null for its entries. Its sort compares
     * epsNum as integers.
     */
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
