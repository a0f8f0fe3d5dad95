/*
 * Pairs a quake ID string with the JSONObject that holds that quake's details; both fields start
 * null and are set separately through plain setters.
 */
package jp.co.telvonia.yurekuru.android.model;

import org.json.JSONObject;

/**
 * Yurekuruサーバから取得した地震情報を保持するクラス
 */
public class SeisData {

    // 地震ID
    private String mQuakeId;
    // 地震情報オブジェクト
    private JSONObject mInfoObj;

    /**
     * 地震IDの取得・設定
     */
    public String getQuakeId() {
        return mQuakeId;
    }

    public void setQuakeId(String id) {
        mQuakeId = id;
    }

    /**
     * 地震情報オブジェクトの取得・設定
     */
    public JSONObject getInfoObj() {
        return mInfoObj;
    }

    public void setInfoObj(JSONObject obj) {
        mInfoObj = obj;
    }

}
