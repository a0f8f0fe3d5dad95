/*
 * Keeps one user's earthquake-alert settings in memory: a single base point, three numbered
 * points, a current-location point, and options such as volume, vibration and which information
 * types to receive. The constructor loads every field from the private "setting" preferences file.
 * Setters change only the in-memory copy, and nothing reaches storage until saveSetting succeeds
 * with the server, or startPremium or expirePremium runs. saveSetting chooses between two paths
 * from a stored premium flag: the regular path geocodes and registers one point by GET, while the
 * premium path geocodes, maps addresses to municipality IDs and POSTs a form carrying a purchase
 * receipt. startPremium moves the base point into point 1 and removes the old registration in the
 * background, scheduling a retry alarm an hour later if that fails.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.net.URLEncoder;
import java.util.Locale;

import jp.co.telvonia.yurekuru.android.LocationJobService;
import jp.co.telvonia.yurekuru.android.R;
import jp.co.telvonia.yurekuru.android.RemovalSettingService;
import jp.co.telvonia.yurekuru.android.util.DatabaseHelper;
import jp.co.telvonia.yurekuru.android.util.HttpClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Each instance is a snapshot taken when it is built: two SettingManager objects can hold
 * different in-memory values, and unsaved changes in one are invisible to another, which sees only
 * what has been applied to preferences.
 */
public class SettingManager {
    public static final String KEY_BUNDLE_SEISMIC_INTENSITY = "seismicIntensity";
    public static final String KEY_BUNDLE_ADDRESS = "address";
    public static final String KEY_BUNDLE_SEND_ADDRESS = "sendAddress";
    public static final String KEY_BUNDLE_MUSIC = "music";
    public static final String KEY_BUNDLE_MUSIC_HIGH = "musicHigh";
    public static final String KEY_BUNDLE_IS_VALID_CURRENT_LOCATION = "isValidCurrentLocation";
    public static final String KEY_BUNDLE_VOLUME = "volume";
    public static final String KEY_BUNDLE_IS_CURRENT_LOCATION = "isCurrentLocation";
    public static final String KEY_BUNDLE_TMP_SETTINGS = "tmpSettings";
    /**
     * Preference keys for purchase and acknowledgement data; saveSettingPremium reads the purchase
     * data as its receipt, and expirePremium removes the purchase token and the two
     * acknowledgement keys.
     */
    public static final String KEY_INAPP_PURCHASE_TOKEN = "INAPP_PURCHASE_TOKEN";
    public static final String KEY_INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String KEY_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String KEY_INQUIRY_ID = "INQUIRY_ID";
    public static final String KEY_ACK_RETRY_COUNT = "ack_retry_count";
    public static final String KEY_ACK_LAST_ATTEMPT = "ack_last_attempt";
    /**
     * Stored for an unset intensity; the checks below also compare against the literal -1, so the
     * two must keep the same value.
     */
    public static final int SEISMIC_INTENSITY_NOT_SET = -1;
    /**
     * Sentinel written for unset coordinates; it is an ordinary finite float, so Float.isNaN never
     * reports it and callers must use this class's isNaN helpers instead.
     */
    public static final float FLOAT_NAN = -32768F; // -32768.0
    /**
     * The regular registration is a GET with query parameters, the premium one is a form POST, and
     * removal is a GET with the registration ID passed as deviceId.
     */
    private final String mSaveSettingUri = "https://alerts.example/dev/RDW010110.aspx";
    private final String mSaveSettingPremiumUri = "https://premium-api.example/prod/PremiumDevice";
    private final String mRemoveSettingUri = "https://alerts.example/dev/RDW040110.aspx";
    /**
     * Return codes of saveSetting and saveSettingByLocation; RESULT_USER_MAX comes only from the
     * regular path, when the server answers user_max.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_USER_MAX = 1;
    public static final int RESULT_FAILURE = 2;
    /**
     * Literal placeholders for an unset send address; loadSetting and saveSettingRegular replace a
     * send address equal to either of them with the display address, and startPremium and
     * expirePremium write the Japanese one whatever the locale.
     */
    public static final String SEND_ADDRESS_NOT_SET_JA = "未設定";
    public static final String SEND_ADDRESS_NOT_SET_EN = "Not set";
    /**
     * Preference key strings, kept with exactly the spelling already stored on devices; changing
     * any value makes previously saved settings unreadable under the new key.
     */
    private final String KEY_SEISMIC_INTENSITY = "seicmic_intensity";
    private final String KEY_ADDRESS = "address";
    private final String KEY_SEND_ADDRESS = "send_address";
    private final String KEY_MUSIC = "music";
    private final String KEY_MUSIC_HIGH = "music_high";
    private final String KEY_LAT = "lat";
    private final String KEY_LNG = "lng";
    private final String KEY_SEISMIC_INTENSITY_1 = "seicmic_intensity_1";
    private final String KEY_ADDRESS_1 = "address_1";
    private final String KEY_SEND_ADDRESS_1 = "send_address_1";
    private final String KEY_MUSIC_1 = "music_1";
    private final String KEY_MUSIC_HIGH_1 = "music_high_1";
    private final String KEY_LAT_1 = "lat_1";
    private final String KEY_LNG_1 = "lng_1";
    private final String KEY_SEISMIC_INTENSITY_2 = "seicmic_intensity_2";
    private final String KEY_ADDRESS_2 = "address_2";
    private final String KEY_SEND_ADDRESS_2 = "send_address_2";
    private final String KEY_MUSIC_2 = "music_2";
    private final String KEY_MUSIC_HIGH_2 = "music_high_2";
    private final String KEY_LAT_2 = "lat_2";
    private final String KEY_LNG_2 = "lng_2";
    private final String KEY_SEISMIC_INTENSITY_3 = "seicmic_intensity_3";
    private final String KEY_ADDRESS_3 = "address_3";
    private final String KEY_SEND_ADDRESS_3 = "send_address_3";
    private final String KEY_MUSIC_3 = "music_3";
    private final String KEY_MUSIC_HIGH_3 = "music_high_3";
    private final String KEY_LAT_3 = "lat_3";
    private final String KEY_LNG_3 = "lng_3";
    private final String KEY_IS_VALID_CURRENT_LOCATION = "isValidCurrentLocation";
    private final String KEY_SEISMIC_INTENSITY_CURRENT_LOCATION = "seicmic_intensity_current_location";
    private final String KEY_ADDRESS_CURRENT_LOCATION = "address_current_location";
    private final String KEY_SEND_ADDRESS_CURRENT_LOCATION = "send_address_current_location";
    private final String KEY_MUSIC_CURRENT_LOCATION = "music_current_location";
    private final String KEY_MUSIC_HIGH_CURRENT_LOCATION = "music_high_current_location";
    private final String KEY_LAT_CURRENT_LOCATION = "lat_current_location";
    private final String KEY_LNG_CURRENT_LOCATION = "lng_current_location";
    private final String KEY_VOLUME = "volume";
    private final String KEY_MANNER = "manner";
    private final String KEY_VIBRATOR = "vibrator";
    private final String KEY_NOTICE_TYPE = "notice_type";
    private final String KEY_EARTHQUAKE_INFO = "earthquake_info";
    private final String KEY_TSUNAMI_INFO = "tsunami_info";
    private final String KEY_TRAINING = "training";
    private final String KEY_INFORMATION = "information";
    private final String KEY_UNIVERSAL_COLOR = "universal_color";
    private final String KEY_REGISTRATION_ID = "registration_id";
    private final String KEY_IS_PREMIUM = "isPremium";
    public static final int MUSIC_INDEX_EEW = 0;
    /**
     * Backing file opened in the constructor; isPremium reads it directly, so the premium flag
     * always comes from storage rather than from a cached field.
     */
    SharedPreferences pref;
    private Context mContext;
    private int mSeismicIntensity; // 地震情報1
    private String mAddress; // 地震情報1
    private String mSendAddress; // 地震情報1
    private int mMusic; // 地震情報1
    private int mMusicHigh; // 地震情報1
    private float mLat; // 地震情報1
    private float mLng; // 地震情報1
    private int mSeismicIntensity1; // 地震情報2
    private String mAddress1; // 地震情報2
    private String mSendAddress1; // 地震情報2
    private int mMusic1; // 地震情報2
    private int mMusicHigh1; // 地震情報2
    private float mLat1; // 地震情報2
    private float mLng1; // 地震情報2
    private int mSeismicIntensity2; // 地震情報3
    private String mAddress2; // 地震情報3
    private String mSendAddress2; // 地震情報3
    private int mMusic2; // 地震情報3
    private int mMusicHigh2; // 地震情報3
    private float mLat2; // 地震情報3
    private float mLng2; // 地震情報3
    private int mSeismicIntensity3; // 地震情報4
    private String mAddress3; // 地震情報4
    private String mSendAddress3; // 地震情報4
    private int mMusic3; // 地震情報4
    private int mMusicHigh3; // 地震情報4
    private float mLat3; // 地震情報4
    private float mLng3; // 地震情報4
    /**
     * 0 means the current-location point is on and 1 means off, which is how
     * isValidCurrentLocationStr and getRequestBody read it; loadSetting defaults it to 1.
     */
    private int mIsValidCurrentLocation; // 現在地
    private int mSeismicIntensityCurrentLocation; // 現在地
    private String mAddressCurrentLocation; // 現在地
    private String mSendAddressCurrentLocation; // 現在地
    private int mMusicCurrentLocation; // 現在地
    private int mMusicHighCurrentLocation; // 現在地
    private float mLatCurrentLocation; // 現在地
    private float mLngCurrentLocation; // 現在地
    /**
     * Option values loaded with defaults in loadSetting and also settable by section title through
     * setTmpSettingBySectionName; the information flags are sent to the server inverted by the
     * convert methods.
     */
    private int mVolume;
    private int mMannerMode;
    private int mVibrator;
    private int mNoticeType;
    private int mEarthquakeInfo;
    private int mTsunamiInfo;
    private int mTraining;
    private int mInformation;
    private int mUniversalColor;

