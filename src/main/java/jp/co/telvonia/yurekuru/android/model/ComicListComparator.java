package jp.co.telvonia.yurekuru.android.model;

import java.util.Comparator;

public class ComicListComparator implements Comparator<ComicInfoDetail> {
    public int compare(ComicInfoDetail data1, ComicInfoDetail data2) {
        // Descending by numeric value, so 21 comes before 9. A non-numeric episode number throws
        // NumberFormatException.
        return Integer.parseInt(data2.getEpsNum()) - Integer.parseInt(data1.getEpsNum());
    }
}
