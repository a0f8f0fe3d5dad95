/*
 * Serializable holder for one tsunami announcement: an announced date, a type string, and area
 * lists for advisories, warnings and major warnings. The maximum level is either set directly or
 * derived by the no-argument setMaxWarningLevel. That method looks only at whether each list is
 * non-null, so it must run after the lists are set.
 */
package jp.co.telvonia.yurekuru.android.model;

import java.io.Serializable;
import java.util.ArrayList;

public class TsunamiInfo implements Serializable {
    private ArrayList<String> mAdvisoryList;
    private String mAnnounced_date;
    private ArrayList<String> mMajorWarningList;
    private int mMaxWarningLevel;
    private String mType;
    private ArrayList<String> mWarningList;

    public String getAnnounced_date() {
        return this.mAnnounced_date;
    }

    public void setAnnounced_date(String announced_date) {
        this.mAnnounced_date = announced_date;
    }

    public String getType() {
        return this.mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public ArrayList<String> getAdvisoryList() {
        return this.mAdvisoryList;
    }

    public void setAdvisoryList(ArrayList<String> advisoryList) {
        this.mAdvisoryList = advisoryList;
    }

    public ArrayList<String> getWarningList() {
        return this.mWarningList;
    }

    public void setWarningList(ArrayList<String> warningList) {
        this.mWarningList = warningList;
    }

    public ArrayList<String> getMajorWarningList() {
        return this.mMajorWarningList;
    }

    public void setMajorWarningList(ArrayList<String> majorWarningList) {
        this.mMajorWarningList = majorWarningList;
    }

    public int getMaxWarningLevel() {
        return this.mMaxWarningLevel;
    }

    public void setMaxWarningLevel(int maxWarningLevel) {
        this.mMaxWarningLevel = maxWarningLevel;
    }

    /**
     * Ranks by presence, not size. A non-null major list gives 3 even when empty; otherwise a
     * warning list gives 2, an advisory list 1, and none gives 0. For example, with only an
     * advisory list set, the level is 1.
     */
    public void setMaxWarningLevel() {
        if (this.mMajorWarningList != null) {
            this.mMaxWarningLevel = 3;
        } else if (this.mWarningList != null) {
            this.mMaxWarningLevel = 2;
        } else if (this.mAdvisoryList != null) {
            this.mMaxWarningLevel = 1;
        } else {
            this.mMaxWarningLevel = 0;
        }
    }
}
