-- The asset database that util/DatabaseHelper copies from assets/yurekurudb.sqlite into the app's
-- database "mydb". The build makes it with: sqlite3 target/assets/yurekurudb.sqlite < src/main/db/yurekurudb.sql
-- A small real sample: a few prefectures, epicenters and one tsunami forecast region.

-- Same as DatabaseHelper.sVersion.
PRAGMA user_version = 13;

-- Address picker levels (MunicipalityListActivity, ui/Utility.sCheckAddress, util/Utility.checkAddress).
-- Level 0: regions. The picker takes the id as list position + 1, so ids run 1..11 with
-- Hokkaido first and Okinawa last (those two skip level 1 with MunicipalityID_1 = 1).
CREATE TABLE Municipality_0 (
    MunicipalityID_0 INTEGER,
    MunicipalityName TEXT,
    MunicipalityName_en TEXT,
    PRIMARY KEY (MunicipalityID_0)
);
-- Level 1: prefectures, numbered within their region.
CREATE TABLE Municipality_1 (
    MunicipalityID_0 INTEGER,
    MunicipalityID_1 INTEGER,
    MunicipalityName TEXT,
    MunicipalityName_en TEXT,
    PRIMARY KEY (MunicipalityID_0, MunicipalityID_1)
);
-- Level 2: cities, Tokyo's special wards and counties (郡), numbered within their prefecture.
CREATE TABLE Municipality_2 (
    MunicipalityID_0 INTEGER,
    MunicipalityID_1 INTEGER,
    MunicipalityID_2 INTEGER,
    MunicipalityName TEXT,
    MunicipalityName_en TEXT,
    PRIMARY KEY (MunicipalityID_0, MunicipalityID_1, MunicipalityID_2)
);
-- Level 3: wards of designated cities and towns/villages of counties.
CREATE TABLE Municipality_3 (
    MunicipalityID_0 INTEGER,
    MunicipalityID_1 INTEGER,
    MunicipalityID_2 INTEGER,
    MunicipalityID_3 INTEGER,
    MunicipalityName TEXT,
    MunicipalityName_en TEXT,
    PRIMARY KEY (MunicipalityID_0, MunicipalityID_1, MunicipalityID_2, MunicipalityID_3)
);
-- Full Japanese address as the picker builds it (level names joined) -> municipality id sent to
-- the server (MunicipalityManager.getIdFromJpName). The id is the local government code (JIS X 0402,
-- five digits without the check digit).
CREATE TABLE Municipality (
    MunicipalityID INTEGER,
    MunicipalityName TEXT,
    PRIMARY KEY (MunicipalityID)
);

INSERT INTO Municipality_0 (MunicipalityID_0, MunicipalityName, MunicipalityName_en) VALUES
    (1, '北海道', 'Hokkaido'),
    (2, '東北', 'Tohoku'),
    (3, '関東', 'Kanto'),
    (4, '甲信越', 'Koshinetsu'),
    (5, '北陸', 'Hokuriku'),
    (6, '東海', 'Tokai'),
    (7, '近畿', 'Kinki'),
    (8, '中国', 'Chugoku'),
    (9, '四国', 'Shikoku'),
    (10, '九州', 'Kyushu'),
    (11, '沖縄', 'Okinawa');

INSERT INTO Municipality_1 (MunicipalityID_0, MunicipalityID_1, MunicipalityName, MunicipalityName_en) VALUES
    (1, 1, '北海道', 'Hokkaido'),
    (2, 2, '岩手県', 'Iwate'),
    (2, 3, '宮城県', 'Miyagi'),
    (3, 6, '東京都', 'Tokyo'),
    (6, 2, '静岡県', 'Shizuoka'),
    (10, 1, '福岡県', 'Fukuoka'),
    (11, 1, '沖縄県', 'Okinawa');

INSERT INTO Municipality_2 (MunicipalityID_0, MunicipalityID_1, MunicipalityID_2, MunicipalityName, MunicipalityName_en) VALUES
    (1, 1, 1, '札幌市', 'Sapporo'),
    (1, 1, 2, '函館市', 'Hakodate'),
    (2, 2, 1, '盛岡市', 'Morioka'),
    (2, 2, 2, '宮古市', 'Miyako'),
    (2, 2, 3, '滝沢市', 'Takizawa'),
    (2, 2, 4, '岩手郡', 'Iwate-gun'),
    (2, 3, 1, '仙台市', 'Sendai'),
    (2, 3, 2, '石巻市', 'Ishinomaki'),
    (2, 3, 3, '富谷市', 'Tomiya'),
    (2, 3, 4, '黒川郡', 'Kurokawa-gun'),
    (3, 6, 1, '千代田区', 'Chiyoda-ku'),
    (3, 6, 2, '中央区', 'Chuo-ku'),
    (3, 6, 3, '港区', 'Minato-ku'),
    (3, 6, 4, '新宿区', 'Shinjuku-ku'),
    (3, 6, 5, '八王子市', 'Hachioji'),
    (6, 2, 1, '静岡市', 'Shizuoka'),
    (6, 2, 2, '沼津市', 'Numazu'),
    (6, 2, 3, '熱海市', 'Atami'),
    (10, 1, 1, '福岡市', 'Fukuoka'),
    (10, 1, 2, '久留米市', 'Kurume'),
    (10, 1, 3, '那珂川市', 'Nakagawa'),
    (11, 1, 1, '那覇市', 'Naha'),
    (11, 1, 2, '沖縄市', 'Okinawa');

