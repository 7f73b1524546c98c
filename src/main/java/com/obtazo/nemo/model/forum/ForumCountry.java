/*
 * Enumerates the forum's country groupings, each with a native display name and, for grouped
 * entries, the two-letter country codes it covers. belong maps a constant name to a value, while
 * resolveClientCountry maps raw country codes onto the client-supported subset through member
 * codes; both fall back to GLOBAL. Static lists fix which values each feature offers.
 */
package com.obtazo.nemo.model.forum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum ForumCountry {
  GLOBAL("Global"),
  TW("台灣"),
  US("United States"),
  JP("日本"),
  HK("香港"),
  CN("中国"),
  @Deprecated MY("Malaysia"),
  TH("ประเทศไทย"),
  DE("Deutschland"),
  FR("France"),
  ID("Indonesia"),
  IT("Italia"),
  KR("한국"),
  TR("Türkiye"),
  RU("Россия"),
  ARAB(Arrays.asList("DZ", "BH", "KM", "DJ", "EG", "IQ", "JO", "KW", "LB", "LY", "MR", "MA", "OM", "QA", "SA", "SO", "PS", "SD", "SY", "TN", "AE", "YE"), "الوطن العربي"),
  MYSG(Arrays.asList("MY", "SG"), "SG & MY"),
  PH("Philippines");

  @Deprecated
  private static final List<ForumCountry> SERVER_SUPPORTED = Arrays.asList(TW, TH);
  /**
   * Fixed-size lists shared by all callers and returned directly by the list methods, so callers
   * must not modify them.
   */
  private static final List<ForumCountry> CLIENT_SUPPORTED = Arrays.asList(GLOBAL, TW, TH, JP, ARAB, MYSG, PH);
  private static final List<ForumCountry> STORE_CHART_COUNTRIES = Arrays.asList(TW, TH, MYSG, PH);

  private final List<String> memberCodes;
  private final String nativeName;

  ForumCountry(String nativeName) {
    this(Collections.<String>emptyList(), nativeName);
  }

  ForumCountry(List<String> memberCodes, String nativeName) {
    this.memberCodes = memberCodes;
    this.nativeName = nativeName;
  }

  /**
   * Matches only constant names, case-insensitively, and never member codes: belong("sg") gives
   * GLOBAL while resolveClientCountry("sg") gives MYSG; null or unknown input also gives GLOBAL.
   */
  public static ForumCountry belong(String iso3166_1_alpha_2_or_forumCountryName) {
    for (ForumCountry item : values()) {
      if (item.name().equalsIgnoreCase(iso3166_1_alpha_2_or_forumCountryName)) {
        return item;
      }
    }
    return GLOBAL;
  }

  @Deprecated
  public static List<ForumCountry> listServerSupported() {
    return SERVER_SUPPORTED;
  }

  public static List<ForumCountry> listClientSupported() {
    return CLIENT_SUPPORTED;
  }

  public static List<ForumCountry> listStoreChartCountries() {
    return STORE_CHART_COUNTRIES;
  }

  /**
   * Returns a new list of every value except MY.
   */
  public static List<ForumCountry> listAllExcludeDeprecated() {
    List<ForumCountry> all = new ArrayList<ForumCountry>();
    for (ForumCountry forumCountry : values()) {
      if (forumCountry != MY) {
        all.add(forumCountry);
      }
    }
    return all;
  }

  /**
   * Tries the codes in argument order and, for each code, the client list in its order, so the
   * first code that maps anywhere wins: ("US", "TW") gives TW because US is not client-supported,
   * and "MY" resolves to MYSG rather than the deprecated MY.
   */
  public static ForumCountry resolveClientCountry(String... countryCodes) {
    for (String countryCode : countryCodes) {
      for (ForumCountry candidateCountry : listClientSupported()) {
        for (String memberCode : candidateCountry.memberCodes()) {
          if (memberCode.equalsIgnoreCase(countryCode)) {
            return candidateCountry;
          }
        }
      }
    }
    return GLOBAL;
  }

  private List<String> memberCodes() {
    List<String> memberCodesAndMe = new ArrayList<>();
    memberCodesAndMe.addAll(memberCodes);
    memberCodesAndMe.add(name());
    return memberCodesAndMe;
  }

  public String getLowerName() {
    return name().toLowerCase();
  }

  /**
   * For example, JP gives forum_country_jp.
   */
  public String getI18nKey() {
    return "forum_country_" + getLowerName();
  }

  /**
   * 國家最native的顯示名稱
   */
  public String getNativeName() {
    return nativeName;
  }
}
