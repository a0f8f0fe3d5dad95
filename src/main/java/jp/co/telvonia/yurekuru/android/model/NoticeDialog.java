/*
 * Plain holder for one notice's issue date, intensity, count, epicenter, maximum intensity, place
 * name and training flag. All of these are strings except the flag.
 */
package jp.co.telvonia.yurekuru.android.model;

public class NoticeDialog {
    // Fields to show in the notice
    private String mPlaceName = "";
    private String mIssueDate;
    private String mIntensity;
    private String mCount;
    private String mEpicenter;
    private String mMaxIntensity;
    /**
     * Neither constructor sets this, so getIsTraining returns null until setIsTraining is called.
     * Unboxing that null to boolean throws NullPointerException.
     */
    private Boolean isTraining;

    public NoticeDialog() {

    }

    /**
     * Leaves the place name as "" and the training flag as null.
     */
    public NoticeDialog(String issueDate, String intensity, String count, String epicenter, String maxIntensity) {
        this.mIssueDate = issueDate;
        this.mIntensity = intensity;
        this.mCount = count;
        this.mEpicenter = epicenter;
        this.mMaxIntensity = maxIntensity;
    }

    public String getIssueDate() {
        return mIssueDate;
    }

    public void setIssueDate(String mIssueDate) {
        this.mIssueDate = mIssueDate;
    }

    public String getIntensity() {
        return mIntensity;
    }

    public void setIntensity(String mIntensity) {
        this.mIntensity = mIntensity;
    }

    public String getCount() {
        return mCount;
    }

    public void setCount(String mCount) {
        this.mCount = mCount;
    }

    public String getEpicenter() {
        return mEpicenter;
    }

    public void setEpicenter(String mEpicenter) {
        this.mEpicenter = mEpicenter;
    }

    public String getMaxIntensity() {
        return mMaxIntensity;
    }

    public void setMaxIntensity(String mMaxIntensity) {
        this.mMaxIntensity = mMaxIntensity;
    }

    public Boolean getIsTraining() {
        return isTraining;
    }

    public void setIsTraining(Boolean isTraining) {
        this.isTraining = isTraining;
    }

    public String getPlaceName() { return mPlaceName; }

    public void setPlaceName(String placeName) {
        mPlaceName = placeName;
    }

}
