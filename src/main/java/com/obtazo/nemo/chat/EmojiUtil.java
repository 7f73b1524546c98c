/*
 * A code is a type prefix plus a 1-based three-digit index into that type's code point list;
 * getCodePoint maps it back, and 0 means unknown, which every caller treats as no emoji. Drawables
 * are made by drawing the code point as text into a square bitmap, cached by code and pixel size
 * in an LRU of 200 entries, so repeated spans and grid cells share bitmaps. Span helpers size the
 * image at 1.2 times the text size and lay it over the whole brace text, so the underlying string
 * stays unchanged.
 */
package com.obtazo.nemo.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emoji in message text are written as a code in braces, e.g. "{f001}". The helpers here find them
 * and replace them on screen by ImageSpans that draw the emoji.
 */
public final class EmojiUtil {

  /** Tabs of the emoji/sticker panel. */
  public enum EmojiCategory {
    FAVORITE, EMOJI, CUSTOM_STICKER, STICKER
  }

  /** Groups of emoji, one tab each. */
  public enum EmojiType {
    /**
     * The 1-based position in a list gives the code, e.g. FACE's first entry is "f001"; because
     * EMOJI_PATTERN allows one lowercase letter and three digits, a prefix must be one such letter
     * and a list can hold at most 999 entries.
     */
    FACE("f", 0x1F600, 0x1F601, 0x1F602, 0x1F603, 0x1F604, 0x1F605, 0x1F606, 0x1F609, 0x1F60A,
        0x1F60B, 0x1F60C, 0x1F60D, 0x1F60E, 0x1F60F, 0x1F610, 0x1F612, 0x1F613, 0x1F614, 0x1F616,
        0x1F618, 0x1F61A, 0x1F61C, 0x1F61D, 0x1F61E, 0x1F620, 0x1F621, 0x1F622, 0x1F623, 0x1F624,
        0x1F625, 0x1F628, 0x1F629, 0x1F62A, 0x1F62B, 0x1F62D, 0x1F630, 0x1F631, 0x1F632, 0x1F633,
        0x1F635, 0x1F637),
    LINE("l", 0x2764, 0x1F494, 0x1F44D, 0x1F44E, 0x1F44C, 0x1F44F, 0x1F64F, 0x270C, 0x1F44B,
        0x1F4AA, 0x2B50, 0x1F31F, 0x2600, 0x2601, 0x2614, 0x26A1, 0x1F525, 0x1F4A4, 0x1F4A9,
        0x1F389, 0x1F381, 0x1F382, 0x1F37A, 0x2615, 0x1F3B5, 0x1F4F1, 0x1F436, 0x1F431, 0x1F437,
        0x1F339);

    private final String prefix;
    private final int[] codePoints;

    EmojiType(String prefix, int... codePoints) {
      this.prefix = prefix;
      this.codePoints = codePoints;
    }
  }

  /**
   * Group 1 is the code without braces; "{F001}" and "{f01}" don't match.
   */
  private static final Pattern EMOJI_PATTERN = Pattern.compile("\\{([a-z]\\d{3})\\}");
  private static final float DEFAULT_TEXT_SIZE_SP = 20f;
  /**
   * Without a sizeOf override the LruCache counts entries, so this holds up to 200 bitmaps
   * whatever their size.
   */
  private static final LruCache<String, Bitmap> BITMAPS = new LruCache<String, Bitmap>(200);

  private EmojiUtil() {
  }

  public static String toInputText(String code) {
    return "{" + code + "}";
  }

  public static List<String> getEmojiCodes(EmojiType type) {
    List<String> codes = new ArrayList<String>(type.codePoints.length);
    for (int i = 0; i < type.codePoints.length; i++) {
      // The tenth LINE code point, for example, gets the code "l010".
      codes.add(String.format("%s%03d", type.prefix, i + 1));
    }
    return codes;
  }

  /**
   * Known emoji codes in the text, in order of appearance, each once.
   */
  public static List<String> extractEmojiCodes(String text) {
    if (text == null) {
      return Collections.emptyList();
    }
    List<String> codes = new ArrayList<String>();
    Matcher matcher = EMOJI_PATTERN.matcher(text);
    while (matcher.find()) {
      String code = matcher.group(1);
      // Codes that fit the pattern but not the lists, such as "x001" or "f999", are skipped, and
      // contains keeps each code once.
      if (getCodePoint(code) != 0 && !codes.contains(code)) {
        codes.add(code);
      }
    }
    return codes;
  }

  public static void setEmojiSpan(Context context, Spannable spannable) {
    setEmojiSpan(context, spannable, defaultSize(context));
  }