    /**
     * Loads all settings immediately, so the context must already be able to resolve the
     * setting_value_none string and the preferences file before any getter is used.
     */
    public SettingManager(Context context) {
        mContext = context;
        pref = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        loadSetting();
    }

    /*
     * loadSetting
     */
    private void loadSetting() {

        // 地震情報1
        mSeismicIntensity = pref.getInt(KEY_SEISMIC_INTENSITY, SEISMIC_INTENSITY_NOT_SET);
        // Every address, and every send address, falls back to the setting_value_none resource
        // text. The check that follows copies the display address into the send address when only
        // the send address still holds one of the two not-set literals. Example: with address "X"
        // stored, the send address missing and the resource text equal to one of those literals,
        // mSendAddress becomes "X".
        mAddress = pref.getString(KEY_ADDRESS, mContext.getText(R.string.setting_value_none).toString());
        mSendAddress = pref.getString(KEY_SEND_ADDRESS, mContext.getText(R.string.setting_value_none).toString());
        if (!mAddress.equals(SEND_ADDRESS_NOT_SET_JA) && !mAddress.equals(SEND_ADDRESS_NOT_SET_EN) && (mSendAddress.equals(SEND_ADDRESS_NOT_SET_JA) || mSendAddress.equals(SEND_ADDRESS_NOT_SET_EN))) {
            mSendAddress = mAddress;
        }
        mMusic = pref.getInt(KEY_MUSIC, 0);
        // With no stored high value, the point's regular music index is reused, so a preferences
        // file holding only the music key yields equal music and high values.
        mMusicHigh = pref.getInt(KEY_MUSIC_HIGH, mMusic);
        // Missing coordinates come back as FLOAT_NAN rather than 0, so isNaN can tell a point that
        // was never geocoded from a real one at 0,0.
        mLat = pref.getFloat(KEY_LAT, FLOAT_NAN);
        mLng = pref.getFloat(KEY_LNG, FLOAT_NAN);

        // 地震情報2
        mSeismicIntensity1 = pref.getInt(KEY_SEISMIC_INTENSITY_1, SEISMIC_INTENSITY_NOT_SET);
        mAddress1 = pref.getString(KEY_ADDRESS_1, mContext.getText(R.string.setting_value_none).toString());
        mSendAddress1 = pref.getString(KEY_SEND_ADDRESS_1, mContext.getText(R.string.setting_value_none).toString());
        if (!mAddress1.equals(SEND_ADDRESS_NOT_SET_JA) && !mAddress1.equals(SEND_ADDRESS_NOT_SET_EN) && (mSendAddress1.equals(SEND_ADDRESS_NOT_SET_JA) || mSendAddress1.equals(SEND_ADDRESS_NOT_SET_EN))) {
            mSendAddress1 = mAddress1;
        }
        mMusic1 = pref.getInt(KEY_MUSIC_1, 0);
        mMusicHigh1 = pref.getInt(KEY_MUSIC_HIGH_1, mMusic1);
        mLat1 = pref.getFloat(KEY_LAT_1, FLOAT_NAN);
        mLng1 = pref.getFloat(KEY_LNG_1, FLOAT_NAN);

        // 地震情報3
        mSeismicIntensity2 = pref.getInt(KEY_SEISMIC_INTENSITY_2, SEISMIC_INTENSITY_NOT_SET);
        mAddress2 = pref.getString(KEY_ADDRESS_2, mContext.getText(R.string.setting_value_none).toString());
        mSendAddress2 = pref.getString(KEY_SEND_ADDRESS_2, mContext.getText(R.string.setting_value_none).toString());
        if (!mAddress2.equals(SEND_ADDRESS_NOT_SET_JA) && !mAddress2.equals(SEND_ADDRESS_NOT_SET_EN) && (mSendAddress2.equals(SEND_ADDRESS_NOT_SET_JA) || mSendAddress2.equals(SEND_ADDRESS_NOT_SET_EN))) {
            mSendAddress2 = mAddress2;
        }
        mMusic2 = pref.getInt(KEY_MUSIC_2, 0);
        mMusicHigh2 = pref.getInt(KEY_MUSIC_HIGH_2, mMusic2);
        mLat2 = pref.getFloat(KEY_LAT_2, FLOAT_NAN);
        mLng2 = pref.getFloat(KEY_LNG_2, FLOAT_NAN);

        // 地震情報4
        mSeismicIntensity3 = pref.getInt(KEY_SEISMIC_INTENSITY_3, SEISMIC_INTENSITY_NOT_SET);
        mAddress3 = pref.getString(KEY_ADDRESS_3, mContext.getText(R.string.setting_value_none).toString());
        mSendAddress3 = pref.getString(KEY_SEND_ADDRESS_3, mContext.getText(R.string.setting_value_none).toString());
        if (!mAddress3.equals(SEND_ADDRESS_NOT_SET_JA) && !mAddress3.equals(SEND_ADDRESS_NOT_SET_EN) && (mSendAddress3.equals(SEND_ADDRESS_NOT_SET_JA) || mSendAddress3.equals(SEND_ADDRESS_NOT_SET_EN))) {
            mSendAddress3 = mAddress3;
        }
        mMusic3 = pref.getInt(KEY_MUSIC_3, 0);
        mMusicHigh3 = pref.getInt(KEY_MUSIC_HIGH_3, mMusic3);
        mLat3 = pref.getFloat(KEY_LAT_3, FLOAT_NAN);
        mLng3 = pref.getFloat(KEY_LNG_3, FLOAT_NAN);

        // 現在地
        mIsValidCurrentLocation = pref.getInt(KEY_IS_VALID_CURRENT_LOCATION, 1);
        // The current-location point loads like the numbered ones, after its on/off flag, which
        // defaults to 1 (off).
        mSeismicIntensityCurrentLocation = pref.getInt(KEY_SEISMIC_INTENSITY_CURRENT_LOCATION, SEISMIC_INTENSITY_NOT_SET);
        mAddressCurrentLocation = pref.getString(KEY_ADDRESS_CURRENT_LOCATION, mContext.getText(R.string.setting_value_none).toString());
        mSendAddressCurrentLocation = pref.getString(KEY_SEND_ADDRESS_CURRENT_LOCATION, mContext.getText(R.string.setting_value_none).toString());
        if (!mAddressCurrentLocation.equals(SEND_ADDRESS_NOT_SET_JA) && !mAddressCurrentLocation.equals(SEND_ADDRESS_NOT_SET_EN) && (mSendAddressCurrentLocation.equals(SEND_ADDRESS_NOT_SET_JA) || mSendAddressCurrentLocation.equals(SEND_ADDRESS_NOT_SET_EN))) {
            mSendAddressCurrentLocation = mAddressCurrentLocation;
        }
        mMusicCurrentLocation = pref.getInt(KEY_MUSIC_CURRENT_LOCATION, 0);
        mMusicHighCurrentLocation = pref.getInt(KEY_MUSIC_HIGH_CURRENT_LOCATION, mMusicCurrentLocation);
        mLatCurrentLocation = pref.getFloat(KEY_LAT_CURRENT_LOCATION, FLOAT_NAN);
        mLngCurrentLocation = pref.getFloat(KEY_LNG_CURRENT_LOCATION, FLOAT_NAN);

        // Defaults for an empty preferences file are volume 5, manner mode 1, vibrator 2, notice
        // type 1, and 0 for each information flag; a 0 flag is sent to the server as "1".
        mVolume = pref.getInt(KEY_VOLUME, 5);
        mMannerMode = pref.getInt(KEY_MANNER, 1);
        mVibrator = pref.getInt(KEY_VIBRATOR, 2);
        mNoticeType = pref.getInt(KEY_NOTICE_TYPE, 1);
        mEarthquakeInfo = pref.getInt(KEY_EARTHQUAKE_INFO, 0);
        mTsunamiInfo = pref.getInt(KEY_TSUNAMI_INFO, 0);
        mTraining = pref.getInt(KEY_TRAINING, 0);
        mInformation = pref.getInt(KEY_INFORMATION, 0);
        mUniversalColor = pref.getInt(KEY_UNIVERSAL_COLOR, 0);
    }

