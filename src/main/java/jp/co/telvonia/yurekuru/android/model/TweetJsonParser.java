/*
 * Parses the "tweets" array of a JSON object into TweetData items in array order. The text and
 * created_at come from each entry, and screen_name, name and icon come from its "user" object.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TweetJsonParser implements JsonParser<ArrayList<TweetData>> {
    public ArrayList<TweetData> parseJson(String json) {
        ArrayList<TweetData> tweetDataList = new ArrayList();
        try {
            JSONArray tweetsJson = new JSONObject(json).getJSONArray("tweets");
            for (int i = 0; i < tweetsJson.length(); i++) {
                JSONObject tweetDataObject = tweetsJson.getJSONObject(i);
                String tweet = tweetDataObject.getString("text");
                String time = tweetDataObject.getString("created_at");
                JSONObject userDataObject = tweetDataObject.getJSONObject("user");
                // For example, screen_name "abc" becomes "@abc".
                String account = "@" + userDataObject.getString("screen_name");
                String name = userDataObject.getString("name");
                String icon = userDataObject.getString("icon");
                TweetData tweetData = new TweetData();
                tweetData.setTweet(tweet);
                tweetData.setTime(time);
                tweetData.setName(name);
                tweetData.setAccount(account);
                tweetData.setIcon(icon);
                tweetDataList.add(tweetData);
            }
        } catch (Exception e) {
            // Any failure, such as a missing key, stops the loop and is logged. The items parsed
            // before it are returned, and input that is not a JSON object gives an empty list.
            Log.d("yuk", "json parse error：" + e);
        }
        return tweetDataList;
    }
}