  /**
   * Puts an emoji image over every known "{code}" of the text that has none yet.
   */
  public static void setEmojiSpan(Context context, Spannable spannable, float textSize) {
    Matcher matcher = EMOJI_PATTERN.matcher(spannable);
    while (matcher.find()) {
      // A match already covered by an ImageSpan is skipped, so calling this again on the same text
      // doesn't stack images.
      if (spannable.getSpans(matcher.start(), matcher.end(), ImageSpan.class).length == 0) {
        setSpan(context, spannable, matcher.group(1), textSize, matcher.start());
      }
    }
  }

  /**
   * Puts the image of emojiCode over its input text that begins at start.
   */
  public static void setEmojiSpan(Context context, SpannableStringBuilder builder, String emojiCode, float textSize, int start) {
    // Only the length is checked: "{f001}" is 6 characters, so start 10 needs a builder of at
    // least 16 characters; the text at that range is not compared with the code.
    if (start >= 0 && start + toInputText(emojiCode).length() <= builder.length()) {
      setSpan(context, builder, emojiCode, textSize, start);
    }
  }

  public static CharSequence decorateEmoji(Context context, String text) {
    // The default size is truncated to whole pixels here before setSpan scales it by 1.2.
    return decorateEmoji(context, text, (int) defaultSize(context));
  }

  public static CharSequence decorateEmoji(Context context, String text, int size) {
    if (text == null) {
      // Null text gives an empty string instead of null.
      return "";
    }
    SpannableString spannable = new SpannableString(text);
    setEmojiSpan(context, spannable, size);
    return spannable;
  }

  public static Spanned createEmojiSpanned(Context context, String emojiCode) {
    return createEmojiSpanned(context, emojiCode, defaultSize(context));
  }

  public static Spanned createEmojiSpanned(Context context, String emojiCode, float textSize) {
    SpannableString spannable = new SpannableString(toInputText(emojiCode));
    // For an unknown code no span is set and the plain brace text is returned.
    setSpan(context, spannable, emojiCode, textSize, 0);
    return spannable;
  }

  /**
   * The emoji as a square drawable of the given size in pixels, or null for an unknown code.
   */
  public static Drawable getEmojiDrawable(Context context, String code, int size) {
    int codePoint = getCodePoint(code);
    if (codePoint == 0 || size <= 0) {
      return null;
    }
    // The size is part of the key, so the same emoji at two sizes is cached twice, e.g. "f001@24"
    // and "f001@48".
    String key = code + "@" + size;
    Bitmap bitmap = BITMAPS.get(key);
    if (bitmap == null) {
      bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      // The glyph is drawn at 85% of the square so it fits with some margin.
      paint.setTextSize(size * 0.85f);
      paint.setTextAlign(Paint.Align.CENTER);
      Paint.FontMetrics metrics = paint.getFontMetrics();
      // Ascent is negative and descent positive, so this centers the glyph vertically: with size
      // 24, ascent -19 and descent 5, the baseline is 12 + 7 = 19.
      float baseline = size / 2f - (metrics.ascent + metrics.descent) / 2f;
      new Canvas(bitmap).drawText(new String(Character.toChars(codePoint)), size / 2f, baseline, paint);
      BITMAPS.put(key, bitmap);
    }
    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
    drawable.setBounds(0, 0, size, size);
    return drawable;
  }

  private static void setSpan(Context context, Spannable spannable, String code, float textSize, int start) {
    // The image is 1.2 times the text size, rounded: 20 sp at scaledDensity 2 is 40 px text and a
    // 48 px image.
    Drawable drawable = getEmojiDrawable(context, code, Math.round(textSize * 1.2f));
    if (drawable != null) {
      // The span covers the full "{code}" so the braces are hidden, and EXCLUSIVE_EXCLUSIVE keeps
      // text typed at either edge out of the span.
      spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), start, start + toInputText(code).length(),
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
  }

  private static int getCodePoint(String code) {
    for (EmojiType type : EmojiType.values()) {
      if (code.startsWith(type.prefix)) {
        // Codes found by the pattern always have three digits after the prefix; a non-numeric rest
        // here would throw NumberFormatException.
        int index = Integer.parseInt(code.substring(type.prefix.length())) - 1;
        // Out-of-range indexes give 0: LINE has 30 entries, so "l031" and "l000" are both unknown.
        return index >= 0 && index < type.codePoints.length ? type.codePoints[index] : 0;
      }
    }
    return 0;
  }

  private static float defaultSize(Context context) {
    // The default text size of 20 sp is converted to pixels with scaledDensity, so it follows the
    // user's font scale.
    return DEFAULT_TEXT_SIZE_SP * context.getResources().getDisplayMetrics().scaledDensity;
  }
}
