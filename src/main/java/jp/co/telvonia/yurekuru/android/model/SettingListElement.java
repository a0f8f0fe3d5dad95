package jp.co.telvonia.yurekuru.android.model;

/**
 * One entry of the settings list: a section header or a row. It holds the displayed name and
 * packed ARGB colors for the background and the text. A background of 0 is transparent; a text
 * color of 0 keeps the layout's color for rows.
 */
public abstract class SettingListElement {
    String name;
    int color;
    int textColor;

    public SettingListElement(String name, int color, int textColor) {
        this.name = name;
        this.color = color;
        this.textColor = textColor;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getColor() {
        return color;
    }

    public int getTextColor() {
        return textColor;
    }
}
