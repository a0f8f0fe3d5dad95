/*
 * Holds an earthquake notice's epicenter, maximum intensity and occurrence time, and builds the
 * notification body in Japanese or English depending on the default locale. The constructor splits
 * the epicenter string at full-width slashes into parts. For non-Japanese locales,
 * translateEpicenterArray can rewrite each part, and makeEpicenterFromArray joins the parts back
 * into epicenter. Neither constructor sets epicenter, and getBodyText reads it, so setEpicenter or
 * makeEpicenterFromArray must run before getBodyText.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.content.Context;

import java.util.Locale;

import jp.co.telvonia.yurekuru.android.R;

public class EarthquakeInfoNoticeDialog {

    /**
     * Parts of the epicenter name. The setter stores the caller's array and the getter returns it
     * as is, so translateEpicenterArray rewrites that same array in place.
     */
    private String[] epicenterArray;
    // Fields to show in the notice
    private String epicenter;
    // "%震源地名%で最大震度%st% の地震が発生"
    // "An earthquake with maximum intensity %maxIntensity% %epicenter%"
    private String maxIntensity;
    private String occurrenceDateTime;

    public EarthquakeInfoNoticeDialog() {
    }

    public EarthquakeInfoNoticeDialog(String epicenter, String maxIntensity, String occurrenceDateTime) {
        // A name without the full-width slash gives a one-element array. A null epicenter throws
        // NullPointerException here.
        this.epicenterArray = epicenter.split("／");
        this.maxIntensity = maxIntensity;
        this.occurrenceDateTime = occurrenceDateTime;
    }

    public String getBodyText() {
        //
        // Create body text to appear when push notification comes
        //
        Locale locale = Locale.getDefault();
        // True for any locale whose language is Japanese. The Japanese branch uses the stored
        // intensity text as it is, while the English branch converts it with getMaxIntensityEn.
        if (locale.equals(Locale.JAPAN) || locale.getLanguage().equals(Locale.JAPAN.getLanguage())) {
            return epicenter + "で最大震度" + maxIntensity + "の地震が発生";

        }
        else {
            return "An earthquake with maximum intensity " + getMaxIntensityEn() + " " + epicenter;
        }
    }

    public String getMaxIntensity() {
        return maxIntensity;
    }

    private String getMaxIntensityEn() {
        // Only full-width values map. For example "５弱" gives "5-", while an ASCII "5" or any other
        // text gives "unknown". A null maxIntensity throws NullPointerException at the switch.
        switch (maxIntensity) {
            case "１" :
                return "1";
            case "２" :
                return "2";
            case "３" :
                return "3";
            case "４" :
                return "4";
            case "５弱" :
                return "5-";
            case "５強" :
                return "5+";
            case "６弱" :
                return "6-";
            case "６強" :
                return "6+";
            case "７" :
                return "7";
            default :
                return "unknown";
        }
    }

    public void setMaxIntensity(String maxIntensity) {
        this.maxIntensity = maxIntensity;
    }

    public String getEpicenter() {
        return epicenter;
    }

    public void setEpicenter(String epicenter) {
        this.epicenter = epicenter;
    }

    public String[] getEpicenterArray() { return epicenterArray; }

    public void setEpicenterArray(String[] epicenterArray) { this.epicenterArray = epicenterArray; }

    public void translateEpicenterArray(Translation translation, Context context) {
        Locale locale = Locale.getDefault();
        // Japanese locales keep the parts as received.
        if (locale.equals(Locale.JAPAN) || locale.getLanguage().equals(Locale.JAPAN.getLanguage())) {
            return;
        }

        for (int i = 0; i < epicenterArray.length; i++) {
            String translated = translation.get(
                    context.getString(R.string.epicenter_tbl),
                    context.getString(R.string.epicenter_from),
                    epicenterArray[i],
                    context.getString(R.string.epicenter_to)
            );
            // If a lookup returns its input unchanged, it is retried once with the suffix
            // appended, and that second result is kept whatever it is.
            if (translated.equals(epicenterArray[i])) {
                // translation failed for the case "XXX／XXX地方"
                translated = translation.get(
                    context.getString(R.string.epicenter_tbl),
                    context.getString(R.string.epicenter_from),
                    epicenterArray[i] + "地方",
                    context.getString(R.string.epicenter_to)
                );
            }
            epicenterArray[i] = translated;
        }
        return;
    }

    public void makeEpicenterFromArray() {
        Locale locale = Locale.getDefault();
        boolean isJapanese = locale.equals(Locale.JAPAN)
                || locale.getLanguage().equals(Locale.JAPAN.getLanguage());

        // Starting from "" means an empty array yields an empty epicenter. Parts A and B give
        // "A／B" in Japanese locales and "A/B" otherwise, with no separator after the last part.
        epicenter = "";
        for (int i = 0; i < epicenterArray.length; i++) {
            epicenter += epicenterArray[i];
            if (i < epicenterArray.length - 1) {
                if (isJapanese) {
                    epicenter += "／";
                }
                else {
                    epicenter += "/";
                }
            }
        }
        return;
    }

    public String getOccurrenceDateTime() { return occurrenceDateTime; }

    public void setOccurrenceDateTime(String occurrenceDateTime) {
        this.occurrenceDateTime = occurrenceDateTime;
    }

}
