package jp.co.telvonia.yurekuru.android.model;

/**
 * One row of the municipality list as shown: only its display title (the Japanese or the English
 * name, chosen by locale). The keys and both names of the same row are kept in ui.MunicipalityData.
 */
public class MunicipalityValueData {
    private String mTitle = "";

    public MunicipalityValueData() {
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }
}
