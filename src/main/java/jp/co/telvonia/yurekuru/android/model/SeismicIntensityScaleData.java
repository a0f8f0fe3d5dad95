/*
 * Plain mutable holder for a seismic scale label, an int identifier and four text strings, with no
 * validation.
 */
package jp.co.telvonia.yurekuru.android.model;

public class SeismicIntensityScaleData {
    /**
     * Stays null until setSeisScale is called.
     */
    private String seisScale;
    /**
     * Stays 0 until setExplainImageId is called, and any int is accepted.
     */
    private int explainImageId;
    /**
     * Each of the four texts is independent and stays null until its own setter runs.
     */
    private String explainText1;
    private String explainText2;
    private String explainText3;
    private String explainText4;

    public String getSeisScale() {
        return seisScale;
    }

    public void setSeisScale(String seisScale) {
        this.seisScale = seisScale;
    }

    public int getExplainImageId() {
        return explainImageId;
    }

    public void setExplainImageId(int explainImageId) {
        this.explainImageId = explainImageId;
    }

    public String getExplainText1() {
        return explainText1;
    }

    public void setExplainText1(String explainText1) {
        this.explainText1 = explainText1;
    }

    public String getExplainText2() {
        return explainText2;
    }

    public void setExplainText2(String explainText2) {
        this.explainText2 = explainText2;
    }

    public String getExplainText3() {
        return explainText3;
    }

    public void setExplainText3(String explainText3) {
        this.explainText3 = explainText3;
    }

    public String getExplainText4() {
        return explainText4;
    }

    public void setExplainText4(String explainText4) {
        this.explainText4 = explainText4;
    }
}
