/*
 * Builds a one-line tsunami notice from a warning name and a status, in Japanese or English
 * according to the default locale. The Japanese text joins the stored strings directly, while the
 * English text maps each one through a fixed switch.
 */
package jp.co.telvonia.yurekuru.android.model;

import java.util.Locale;

public class TsunamiInfoNoticeDialog {
    private String announcedDateTime;
    private String status;
    private String warning;

    public TsunamiInfoNoticeDialog() {
    }

    public TsunamiInfoNoticeDialog(String warning, String status, String announcedDateTime) {
        this.warning = warning;
        this.status = status;
        this.announcedDateTime = announcedDateTime;
    }

    public String getBodyText() {
        // Japanese is chosen for the JAPAN locale or for any locale whose language is Japanese.
        if (Locale.getDefault().equals(Locale.JAPAN) || Locale.getDefault().getLanguage().equals(Locale.JAPAN.getLanguage())) {
            return this.warning + "が" + this.status + "されました。";
        }
        // For example, warning 津波警報 with status 解除 gives "Tsunami warnings has been canceled."
        return getWarningEn() + " has been " + getStatusEn();
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    private String getStatusEn() {
        // Any other status, including an empty one, maps to "updated.". A null status throws from
        // the string switch.
        switch (this.status) {
            case "発表":
                return "issued.";
            case "解除":
                return "canceled.";
            default:
                return "updated.";
        }
    }

    private String getWarningEn() {
        // Unlisted warning names fall back to the combined warnings/advisories wording.
        switch (this.warning) {
            case "大津波警報":
                return "Major tsunami warnings";
            case "津波警報":
                return "Tsunami warnings";
            case "津波注意報":
                return "Tsunami advisories";
            default:
                return "Tsunami Warnings/Advisories";
        }
    }

    public String getWarning() {
        return this.warning;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }

    public String getAnnouncedDateTime() {
        return this.announcedDateTime;
    }

    public void setAnnouncedDateTime(String announcedDateTime) {
        this.announcedDateTime = announcedDateTime;
    }
}
