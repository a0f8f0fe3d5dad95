/*
 * Turns a JSON document holding a "quakelist" array into SeisInfoDetail objects, ordered from the
 * highest ID down. parseJson first copies each entry's ID and "info" object into SeisData holders
 * and sorts them with QuakeIdComparator. It then builds one detail per holder from its "JISHIN"
 * block or, failing that, its "EEW" block. A "TUNAMI" block whose type is not "解除" attaches a
 * TsunamiInfo. Results collect in a list field that lives as long as the parser, so each call
 * appends to, and returns, the list that earlier calls returned.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.os.Parcel;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 地震情報json文字列をパースするクラス.
 */
public class SeisInfoParser implements JsonParser<ArrayList<SeisInfoDetail>> {

    // 地震情報のリスト
    private ArrayList<SeisInfoDetail> mSeisInfoDetailArrayList;

    public SeisInfoParser() {
        mSeisInfoDetailArrayList = new ArrayList<SeisInfoDetail>();
    }

    /**
     * 地震情報のjsonをSeisInfoDetailのリストに変換.
     * @param jsonStr 地震情報のjson文字列
     * @return 変換した結果のSeisInfoDetailのリスト
     */
    @Override
    public ArrayList<SeisInfoDetail> parseJson(String jsonStr) {
        // All entries are gathered before any detail is built so that the sort sees every one of
        // them. A failure in this first pass means this call adds nothing to the result list.
        ArrayList<SeisData> tmpList = new ArrayList<>();
        try {
            // jsonを作成
            JSONObject json = new JSONObject(jsonStr);

            // 地震データ配列全体を取得
            JSONArray jsonArray = json.getJSONArray("quakelist");

            // 配列の要素を走査
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject quake = jsonArray.getJSONObject(i);

                // quakeデータを取り出す
                JSONObject quakeData = quake.getJSONObject("quake");

                // SeisDataをtmpListに追加
                SeisData seisData = new SeisData();
                // getString and getJSONObject throw when the key is missing, which ends the whole
                // parse through the catch below.
                seisData.setQuakeId(quakeData.getString("ID"));
                seisData.setInfoObj(quakeData.getJSONObject("info"));
                tmpList.add(seisData);
            }

            // quakeIdの降順にソートする
            Collections.sort(tmpList, new QuakeIdComparator());

            // ソートした順にSeisInfoDetailを生成して返す
            for (int i = 0; i < tmpList.size(); i++) {
                JSONObject infoObj = tmpList.get(i).getInfoObj();

                // SeisInfoDetailを生成
                SeisInfoDetail seisInfoDetail = new SeisInfoDetail(Parcel.obtain());
                seisInfoDetail.setQuakeID(tmpList.get(i).getQuakeId());

                // 地震情報
                if(infoObj.has("JISHIN")) {
                    JSONObject jishin = infoObj.getJSONObject("JISHIN");
                    seisInfoDetail.setDepth(jishin.getString("depth"));
                    seisInfoDetail.setEpicenterName(jishin.getString("epicenter"));
                    seisInfoDetail.setLatitude(jishin.getString("lat"));
                    seisInfoDetail.setLongitude(jishin.getString("lon"));
                    seisInfoDetail.setMagnitude(jishin.getString("magnitude"));
                    seisInfoDetail.setMaxSeismicIntensity(jishin.getString("maxscale"));
                    seisInfoDetail.setOccurenceDatetime(jishin.getString("occurrence_date"));
                    // Report-type entries are never marked canceled.
                    seisInfoDetail.setIsCanceled(false);
                    mSeisInfoDetailArrayList.add(seisInfoDetail);
                }else{
                    // 緊急地震速報の場合はisCanceledフラグも取得する
                    JSONObject eew = infoObj.optJSONObject("EEW");
                    if(eew != null) {
                        seisInfoDetail.setDepth(eew.getString("depth"));
                        seisInfoDetail.setEpicenterName(eew.getString("epicenter"));
                        seisInfoDetail.setLatitude(eew.getString("lat"));
                        seisInfoDetail.setLongitude(eew.getString("lon"));
                        seisInfoDetail.setMagnitude(eew.getString("magnitude"));
                        seisInfoDetail.setMaxSeismicIntensity(eew.getString("maxscale"));
                        seisInfoDetail.setOccurenceDatetime(eew.getString("occurrence_date"));
                        // optString yields "" for a missing key, which setIsCanceled turns into
                        // false; only "1" marks the alert canceled.
                        seisInfoDetail.setIsCanceled(eew.optString("isCanceled"));
                        mSeisInfoDetailArrayList.add(seisInfoDetail);
                    }
                }

                // 津波情報
                if(infoObj.has("TUNAMI")) {
                    // An entry of type "解除" gets no TsunamiInfo at all. A TUNAMI object that lacks
                    // "type" throws and stops the parse.
                    if(infoObj.getJSONObject("TUNAMI").getString("type").equals("解除") == false) {
                        JSONObject tunami = infoObj.getJSONObject("TUNAMI");

                        // The detail of this entry, which is not in the result list when the entry
                        // has neither JISHIN nor EEW. An existing TsunamiInfo is kept, not replaced.
                        if (seisInfoDetail.tsunami == null) {
                            // 対となる地震情報SeisInfoDetailには津波に関する情報をもつ
                            seisInfoDetail.tsunami = new TsunamiInfo();

                            // Each of the three lists is set only when its key is present. An
                            // absent key leaves that list as TsunamiInfo initializes it.
                            if (tunami.has("advisory")) {
                                JSONArray advisory = tunami.getJSONArray("advisory");
                                ArrayList<String> advisoryList = new ArrayList<String>();
                                for (int j = 0; j < advisory.length(); j++) {
                                    advisoryList.add(advisory.getString(j));
                                }
                                seisInfoDetail.tsunami.setAdvisoryList(advisoryList);
                            }

                            if (tunami.has("warning")) {
                                JSONArray warning = tunami.getJSONArray("warning");
                                ArrayList<String> warningList = new ArrayList<String>();
                                for (int j = 0; j < warning.length(); j++) {
                                    warningList.add(warning.getString(j));
                                }
                                seisInfoDetail.tsunami.setWarningList(warningList);
                            }

                            if (tunami.has("majorwarning")) {
                                JSONArray majorwarning = tunami.getJSONArray("majorwarning");
                                ArrayList<String> majorwarningList = new ArrayList<String>();
                                for (int j = 0; j < majorwarning.length(); j++) {
                                    majorwarningList.add(majorwarning.getString(j));
                                }
                                seisInfoDetail.tsunami.setMajorWarningList(majorwarningList);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("yuk", "json parse error：" + e.getMessage());
            return mSeisInfoDetailArrayList;
        }

        return mSeisInfoDetailArrayList;
    }

    /**
     * Sorts in descending order by plain string comparison, not by number. For example, "3" comes
     * before "20" because '3' > '2', while IDs of equal length in digits order as their numbers
     * would.
     */
    private class QuakeIdComparator implements Comparator<SeisData> {

        @Override
        public int compare(SeisData lhs, SeisData rhs) {
            return rhs.getQuakeId().compareTo(lhs.getQuakeId());
        }
    }

}
