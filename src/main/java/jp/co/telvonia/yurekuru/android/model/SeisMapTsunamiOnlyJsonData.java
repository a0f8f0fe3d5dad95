/*
 * Collects the TsunamiInfo objects from one tsunami-only response along with its raw creation
 * time. It reports the highest warning level and the regions listed under a given level. An error
 * instance from getErrorData has a null list, so both query methods throw NullPointerException on
 * it; check getIsError first.
 */
package jp.co.telvonia.yurekuru.android.model;

import java.io.Serializable;
import java.util.ArrayList;

public class SeisMapTsunamiOnlyJsonData implements Serializable {
    private String createdTime;
    private ArrayList<TsunamiInfo> tsunamiInfos;

    private Boolean isError;

    public SeisMapTsunamiOnlyJsonData(String createdTime) {
        this.createdTime = createdTime;
        tsunamiInfos = new ArrayList<>();
        this.isError = false;
    }

    private SeisMapTsunamiOnlyJsonData() {
        this.isError = true;
    }

    static SeisMapTsunamiOnlyJsonData getErrorData() {
        return new SeisMapTsunamiOnlyJsonData();
    }

    public void addTsunamiInfo(TsunamiInfo info) {
        tsunamiInfos.add(info);
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public ArrayList<TsunamiInfo> getTsunamiInfos() {
        return tsunamiInfos;
    }

    public Boolean getIsError() {
        return isError;
    }

    /**
     * Returns the largest per-info level, or 0 for an empty list. For example, levels 1, 3 and 2
     * give 3.
     */
    public int getMaxWarningLevel() {
        int maxWarningLevel = 0;
        for (TsunamiInfo tsunamiInfo : tsunamiInfos) {
            if (tsunamiInfo.getMaxWarningLevel() > maxWarningLevel) {
                maxWarningLevel = tsunamiInfo.getMaxWarningLevel();
            }
        }

        return maxWarningLevel;
    }

    /**
     * Levels 3, 2 and 1 select the major-warning, warning and advisory lists, and any other level
     * returns an empty list. Regions from all infos are joined in list order with duplicates kept,
     * and null lists are skipped.
     */
    public ArrayList<String> getTsunamiWarningRegions(int warningLevel) {
        ArrayList<String> warningRegions = new ArrayList<>();

        for (TsunamiInfo tsunamiInfo : tsunamiInfos) {
            switch (warningLevel) {
                case 3:     // 大津波警報
                    if (tsunamiInfo.getMajorWarningList() != null) {
                        warningRegions.addAll(tsunamiInfo.getMajorWarningList());
                    }
                    break;
                case 2:     // 津波警報
                    if (tsunamiInfo.getWarningList() != null) {
                        warningRegions.addAll(tsunamiInfo.getWarningList());
                    }
                    break;
                case 1:     // 津波注意報
                    if (tsunamiInfo.getAdvisoryList() != null) {
                        warningRegions.addAll(tsunamiInfo.getAdvisoryList());
                    }
                    break;
            }
        }

        return warningRegions;
    }
}
