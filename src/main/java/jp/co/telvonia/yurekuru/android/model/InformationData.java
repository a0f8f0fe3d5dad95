/*
 * Plain holder for an announcement's time and message, both strings and null until set.
 */
package jp.co.telvonia.yurekuru.android.model;

/**
 * お知らせ画面に表示する縁リストのクラス
 */
public class InformationData {

    private String mAnnounceTime;
    private String mMessage;

    public String getAnnounceTime() {
        return mAnnounceTime;
    }

    public void setAnnounceTime(String mAnnounceTime) {
        this.mAnnounceTime = mAnnounceTime;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String mMessage) {
        this.mMessage = mMessage;
    }
}