INSERT INTO Municipality_3 (MunicipalityID_0, MunicipalityID_1, MunicipalityID_2, MunicipalityID_3, MunicipalityName, MunicipalityName_en) VALUES
    (1, 1, 1, 1, '中央区', 'Chuo-ku'),
    (1, 1, 1, 2, '北区', 'Kita-ku'),
    (2, 2, 4, 1, '雫石町', 'Shizukuishi'),
    (2, 2, 4, 2, '葛巻町', 'Kuzumaki'),
    (2, 3, 1, 1, '青葉区', 'Aoba-ku'),
    (2, 3, 1, 2, '宮城野区', 'Miyagino-ku'),
    (2, 3, 1, 3, '若林区', 'Wakabayashi-ku'),
    (2, 3, 1, 4, '太白区', 'Taihaku-ku'),
    (2, 3, 1, 5, '泉区', 'Izumi-ku'),
    (2, 3, 4, 1, '大和町', 'Taiwa'),
    (2, 3, 4, 2, '大郷町', 'Osato'),
    (2, 3, 4, 3, '大衡村', 'Ohira'),
    (6, 2, 1, 1, '葵区', 'Aoi-ku'),
    (6, 2, 1, 2, '駿河区', 'Suruga-ku'),
    (6, 2, 1, 3, '清水区', 'Shimizu-ku'),
    (10, 1, 1, 1, '東区', 'Higashi-ku'),
    (10, 1, 1, 2, '博多区', 'Hakata-ku'),
    (10, 1, 1, 3, '中央区', 'Chuo-ku');

INSERT INTO Municipality (MunicipalityID, MunicipalityName) VALUES
    (1101, '北海道札幌市中央区'),
    (1102, '北海道札幌市北区'),
    (1202, '北海道函館市'),
    (3201, '岩手県盛岡市'),
    (3202, '岩手県宮古市'),
    (3216, '岩手県滝沢市'),
    (3301, '岩手県岩手郡雫石町'),
    (3302, '岩手県岩手郡葛巻町'),
    (4101, '宮城県仙台市青葉区'),
    (4102, '宮城県仙台市宮城野区'),
    (4103, '宮城県仙台市若林区'),
    (4104, '宮城県仙台市太白区'),
    (4105, '宮城県仙台市泉区'),
    (4202, '宮城県石巻市'),
    (4216, '宮城県富谷市'),
    (4421, '宮城県黒川郡大和町'),
    (4422, '宮城県黒川郡大郷町'),
    (4424, '宮城県黒川郡大衡村'),
    (13101, '東京都千代田区'),
    (13102, '東京都中央区'),
    (13103, '東京都港区'),
    (13104, '東京都新宿区'),
    (13201, '東京都八王子市'),
    (22101, '静岡県静岡市葵区'),
    (22102, '静岡県静岡市駿河区'),
    (22103, '静岡県静岡市清水区'),
    (22203, '静岡県沼津市'),
    (22205, '静岡県熱海市'),
    (40131, '福岡県福岡市東区'),
    (40132, '福岡県福岡市博多区'),
    (40133, '福岡県福岡市中央区'),
    (40203, '福岡県久留米市'),
    (40231, '福岡県那珂川市'),
    (47201, '沖縄県那覇市'),
    (47211, '沖縄県沖縄市');

-- Epicenter names by JMA epicenter code, with one column per app language
-- (util/Utility.changeEpicenter/getEpicenter, ui/Utility.sChangeEpicenter, SeisInfoListFragment).
CREATE TABLE epicenter (
    EpiCenterID INTEGER,
    EpiCenterCode TEXT,
    EpiCenterName TEXT,
    EpiCenterName_en TEXT,
    EpiCenterName_ko TEXT,
    EpiCenterName_zh TEXT,
    EpiCenterName_es TEXT,
    EpiCenterName_pt TEXT,
    PRIMARY KEY (EpiCenterID)
);