    /**
     * Expects data[0] as the address sent to the server and, outside a Japanese locale, data[1] as
     * the display address. A null array, or a one-element array outside Japan, throws and is
     * caught as RESULT_FAILURE. So is anything thrown by saveSetting, whose premium path geocodes
     * outside its own try block. Example: data {"A", "B"} on an English device stores send "A" and
     * display "B", then saves.
     */
    public int saveSettingByLocation(String[] data) {
        int saveSettingResult;
        try {
            // 1-1. 送信用の住所をセット
            mSendAddressCurrentLocation = data[0];

            // 1-2. APIから登録する住所をセット
            Locale config = Locale.getDefault();
            // Japanese is detected either by the exact ja_JP locale or by the language alone, so
            // Japanese with any other region also uses data[0] for both addresses.
            if (config.equals(Locale.JAPAN) || config.getLanguage().equals(Locale.JAPAN.getLanguage())) {
                mAddressCurrentLocation = data[0];
            } else {
                mAddressCurrentLocation = data[1];
            }

            // 2. 保存
            saveSettingResult = saveSetting();
        } catch (Exception e) {
            e.printStackTrace();
            saveSettingResult = RESULT_FAILURE;
        }
        return saveSettingResult;
    }

    /**
     * Tells whether any point is worth registering. Premium users need at least one of points 1 to
     * 3 with an intensity and an address other than setting_value_none, or the current-location
     * point on (0) with an intensity. Regular users need the base point set in the same way.
     * Unlike isSetAnyPoint, the current-location branch here does not check that point's address.
     */
    public boolean canSaveSetting() {
        if (isPremium()) {
            if (getSeismicIntensity1() != -1 && !getAddress1().equals(mContext.getText(R.string.setting_value_none))) {
                return true;
            } else if (getSeismicIntensity2() != -1 && !getAddress2().equals(mContext.getText(R.string.setting_value_none))) {
                return true;
            } else if (getSeismicIntensity3() != -1 && !getAddress3().equals(mContext.getText(R.string.setting_value_none))) {
                return true;
            } else if (getSeismicIntensityCurrentLocation() != -1 && isValidCurrentLocation() == 0) {
                return true;
            }
        } else {
            if (getSeismicIntensity() != -1 && !getAddress().equals(mContext.getText(R.string.setting_value_none))) {
                return true;
            }
        }
        return false;
    }

    /*
     * 地震情報登録
     * @return    int
     */
    public int saveSetting() {
        // Branches on the stored premium flag at call time, so a call made right after
        // startPremium or expirePremium already takes the new path.
        if (isPremium()) {
            return saveSettingPremium();
        }
        return saveSettingRegular();
    }

