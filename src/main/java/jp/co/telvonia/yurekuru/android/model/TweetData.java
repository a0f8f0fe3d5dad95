/*
 * Mutable holder for one post: its text, time, display name, account handle and icon, all strings
 * that stay null until set. TweetJsonParser fills every field.
 */
package jp.co.telvonia.yurekuru.android.model;

public class TweetData {
    /**
     * Holds the handle with the leading @ that TweetJsonParser adds.
     */
    private String mAccount;
    private String mIcon;
    private String mName;
    private String mTime;
    private String mTweet;

    public String getIcon() {
        return this.mIcon;
    }

    public void setIcon(String icon) {
        this.mIcon = icon;
    }

    public String getName() {
        return this.mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setAccount(String account) {
        this.mAccount = account;
    }

    public String getAccount() {
        return this.mAccount;
    }

    public String getTime() {
        return this.mTime;
    }

    public void setTime(String mTime) {
        this.mTime = mTime;
    }

    public String getTweet() {
        return this.mTweet;
    }

    public void setTweet(String tweet) {
        this.mTweet = tweet;
    }
}