INSERT INTO epicenter (EpiCenterID, EpiCenterCode, EpiCenterName, EpiCenterName_en, EpiCenterName_ko, EpiCenterName_zh, EpiCenterName_es, EpiCenterName_pt) VALUES
    (1, '211', '岩手県沿岸南部', 'Southern Coast of Iwate Prefecture', '이와테현 연안 남부', '岩手县沿岸南部', 'Costa sur de la prefectura de Iwate', 'Costa sul da província de Iwate'),
    (2, '222', '宮城県中部', 'Central Miyagi Prefecture', '미야기현 중부', '宫城县中部', 'Centro de la prefectura de Miyagi', 'Centro da província de Miyagi'),
    (3, '287', '宮城県沖', 'Off the Coast of Miyagi Prefecture', '미야기현 앞바다', '宫城县近海', 'Frente a la costa de la prefectura de Miyagi', 'Ao largo da costa da província de Miyagi'),
    (4, '288', '三陸沖', 'Off the Coast of Sanriku', '산리쿠 앞바다', '三陆近海', 'Frente a la costa de Sanriku', 'Ao largo da costa de Sanriku'),
    (5, '350', '東京都２３区', 'Tokyo 23 Wards', '도쿄도 23구', '东京都23区', 'Los 23 distritos de Tokio', 'Os 23 distritos de Tóquio'),
    (6, '441', '静岡県東部', 'Eastern Shizuoka Prefecture', '시즈오카현 동부', '静冈县东部', 'Este de la prefectura de Shizuoka', 'Leste da província de Shizuoka'),
    (7, '485', '駿河湾', 'Suruga Bay', '스루가만', '骏河湾', 'Bahía de Suruga', 'Baía de Suruga'),
    (8, '710', '福岡県福岡地方', 'Fukuoka Region, Fukuoka Prefecture', '후쿠오카현 후쿠오카 지방', '福冈县福冈地区', 'Región de Fukuoka, prefectura de Fukuoka', 'Região de Fukuoka, província de Fukuoka'),
    (9, '796', '福岡県北西沖', 'Off the Northwest Coast of Fukuoka Prefecture', '후쿠오카현 북서쪽 앞바다', '福冈县西北近海', 'Frente a la costa noroeste de la prefectura de Fukuoka', 'Ao largo da costa noroeste da província de Fukuoka');

-- Tsunami forecast regions by JMA code, with one column per app language (SeisInfoDetailFragment).
CREATE TABLE WarningRegion (
    WarningRegionID INTEGER,
    WarningRegionName TEXT,
    WarningRegionName_en TEXT,
    WarningRegionName_ko TEXT,
    WarningRegionName_zh TEXT,
    WarningRegionName_es TEXT,
    WarningRegionName_pt TEXT,
    PRIMARY KEY (WarningRegionID)
);

INSERT INTO WarningRegion (WarningRegionID, WarningRegionName, WarningRegionName_en, WarningRegionName_ko, WarningRegionName_zh, WarningRegionName_es, WarningRegionName_pt) VALUES
    (220, '宮城県', 'Miyagi Prefecture', '미야기현', '宫城县', 'Prefectura de Miyagi', 'Província de Miyagi');

-- Coastline of each region, drawn as polylines: rows in LineID, PointID order, a new line
-- starting where PointID is 1 (SeisInfoDetailFragment.getCoastLineLatLng).
CREATE TABLE DrawLinePoint (
    regionID INTEGER,
    LineID INTEGER,
    PointID INTEGER,
    latitude REAL,
    longitude REAL,
    PRIMARY KEY (regionID, LineID, PointID)
);

-- 宮城県: the mainland coast from the Iwate border to the Fukushima border, and Kinkasan island.
INSERT INTO DrawLinePoint (regionID, LineID, PointID, latitude, longitude) VALUES
    (220, 1, 1, 38.990, 141.670),
    (220, 1, 2, 38.905, 141.620),
    (220, 1, 3, 38.780, 141.530),
    (220, 1, 4, 38.670, 141.450),
    (220, 1, 5, 38.540, 141.500),
    (220, 1, 6, 38.400, 141.520),
    (220, 1, 7, 38.300, 141.500),
    (220, 1, 8, 38.420, 141.300),
    (220, 1, 9, 38.330, 141.030),
    (220, 1, 10, 38.270, 141.000),
    (220, 1, 11, 38.170, 140.960),
    (220, 1, 12, 37.990, 140.920),
    (220, 1, 13, 37.890, 140.950),
    (220, 2, 1, 38.310, 141.555),
    (220, 2, 2, 38.295, 141.575),
    (220, 2, 3, 38.285, 141.555),
    (220, 2, 4, 38.300, 141.545),
    (220, 2, 5, 38.310, 141.555);

-- Epicenter name translations (model/Translation.get, called from MenuActivity and
-- EarthquakeInfoNoticeDialog): select <epicenter_to> from <epicenter_tbl> where <epicenter_from> = ?
-- with the strings epicenter_tbl = Translation, epicenter_from = ja, epicenter_to = ja / en (values-en).
CREATE TABLE Translation (
    ja TEXT,
    en TEXT
);

INSERT INTO Translation (ja, en) VALUES
    ('岩手県沿岸南部', 'Southern Coast of Iwate Prefecture'),
    ('宮城県中部', 'Central Miyagi Prefecture'),
    ('宮城県沖', 'Off the Coast of Miyagi Prefecture'),
    ('三陸沖', 'Off the Coast of Sanriku'),
    ('東京都２３区', 'Tokyo 23 Wards'),
    ('静岡県東部', 'Eastern Shizuoka Prefecture'),
    ('駿河湾', 'Suruga Bay'),
    ('福岡県福岡地方', 'Fukuoka Region, Fukuoka Prefecture'),
    ('福岡県北西沖', 'Off the Northwest Coast of Fukuoka Prefecture'),
    ('石川県能登地方', 'Noto Region, Ishikawa Prefecture');
