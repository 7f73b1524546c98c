package com.obtazo.nemo.regist;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Countries with their international calling codes, named in the device's language. Each entry is a
 * map with the keys "countryName", "countryCode" (calling code digits, no '+') and "countryIso"
 * (ISO 3166 alpha-2).
 */
public final class CountryNameRegionCodeUtils {

  private static final String COUNTRY_NAME = "countryName";
  private static final String COUNTRY_CODE = "countryCode";
  private static final String COUNTRY_ISO = "countryIso";

  /** ISO 3166 alpha-2 code followed by the calling code, one country a word. */
  private static final String CALLING_CODES =
      "AD376 AE971 AF93 AG1 AI1 AL355 AM374 AO244 AR54 AS1 AT43 AU61 AW297 AZ994 BA387 BB1 BD880 " +
      "BE32 BF226 BG359 BH973 BI257 BJ229 BM1 BN673 BO591 BR55 BS1 BT975 BW267 BY375 BZ501 CA1 " +
      "CD243 CF236 CG242 CH41 CI225 CK682 CL56 CM237 CN86 CO57 CR506 CU53 CV238 CY357 CZ420 DE49 " +
      "DJ253 DK45 DM1 DO1 DZ213 EC593 EE372 EG20 ER291 ES34 ET251 FI358 FJ679 FM691 FO298 FR33 " +
      "GA241 GB44 GD1 GE995 GF594 GH233 GI350 GL299 GM220 GN224 GP590 GQ240 GR30 GT502 GU1 GW245 " +
      "GY592 HK852 HN504 HR385 HT509 HU36 ID62 IE353 IL972 IN91 IQ964 IR98 IS354 IT39 JM1 JO962 " +
      "JP81 KE254 KG996 KH855 KI686 KM269 KN1 KP850 KR82 KW965 KY1 KZ7 LA856 LB961 LC1 LI423 " +
      "LK94 LR231 LS266 LT370 LU352 LV371 LY218 MA212 MC377 MD373 ME382 MG261 MH692 MK389 ML223 " +
      "MM95 MN976 MO853 MP1 MQ596 MR222 MS1 MT356 MU230 MV960 MW265 MX52 MY60 MZ258 NA264 NC687 " +
      "NE227 NG234 NI505 NL31 NO47 NP977 NR674 NZ64 OM968 PA507 PE51 PF689 PG675 PH63 PK92 PL48 " +
      "PR1 PS970 PT351 PW680 PY595 QA974 RE262 RO40 RS381 RU7 RW250 SA966 SB677 SC248 SD249 SE46 " +
      "SG65 SI386 SK421 SL232 SM378 SN221 SO252 SR597 SS211 ST239 SV503 SY963 SZ268 TC1 TD235 " +
      "TG228 TH66 TJ992 TL670 TM993 TN216 TO676 TR90 TT1 TV688 TW886 TZ255 UA380 UG256 US1 UY598 " +
      "UZ998 VC1 VE58 VG1 VI1 VN84 VU678 WS685 YE967 ZA27 ZM260 ZW263 ";

  private static CountryNameRegionCodeUtils instance;

  private final Map<String, Map<String, String>> dataByIso = new HashMap<>();
  private final List<Map<String, String>> dataList = new ArrayList<>();

  private CountryNameRegionCodeUtils() {
    Locale locale = Locale.getDefault();
    for (String entry : CALLING_CODES.trim().split(" +")) {
      String iso = entry.substring(0, 2);
      Map<String, String> data = new HashMap<>();
      data.put(COUNTRY_ISO, iso);
      data.put(COUNTRY_CODE, entry.substring(2));
      data.put(COUNTRY_NAME, new Locale("", iso).getDisplayCountry(locale));
      dataByIso.put(iso, data);
      dataList.add(data);
    }
    final Collator collator = Collator.getInstance(locale);
    Collections.sort(dataList, new Comparator<Map<String, String>>() {
      @Override
      public int compare(Map<String, String> lhs, Map<String, String> rhs) {
        return collator.compare(lhs.get(COUNTRY_NAME), rhs.get(COUNTRY_NAME));
      }
    });
  }

  public static synchronized CountryNameRegionCodeUtils getInstance() {
    if (instance == null) {
      instance = new CountryNameRegionCodeUtils();
    }
    return instance;
  }

  /**
   * @return the entry of the country with this ISO 3166 code (upper case), or an empty map.
   */
  public Map<String, String> getData(String countryIso) {
    Map<String, String> data = dataByIso.get(countryIso);
    return data == null ? Collections.<String, String>emptyMap() : data;
  }

  /**
   * @return every country, ordered by name.
   */
  public List<Map<String, String>> getDataList() {
    return dataList;
  }

  /**
   * @return the countries whose name contains key, ignoring case, or whose calling code starts
   *     with key (a leading '+' is ignored).
   */
  public List<Map<String, String>> filterDataList(String key) {
    String lowerKey = key.trim().toLowerCase(Locale.getDefault());
    String code = lowerKey.startsWith("+") ? lowerKey.substring(1) : lowerKey;
    List<Map<String, String>> result = new ArrayList<>();
    for (Map<String, String> data : dataList) {
      if (data.get(COUNTRY_NAME).toLowerCase(Locale.getDefault()).contains(lowerKey)
          || (!code.isEmpty() && data.get(COUNTRY_CODE).startsWith(code))) {
        result.add(data);
      }
    }
    return result;
  }

  /**
   * @return the ISO 3166 code of the country with this name, or null.
   */
  public String getCountryCodeIso3166ByCountryName(String countryName) {
    for (Map<String, String> data : dataList) {
      if (data.get(COUNTRY_NAME).equals(countryName)) {
        return data.get(COUNTRY_ISO);
      }
    }
    return null;
  }
}