    /**
     * Returns RESULT_FAILURE without any network call when no registration ID is stored, when no
     * purchase data is stored, or when isSetAnyPoint finds nothing set. Coordinates are worked out
     * for points 1 to 3, and municipality IDs for those three and the current location. All
     * fields, including the new coordinates, are written to storage only when the server answers
     * result ok.
     */
    private int saveSettingPremium() {
        int ret = RESULT_FAILURE;
        RequestBody rb;
        JSONObject obj;
        String strRet;

        // 0. Default registrationId
        String registrationId = pref.getString(KEY_REGISTRATION_ID, "init");
        // "init" is the default returned when no registration ID has been stored.
        if (registrationId.equals("init")) return ret;

        // The stored purchase data is sent as the receipt field; an empty or missing value stops
        // the save here.
        String receipt = pref.getString(KEY_INAPP_PURCHASE_DATA, "");
        if (receipt.equals("")) return ret;

        // 2. いずれかの地点が設定されていることを確認
        if (isSetAnyPoint()) {
            // 2.5. 住所からgeocoding
            GeoCoder geoCoder = new GeoCoder(mContext);

            // Geocodes every numbered point, set or not, and overwrites its in-memory coordinates
            // with result[0] and result[1]; these values reach storage only through savePreference
            // on success.
            double[] result = geoCoder.startGeocoding(mSendAddress1);
            mLat1 = (float) result[0];
            mLng1 = (float) result[1];
            result = geoCoder.startGeocoding(mSendAddress2);
            mLat2 = (float) result[0];
            mLng2 = (float) result[1];
            result = geoCoder.startGeocoding(mSendAddress3);
            mLat3 = (float) result[0];
            mLng3 = (float) result[1];

            // 2.6. 住所を市区町村IDに変換
            DatabaseHelper dbHelper = new DatabaseHelper(mContext);
            // The municipality lookup uses the send addresses, not the display addresses, and the
            // database is closed through the manager before the request body is built.
            SQLiteDatabase db = dbHelper.openDb();
            MunicipalityManager mm1 = new MunicipalityManager(db);
            String mun1 = mm1.getIdFromJpName(mSendAddress1);
            String mun2 = mm1.getIdFromJpName(mSendAddress2);
            String mun3 = mm1.getIdFromJpName(mSendAddress3);
            String mun4 = mm1.getIdFromJpName(mSendAddressCurrentLocation);
            mm1.closeDB();

            // 3. Formパラメータを整形
            rb = getRequestBody(registrationId,
                    convertSeisIntParam(mSeismicIntensity1),
                    convertSeisIntParam(mSeismicIntensity2),
                    convertSeisIntParam(mSeismicIntensity3),
                    convertSeisIntParam(mSeismicIntensityCurrentLocation),
                    mun1,
                    mun2,
                    mun3,
                    mun4,
                    convertTrainingParam(mTraining),
                    convertInformationParam(mInformation),
                    convertEarthquakeInfoParam(mEarthquakeInfo),
                    convertTsunamiInfoParam(mTsunamiInfo),
                    receipt
            );

            // Any exception from the request or from JSON parsing, including a missing result or
            // inquiryId field, is caught here and leaves ret at RESULT_FAILURE.
            HttpClient httpClient = new HttpClient();
            try {
                // 4. PostRequestを送信
                strRet = httpClient.postStringOnWeb(mSaveSettingPremiumUri, rb);

                // 5. Response bodyから処理結果コードを取得
                if (!TextUtils.isEmpty(strRet)) {
                    // The response must be a JSON object with string fields result and inquiryId;
                    // inquiryId is read before result is checked, so a reply without it fails even
                    // when result is ok.
                    obj = new JSONObject(strRet);
                    String resultCode = obj.getString("result");
                    String inquiryId = obj.getString("inquiryId");
                    if (resultCode.equals("ok")) {
                        // On success the stored account value is kept as it is, falling back to
                        // "init", and is saved together with the server's inquiry ID and all
                        // settings.
                        String xmppId = pref.getString(mContext.getString(R.string.key_xmpp_account), "init");
                        savePreference(xmppId, inquiryId);
                        ret = RESULT_SUCCESS;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Returns true at the first of points 1, 2 and 3, tried in that order, that has an intensity
     * other than -1 and an address different from setting_value_none. Otherwise it returns true
     * only when the current-location point is on (0) and has both an intensity and an address.
     */
    private boolean isSetAnyPoint() {
        if (mSeismicIntensity1 != -1 && !mAddress1.equals(mContext.getText(R.string.setting_value_none))) {
            return true;
        } else if (mSeismicIntensity2 != -1 && !mAddress2.equals(mContext.getText(R.string.setting_value_none))) {
            return true;
        } else if (mSeismicIntensity3 != -1 && !mAddress3.equals(mContext.getText(R.string.setting_value_none))) {
            return true;
        } else if (mIsValidCurrentLocation == 0 && mSeismicIntensityCurrentLocation != -1 && !mAddressCurrentLocation.equals(mContext.getText(R.string.setting_value_none))) {
            return true;
        }
        return false;
    }

    /**
     * Builds the premium form. The GPS scale and municipality are replaced by "-1" when the
     * current-location point is off (1) or the stored premium flag is false, and every sound and
     * lang field is always "-1". Example: with mIsValidCurrentLocation at 1, the form carries
     * scale_gps=-1 and mun_gps=-1 whatever was passed in.
     */
    private RequestBody getRequestBody(String registrationId, String sp1, String sp2, String sp3,
                                       String spCurrent, String addr1, String addr2, String addr3,
                                       String addrCurrent, String training, String information,
                                       String earthquakeInfo, String tsunamiInfo, String receipt) {
        // A fresh instance is created only to read the premium flag from storage; its constructor
        // also reloads every setting from preferences as a side effect.
        SettingManager settingManager = new SettingManager(mContext);
        if (mIsValidCurrentLocation == 1 || !settingManager.isPremium()) {
            spCurrent = "-1";
            addrCurrent = "-1";
        }
        RequestBody rb = new FormEncodingBuilder()
                .add("deviceType", "2") // 2: Android
                .add("deviceId", registrationId)
                .add("scale_1", sp1)
                .add("scale_2", sp2)
                .add("scale_3", sp3)
                .add("scale_gps", spCurrent)
                .add("mun_1", addr1)
                .add("mun_2", addr2)
                .add("mun_3", addr3)
                .add("mun_gps", addrCurrent)
                .add("sound_1", "-1")
                .add("sound_2", "-1")
                .add("sound_3", "-1")
                .add("sound_gps", "-1")
                .add("soundHigh_1", "-1")
                .add("soundHigh_2", "-1")
                .add("soundHigh_3", "-1")
                .add("soundHigh_gps", "-1")
                .add("lang", "-1")
                .add("training", training)
                .add("information", information)
                .add("earthquakeInfo", earthquakeInfo)
                .add("tsunamiInfo", tsunamiInfo)
                .add("receipt", receipt)
                .build();
        return rb;
    }

    /**
     * Registers the base point only. The send address falls back to the display address and is
     * geocoded into mLat and mLng. Then, without a stored registration ID, the method stops with
     * RESULT_FAILURE and the new coordinates stay in memory only. Nothing is sent when the base
     * point lacks an intensity or an address, which also returns RESULT_FAILURE. Any exception,
     * including encoding or JSON errors, is caught and yields RESULT_FAILURE.
     */
    private int saveSettingRegular() {
        int ret = RESULT_FAILURE;
        try {
            // 0. 未設定の場合は住所をセット
            if (!mAddress.equals(SEND_ADDRESS_NOT_SET_JA) && !mAddress.equals(SEND_ADDRESS_NOT_SET_EN) && (mSendAddress.equals(SEND_ADDRESS_NOT_SET_JA) || mSendAddress.equals(SEND_ADDRESS_NOT_SET_EN))) {
                mSendAddress = mAddress;
            }

            GeoCoder geoCoder = new GeoCoder(mContext);

            // 1.5. 住所からgeocoding
            double[] result = geoCoder.startGeocoding(mSendAddress);
            mLat = (float) result[0];
            mLng = (float) result[1];

            // 2. Default registrationId
            String registrationId = pref.getString(KEY_REGISTRATION_ID, "init");
            if (registrationId.equals("init")) return ret;

            // 3. 地震情報登録
            if (mSeismicIntensity != -1 && !mAddress.equals(mContext.getText(R.string.setting_value_none))) {

                // 4. Formパラメータを整形
                String address = URLEncoder.encode(mSendAddress, "UTF-8");
                // Only the send address is URL-encoded. The device ID, taken from the xmpp_id
                // preference or "init", and the registration ID are appended raw, and lat and lon
                // are fixed placeholder strings.
                String device_id = pref.getString("xmpp_id", "init");
                String scale = convertSeisIntParam(mSeismicIntensity);
                String lat = "dummy";
                String lon = "dummy";
                String mun = address;
                String earthquakeInfo = convertEarthquakeInfoParam(mEarthquakeInfo);
                String tsunamiInfo = convertTsunamiInfoParam(mTsunamiInfo);
                String training = convertTrainingParam(mTraining);
                String ver = "3.6.51";
                String params = "?device_type=2&device_id=" + device_id + "&scale=" + scale + "&lat=" + lat + "&lon=" + lon + "&mun=" + mun + "&earthquakeInfo=" + earthquakeInfo + "&tsunamiInfo=" + tsunamiInfo + "&training=" + training + "&ver=" + ver + "&registrationId=" + registrationId;

                // 5. GET送信
                String strRet;
                // The request and the parsing of its response both run on the calling thread.
                HttpClient httpClient = new HttpClient();
                strRet = httpClient.getStringOnWeb(mSaveSettingUri + params);

                // 6. Response bodyから処理結果コードを取得
                if (!TextUtils.isEmpty(strRet)) {
                    // The body must be a JSON array whose first object carries xmpp_id. The value
                    // user_max returns RESULT_USER_MAX before anything is stored; any other value
                    // becomes the stored account, with an empty inquiry ID.
                    JSONTokener jt = new JSONTokener(strRet);
                    JSONArray array = new JSONArray(jt);
                    JSONObject obj = array.getJSONObject(0);
                    if (obj.getString("xmpp_id").equals("user_max")) {
                        return RESULT_USER_MAX;
                    }

                    // 7. 今回入力した情報の設定を保存
                    savePreference(obj.getString("xmpp_id"), "");
                    ret = RESULT_SUCCESS;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Writes the account value, the inquiry ID and every in-memory setting through one editor, and
     * resets should_forcing_save to false. apply updates the in-memory preferences at once and
     * writes to disk asynchronously, so a new SettingManager created right after this call sees
     * the saved values.
     */
    private void savePreference(String xmppId, String inquiryId) {
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putString(mContext.getString(R.string.key_xmpp_account), xmppId);
        prefEditor.putString(KEY_INQUIRY_ID, inquiryId);
        prefEditor.putInt(KEY_SEISMIC_INTENSITY, mSeismicIntensity);
        prefEditor.putString(KEY_ADDRESS, mAddress);
        prefEditor.putString(KEY_SEND_ADDRESS, mSendAddress);
        prefEditor.putInt(KEY_MUSIC, mMusic);
        prefEditor.putInt(KEY_MUSIC_HIGH, mMusicHigh);
        prefEditor.putFloat(KEY_LAT, mLat);
        prefEditor.putFloat(KEY_LNG, mLng);
        prefEditor.putInt(KEY_SEISMIC_INTENSITY_1, mSeismicIntensity1);
        prefEditor.putString(KEY_ADDRESS_1, mAddress1);
        prefEditor.putString(KEY_SEND_ADDRESS_1, mSendAddress1);
        prefEditor.putInt(KEY_MUSIC_1, mMusic1);
        prefEditor.putInt(KEY_MUSIC_HIGH_1, mMusicHigh1);
        prefEditor.putFloat(KEY_LAT_1, mLat1);
        prefEditor.putFloat(KEY_LNG_1, mLng1);
        prefEditor.putInt(KEY_SEISMIC_INTENSITY_2, mSeismicIntensity2);
        prefEditor.putString(KEY_ADDRESS_2, mAddress2);
        prefEditor.putString(KEY_SEND_ADDRESS_2, mSendAddress2);
        prefEditor.putInt(KEY_MUSIC_2, mMusic2);
        prefEditor.putInt(KEY_MUSIC_HIGH_2, mMusicHigh2);
        prefEditor.putFloat(KEY_LAT_2, mLat2);
        prefEditor.putFloat(KEY_LNG_2, mLng2);
        prefEditor.putInt(KEY_SEISMIC_INTENSITY_3, mSeismicIntensity3);
        prefEditor.putString(KEY_ADDRESS_3, mAddress3);
        prefEditor.putString(KEY_SEND_ADDRESS_3, mSendAddress3);
        prefEditor.putInt(KEY_MUSIC_3, mMusic3);
        prefEditor.putInt(KEY_MUSIC_HIGH_3, mMusicHigh3);
        prefEditor.putFloat(KEY_LAT_3, mLat3);
        prefEditor.putFloat(KEY_LNG_3, mLng3);
        prefEditor.putInt(KEY_IS_VALID_CURRENT_LOCATION, mIsValidCurrentLocation);
        prefEditor.putInt(KEY_SEISMIC_INTENSITY_CURRENT_LOCATION, mSeismicIntensityCurrentLocation);
        prefEditor.putString(KEY_ADDRESS_CURRENT_LOCATION, mAddressCurrentLocation);
        prefEditor.putString(KEY_SEND_ADDRESS_CURRENT_LOCATION, mSendAddressCurrentLocation);
        prefEditor.putInt(KEY_MUSIC_CURRENT_LOCATION, mMusicCurrentLocation);
        prefEditor.putInt(KEY_MUSIC_HIGH_CURRENT_LOCATION, mMusicHighCurrentLocation);
        prefEditor.putFloat(KEY_LAT_CURRENT_LOCATION, mLatCurrentLocation);
        prefEditor.putFloat(KEY_LNG_CURRENT_LOCATION, mLngCurrentLocation);
        prefEditor.putInt(KEY_VOLUME, mVolume);
        prefEditor.putInt(KEY_MANNER, mMannerMode);
        prefEditor.putInt(KEY_VIBRATOR, mVibrator);
        prefEditor.putInt(KEY_NOTICE_TYPE, mNoticeType);
        prefEditor.putInt(KEY_EARTHQUAKE_INFO, mEarthquakeInfo);
        prefEditor.putInt(KEY_TSUNAMI_INFO, mTsunamiInfo);
        prefEditor.putInt(KEY_TRAINING, mTraining);
        prefEditor.putInt(KEY_INFORMATION, mInformation);
        prefEditor.putInt(KEY_UNIVERSAL_COLOR, mUniversalColor);
        prefEditor.putBoolean("should_forcing_save", false);
        prefEditor.apply();
    }

    /**
     * Maps the stored intensity index 0 to 10 onto the decimal strings the server takes, one fixed
     * string per index. Any other value, including SEISMIC_INTENSITY_NOT_SET, yields "-1".
     * Example: index 4 gives "3.5" and index 10 gives "99.9".
     */
    private String convertSeisIntParam(final int intensity) {
        String convertedValue = "-1";
        switch (intensity) {
            case 0:
                convertedValue = "-99.9";
                break;
            case 1:
                convertedValue = "0.5";
                break;
            case 2:
                convertedValue = "1.5";
                break;
            case 3:
                convertedValue = "2.5";
                break;
            case 4:
                convertedValue = "3.5";
                break;
            case 5:
                convertedValue = "4.5";
                break;
            case 6:
                convertedValue = "5.0";
                break;
            case 7:
                convertedValue = "5.5";
                break;
            case 8:
                convertedValue = "6.0";
                break;
            case 9:
                convertedValue = "6.5";
                break;
            case 10:
                convertedValue = "99.9";
                break;
        }
        return convertedValue;
    }

    /**
     * Sends the stored flag inverted: a stored 0 becomes "1", and any other value, not just 1,
     * becomes "0". The three methods below follow the same rule.
     */
    private String convertTrainingParam(final int training) {
        if (training == 0) {
            return "1";
        }
        return "0";
    }

    /**
     * Only the premium form carries this flag; the regular query string has no information
     * parameter.
     */
    private String convertInformationParam(final int information) {
        if (information == 0) {
            return "1";
        }
        return "0";
    }

    private String convertEarthquakeInfoParam(final int earthquakeInfo) {
        if (earthquakeInfo == 0) {
            return "1";
        }
        return "0";
    }

    private String convertTsunamiInfoParam(final int tsunamiInfo) {
        if (tsunamiInfo == 0) {
            return "1";
        }
        return "0";
    }

    public int getSeismicIntensity() {
        return mSeismicIntensity;
    }

    /**
     * Setters change only the in-memory value; saveSetting must succeed before the change is
     * stored, and a new instance reads the old stored value until then.
     */
    public void setSeismicIntensity(final int seismicIntensity) {
        mSeismicIntensity = seismicIntensity;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(final String address) {
        mAddress = address;
    }

    public String getSendAddress() {
        return mSendAddress;
    }

    public void setSendAddress(final String address) {
        mSendAddress = address;
    }

    public int getMusic() {
        return mMusic;
    }

    public void setMusic(final int music) {
        mMusic = music;
    }

    public int getMusicHigh() {
        return mMusicHigh;
    }

    public void setMusicHigh(final int musicHigh) {
        mMusicHigh = musicHigh;
    }

    public float getLat() {
        return mLat;
    }

    public void setLat(final float lat) {
        mLat = lat;
    }

    public float getLng() {
        return mLng;
    }

    public void setLng(final float lng) {
        mLng = lng;
    }

    public int getSeismicIntensity1() {
        return mSeismicIntensity1;
    }

    public void setSeismicIntensity1(final int seismicIntensity1) {
        mSeismicIntensity1 = seismicIntensity1;
    }

    /**
     * Point 1 is the one startPremium fills from the base point and the one the Atp accessors use
     * for premium users.
     */
    public String getAddress1() {
        return mAddress1;
    }

    public void setAddress1(final String address1) {
        mAddress1 = address1;
    }

    public String getSendAddress1() {
        return mSendAddress1;
    }

    public void setSendAddress1(final String address1) {
        mSendAddress1 = address1;
    }

    public int getMusic1() {
        return mMusic1;
    }

    public void setMusic1(final int music1) {
        mMusic1 = music1;
    }

    public int getMusicHigh1() {
        return mMusicHigh1;
    }

    public void setMusicHigh1(final int musicHigh1) {
        mMusicHigh1 = musicHigh1;
    }

    public float getLat1() {
        return mLat1;
    }

    public void setLat1(final float lat1) {
        mLat1 = lat1;
    }

    public float getLng1() {
        return mLng1;
    }

    public void setLng1(final float lng1) {
        mLng1 = lng1;
    }

    public int getSeismicIntensity2() {
        return mSeismicIntensity2;
    }

    public void setSeismicIntensity2(final int seismicIntensity2) {
        mSeismicIntensity2 = seismicIntensity2;
    }

    public String getAddress2() {
        return mAddress2;
    }

    public void setAddress2(final String address2) {
        mAddress2 = address2;
    }

    public String getSendAddress2() {
        return mSendAddress2;
    }

    public void setSendAddress2(final String address2) {
        mSendAddress2 = address2;
    }

    public int getMusic2() {
        return mMusic2;
    }

    public void setMusic2(final int music2) {
        mMusic2 = music2;
    }

    public int getMusicHigh2() {
        return mMusicHigh2;
    }

    public void setMusicHigh2(final int musicHigh2) {
        mMusicHigh2 = musicHigh2;
    }

    public float getLat2() {
        return mLat2;
    }

    public void setLat2(final float lat2) {
        mLat2 = lat2;
    }

    public float getLng2() {
        return mLng2;
    }

    public void setLng2(final float lng2) {
        mLng2 = lng2;
    }

    public int getSeismicIntensity3() {
        return mSeismicIntensity3;
    }

    public void setSeismicIntensity3(final int seismicIntensity3) {
        mSeismicIntensity3 = seismicIntensity3;
    }

    public String getAddress3() {
        return mAddress3;
    }

    public void setAddress3(final String address3) {
        mAddress3 = address3;
    }

    public String getSendAddress3() {
        return mSendAddress3;
    }

    public void setSendAddress3(final String address3) {
        mSendAddress3 = address3;
    }

    public int getMusic3() {
        return mMusic3;
    }

    public void setMusic3(final int music3) {
        mMusic3 = music3;
    }

    public int getMusicHigh3() {
        return mMusicHigh3;
    }

    public void setMusicHigh3(final int musicHigh3) {
        mMusicHigh3 = musicHigh3;
    }

    public float getLat3() {
        return mLat3;
    }

    public void setLat3(final float lat3) {
        mLat3 = lat3;
    }

    public float getLng3() {
        return mLng3;
    }

    public void setLng3(final float lng3) {
        mLng3 = lng3;
    }

    /**
     * Returns the raw flag: 0 when the current-location point is on, 1 when it is off.
     */
    public int isValidCurrentLocation() {
        return mIsValidCurrentLocation;
    }

    public void setIsValidCurrentLocation(final int isValidCurrentLocation) {
        mIsValidCurrentLocation = isValidCurrentLocation;
    }

    /**
     * Appends the on or off resource string to the current-location label; any value other than 0
     * counts as off.
     */
    public String isValidCurrentLocationStr() {
        String record = mContext.getString(R.string.setting_current_location);
        if (mIsValidCurrentLocation == 0) {
            record += mContext.getString(R.string.on);
        } else {
            record += mContext.getString(R.string.off);
        }
        return record;
    }

    public int getSeismicIntensityCurrentLocation() {
        return mSeismicIntensityCurrentLocation;
    }

    public void setSeismicIntensityCurrentLocation(final int seismicIntensityCurrentLocation) {
        mSeismicIntensityCurrentLocation = seismicIntensityCurrentLocation;
    }

    public String getAddressCurrentLocation() {
        return mAddressCurrentLocation;
    }

    public void setAddressCurrentLocation(final String address) {
        mAddressCurrentLocation = address;
    }

    public String getSendAddressCurrentLocation() {
        return mSendAddressCurrentLocation;
    }

    public void setSendAddressCurrentLocation(final String address) {
        mSendAddressCurrentLocation = address;
    }

    public int getMusicCurrentLocation() {
        return mMusicCurrentLocation;
    }

    public void setMusicCurrentLocation(final int musicCurrentLocation) {
        mMusicCurrentLocation = musicCurrentLocation;
    }

    public int getMusicHighCurrentLocation() {
        return mMusicHighCurrentLocation;
    }

    public void setMusicHighCurrentLocation(final int musicHighCurrentLocation) {
        mMusicHighCurrentLocation = musicHighCurrentLocation;
    }

    public float getLatCurrentLocation() {
        return mLatCurrentLocation;
    }

    public void setLatCurrentLocation(final float latCurrentLocation) {
        mLatCurrentLocation = latCurrentLocation;
    }

    public float getLngCurrentLocation() {
        return mLngCurrentLocation;
    }

    public void setLngCurrentLocation(final float lngCurrentLocation) {
        mLngCurrentLocation = lngCurrentLocation;
    }

    /**
     * Tests for the FLOAT_NAN sentinel with a tolerance of 0.0001 instead of exact equality.
     * Example: -32768.0 gives true and -32767.9 gives false. A true Float.NaN also gives false,
     * since every comparison with NaN is false.
     */
    public boolean isNaN(float f) {
        return (f >= FLOAT_NAN - 0.0001 && f <= FLOAT_NAN + 0.0001);
    }

    /**
     * Same test for doubles, so a sentinel widened from float still matches.
     */
    public boolean isNaN(double d) {
        return (d >= FLOAT_NAN - 0.0001 && d <= FLOAT_NAN + 0.0001);
    }

    public int getVolume() {
        return mVolume;
    }

    public void setVolume(final int volume) {
        mVolume = volume;
    }

    public int getMannerMode() {
        return mMannerMode;
    }

    public void setMannerMode(final int mannerMode) {
        mMannerMode = mannerMode;
    }

    public int getVibrator() {
        return mVibrator;
    }

    public void setVibrator(final int vibrator) {
        mVibrator = vibrator;
    }

    public int getEarthquakeInfo() {
        return mEarthquakeInfo;
    }

    public void setEarthquakeInfo(final int earthquakeInfo) {
        mEarthquakeInfo = earthquakeInfo;
    }

    public int getTsunamiInfo() {
        return mTsunamiInfo;
    }

    public void setTsunamiInfo(final int tsunamiInfo) {
        mTsunamiInfo = tsunamiInfo;
    }

    public int getTraining() {
        return mTraining;
    }

    public void setTraining(final int training) {
        mTraining = training;
    }

    public int getInformation() {
        return mInformation;
    }

    public void setInformation(final int information) {
        mInformation = information;
    }

    public int getNoticeType() {
        return mNoticeType;
    }

    public void setNoticeType(final int noticeType) {
        mNoticeType = noticeType;
    }

    public int getUniversalColor() {
        return mUniversalColor;
    }

    public void setUniversalColor(final int universalColor) {
        mUniversalColor = universalColor;
    }

    /**
     * Assigns a value by matching the section title against the localized title strings, so the
     * caller must pass title text from the same resources and locale. value must be an Integer:
     * anything else throws ClassCastException, and null throws NullPointerException. A title that
     * matches none of them is ignored, and only option fields can be set this way, not point
     * settings.
     */
    public void setTmpSettingBySectionName(Object value, String title) {
        if (title.equals(mContext.getString(R.string.setting_volume_title))) {
            mVolume = (int) value;
        } else if (title.equals(mContext.getString(R.string.setting_manner_title))) {
            mMannerMode = (int) value;
        } else if (title.equals(mContext.getString(R.string.setting_vibrator_title))) {
            mVibrator = (int) value;
        } else if (title.equals(mContext.getString(R.string.setting_notice_type_title))) {
            mNoticeType = (int) value;
        } else if (title.equals(mContext.getString(R.string.setting_earthquake_information_title))) {
            mEarthquakeInfo = (int) value;
        } else if (title.equals(mContext.getString(R.string.setting_tsunami_information_title))) {
            mTsunamiInfo = (int) value;
        } else if (title.equals(mContext.getString(R.string.setting_training_title))) {
            mTraining = (int) value;
        } else if (title.equals(mContext.getString(R.string.setting_information_title))) {
            mInformation = (int) value;
        } else if (title.equals(mContext.getString(R.string.setting_universal_color_title))) {
            mUniversalColor = (int) value;
        }
    }

    /**
     * Read from storage on every call, so it reflects setIsPremium as soon as that has applied.
     */
    public boolean isPremium() {
        return pref.getBoolean(KEY_IS_PREMIUM, false);
    }

    /**
     * Order matters here. The base point is copied into point 1 before the base fields are reset,
     * and both changes are applied before the premium flag is set, so a reader who sees the flag
     * also sees point 1 filled. The registration made for the base point is then removed in the
     * background.
     */
    public void startPremium() {
        // Preferenceにコピー
        SharedPreferences.Editor prefEditor = pref.edit();

        mSeismicIntensity1 = mSeismicIntensity;
        mAddress1 = mAddress;
        mSendAddress1 = mSendAddress;
        mMusic1 = mMusic;
        mMusicHigh1 = mMusicHigh;
        mLat1 = mLat;
        mLng1 = mLng;
        prefEditor.putInt(KEY_SEISMIC_INTENSITY_1, mSeismicIntensity1);
        prefEditor.putString(KEY_ADDRESS_1, mAddress1);
        prefEditor.putString(KEY_SEND_ADDRESS_1, mSendAddress1);
        prefEditor.putInt(KEY_MUSIC_1, mMusic1);
        prefEditor.putInt(KEY_MUSIC_HIGH_1, mMusicHigh1);
        prefEditor.putFloat(KEY_LAT_1, mLat1);
        prefEditor.putFloat(KEY_LNG_1, mLng1);

        // The base point is cleared with the Japanese not-set literal as its send address and
        // FLOAT_NAN coordinates, the same values loadSetting treats as unset.
        mSeismicIntensity = -1;
        mAddress = mContext.getString(R.string.setting_value_none);
        mSendAddress = SEND_ADDRESS_NOT_SET_JA;
        mMusic = 0;
        mMusicHigh = 0;
        mLat = FLOAT_NAN;
        mLng = FLOAT_NAN;
        prefEditor.putInt(KEY_SEISMIC_INTENSITY, mSeismicIntensity);
        prefEditor.putString(KEY_ADDRESS, mAddress);
        prefEditor.putString(KEY_SEND_ADDRESS, mSendAddress);
        prefEditor.putInt(KEY_MUSIC, mMusic);
        prefEditor.putInt(KEY_MUSIC_HIGH, mMusicHigh);
        prefEditor.putFloat(KEY_LAT, mLat);
        prefEditor.putFloat(KEY_LNG, mLng);

        prefEditor.apply();

        // Update isPremium with true
        setIsPremium(true);
        // AsyncClient runs removeSettingRegular off the main thread and schedules the retry alarm
        // when it returns false.
        new AsyncClient().execute();
    }

    /**
     * Asks the server to drop the registration stored under the registration ID and returns the
     * result of HttpClient.get as it is. Returns false without a request when no ID is stored, and
     * false when the request throws.
     */
    public boolean removeSettingRegular() {
        // 1. Tokenをプリファレンスから抜き出す
        String oldToken = pref.getString(KEY_REGISTRATION_ID, "init");

        if (!oldToken.equals("init")) {
            String url = mRemoveSettingUri + "?deviceId=" + oldToken;
            HttpClient httpClient = new HttpClient();
            try {
                return httpClient.get(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Schedules RemovalSettingService as a wall-clock wakeup alarm one hour later: now plus 60 *
     * 60 * 1000 = 3,600,000 ms. The same service intent and request code 0 are used each time, so
     * a new call replaces any alarm already pending for it. From API 23 the alarm may also fire
     * while the device is idle, and the pending intent is made immutable.
     */
    public void setAlermToStartServiceToRemoveSettingRegular() {
        long now = System.currentTimeMillis();
        Intent intent = new Intent(mContext, RemovalSettingService.class);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //API23以降 Doze Mode対応
            pendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getService(mContext, 0, intent, 0);
        }
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //API23以降 Doze Mode対応
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, now + 60 * 60 * 1000, pendingIntent);
        } else {
            am.setExact(AlarmManager.RTC_WAKEUP, now + 60 * 60 * 1000, pendingIntent);
        }
    }

    /**
     * Cancels the location job first. It then clears points 1 to 3 and the current-location point,
     * turned off with 1, in one editor, removes the purchase token and the acknowledgement retry
     * keys, applies, and finally stores the premium flag as false. The base point and the
     * registration ID are left unchanged.
     */
    public void expirePremium() {

        // RegistrationIdは変えずに、地震通知登録を削除する
        LocationJobService.cancelJob(mContext);

        SharedPreferences.Editor prefEditor = pref.edit();

        // 1. 座標1、2、3をクリア
        mSeismicIntensity1 = -1;
        // Each numbered point is reset to the same unset values startPremium gives the base point.
        mAddress1 = mContext.getString(R.string.setting_value_none);
        mSendAddress1 = SEND_ADDRESS_NOT_SET_JA;
        mMusic1 = 0;
        mMusicHigh1 = 0;
        mLat1 = FLOAT_NAN;
        mLng1 = FLOAT_NAN;
        prefEditor.putInt(KEY_SEISMIC_INTENSITY_1, mSeismicIntensity1);
        prefEditor.putString(KEY_ADDRESS_1, mAddress1);
        prefEditor.putString(KEY_SEND_ADDRESS_1, mSendAddress1);
        prefEditor.putInt(KEY_MUSIC_1, mMusic1);
        prefEditor.putInt(KEY_MUSIC_HIGH_1, mMusicHigh1);
        prefEditor.putFloat(KEY_LAT_1, mLat1);
        prefEditor.putFloat(KEY_LNG_1, mLng1);

        mSeismicIntensity2 = -1;
        mAddress2 = mContext.getString(R.string.setting_value_none);
        mSendAddress2 = SEND_ADDRESS_NOT_SET_JA;
        mMusic2 = 0;
        mMusicHigh2 = 0;
        mLat2 = FLOAT_NAN;
        mLng2 = FLOAT_NAN;
        prefEditor.putInt(KEY_SEISMIC_INTENSITY_2, mSeismicIntensity2);
        prefEditor.putString(KEY_ADDRESS_2, mAddress2);
        prefEditor.putString(KEY_SEND_ADDRESS_2, mSendAddress2);
        prefEditor.putInt(KEY_MUSIC_2, mMusic2);
        prefEditor.putInt(KEY_MUSIC_HIGH_2, mMusicHigh2);
        prefEditor.putFloat(KEY_LAT_2, mLat2);
        prefEditor.putFloat(KEY_LNG_2, mLng2);

        mSeismicIntensity3 = -1;
        mAddress3 = mContext.getString(R.string.setting_value_none);
        mSendAddress3 = SEND_ADDRESS_NOT_SET_JA;
        mMusic3 = 0;
        mMusicHigh3 = 0;
        mLat3 = FLOAT_NAN;
        mLng3 = FLOAT_NAN;
        prefEditor.putInt(KEY_SEISMIC_INTENSITY_3, mSeismicIntensity3);
        prefEditor.putString(KEY_ADDRESS_3, mAddress3);
        prefEditor.putString(KEY_SEND_ADDRESS_3, mSendAddress3);
        prefEditor.putInt(KEY_MUSIC_3, mMusic3);
        prefEditor.putInt(KEY_MUSIC_HIGH_3, mMusicHigh3);
        prefEditor.putFloat(KEY_LAT_3, mLat3);
        prefEditor.putFloat(KEY_LNG_3, mLng3);

        // 2.5. 現在地をクリア
        mIsValidCurrentLocation = 1;
        mSeismicIntensityCurrentLocation = -1;
        mAddressCurrentLocation = mContext.getString(R.string.setting_value_none);
        mSendAddressCurrentLocation = SEND_ADDRESS_NOT_SET_JA;
        mMusicCurrentLocation = 0;
        mMusicHighCurrentLocation = 0;
        mLatCurrentLocation = FLOAT_NAN;
        mLngCurrentLocation = FLOAT_NAN;
        prefEditor.putInt(KEY_IS_VALID_CURRENT_LOCATION, mIsValidCurrentLocation);
        prefEditor.putInt(KEY_SEISMIC_INTENSITY_CURRENT_LOCATION, mSeismicIntensityCurrentLocation);
        prefEditor.putString(KEY_ADDRESS_CURRENT_LOCATION, mAddressCurrentLocation);
        prefEditor.putString(KEY_SEND_ADDRESS_CURRENT_LOCATION, mSendAddressCurrentLocation);
        prefEditor.putInt(KEY_MUSIC_CURRENT_LOCATION, mMusicCurrentLocation);
        prefEditor.putInt(KEY_MUSIC_HIGH_CURRENT_LOCATION, mMusicHighCurrentLocation);
        prefEditor.putFloat(KEY_LAT_CURRENT_LOCATION, mLatCurrentLocation);
        prefEditor.putFloat(KEY_LNG_CURRENT_LOCATION, mLngCurrentLocation);

        // InAppPurchaseに関連した項目を削除する
        prefEditor.remove(KEY_INAPP_PURCHASE_TOKEN);
        prefEditor.remove(KEY_ACK_RETRY_COUNT);
        prefEditor.remove(KEY_ACK_LAST_ATTEMPT);

        prefEditor.apply();

        // Update isPremium with false
        setIsPremium(false);
    }

    /**
     * Uses its own editor and apply; callers run it after their own apply so that the flag changes
     * last.
     */
    private void setIsPremium(boolean isPremium) {
        // Preferenceにコピー
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putBoolean(KEY_IS_PREMIUM, isPremium);
        prefEditor.apply();
    }

    /**
     * Inner task bound to this instance: doInBackground runs the removal request on a worker
     * thread, and onPostExecute runs on the main thread. It takes no parameters from execute.
     */
    class AsyncClient extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            return removeSettingRegular();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A false result leads to a retry alarm an hour later, whether it came from no stored
            // ID, a failed request or an exception.
            if (!result) {
                setAlermToStartServiceToRemoveSettingRegular();
            }
        }
    }

    /**
     * Routes the address to the active plan: point 1 when premium, the base point otherwise. The
     * two setters below follow the same rule.
     */
    public String getAddressAtp() {
        if (isPremium()) {
            return getAddress1();
        } else {
            return getAddress();
        }
    }

    public void setAddressAtp(String address) {
        if (isPremium()) {
            setAddress1(address);
        } else {
            setAddress(address);
        }
    }

    public void setSendAddressAtp(String address) {
        if (isPremium()) {
            setSendAddress1(address);
        } else {
            setSendAddress(address);
        }
    }

    /**
     * Picks the address to show. For premium users that is the first of points 1, 2 and 3 whose
     * address differs from setting_value_none, then the current-location address if that point is
     * on (0). Regular users, and premium users with nothing set, get the base address. Example: a
     * premium user with point 1 unset and point 2 set gets point 2's address.
     */
    public String getAddressDemonstration() {
        if (isPremium()) {
            if (!getAddress1().equals(mContext.getText(R.string.setting_value_none).toString())) {
                return getAddress1();
            }
            if (!getAddress2().equals(mContext.getText(R.string.setting_value_none).toString())) {
                return getAddress2();
            }
            if (!getAddress3().equals(mContext.getText(R.string.setting_value_none).toString())) {
                return getAddress3();
            }
            if (isValidCurrentLocation() == 0) {
                return getAddressCurrentLocation();
            }
        }
        return getAddress();
    }

    /**
     * Same order as getAddressDemonstration, returning the pin drawable for the chosen point; the
     * default pin covers regular users and premium users with nothing set.
     */
    public int getIconDemonstration() {
        if (isPremium()) {
            if (!getAddress1().equals(mContext.getText(R.string.setting_value_none).toString())) {
                return R.drawable.homepin2_01;
            }
            if (!getAddress2().equals(mContext.getText(R.string.setting_value_none).toString())) {
                return R.drawable.homepin2_02;
            }
            if (!getAddress3().equals(mContext.getText(R.string.setting_value_none).toString())) {
                return R.drawable.homepin2_03;
            }
            if (isValidCurrentLocation() == 0) {
                return R.drawable.icon_map_preplace;
            }
        }
        return R.drawable.homepin2_04default;
    }

    /**
     * Same order again, returning the chosen point's regular music index rather than its high one.
     */
    public int getMusicDemonstration() {
        if (isPremium()) {
            if (!getAddress1().equals(mContext.getText(R.string.setting_value_none).toString())) {
                return getMusic1();
            }
            if (!getAddress2().equals(mContext.getText(R.string.setting_value_none).toString())) {
                return getMusic2();
            }
            if (!getAddress3().equals(mContext.getText(R.string.setting_value_none).toString())) {
                return getMusic3();
            }
            if (isValidCurrentLocation() == 0) {
                return getMusicCurrentLocation();
            }
        }
        return getMusic();
    }
}
