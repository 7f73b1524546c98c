/*
 * Supplies the brush palette as an ordered map from each button's image resource to the opaque
 * ARGB colour it paints.
 */
package com.obtazo.nemo.chat.paint;

import com.obtazo.nemo.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class BrushColorUtils {
	/**
	 * @return image resource id as the key, color as the value
	 */
    public static Map<Integer, Integer> getColors() {
    	// LinkedHashMap keeps insertion order, so the buttons are laid out in the order of the
    	// puts below, and a colour appended last shows at the end of the strip. Every value is
    	// distinct and has alpha 0xFF. This matters because ColorSelectorWidget looks buttons up
    	// by colour value, so two equal colours would leave only one of them reachable.
    	Map<Integer, Integer> colorMap = new LinkedHashMap<Integer, Integer>();
    	colorMap.put(R.drawable.btn_color_black, 0xFF000000);
    	colorMap.put(R.drawable.btn_color_gray, 0xFFB5B5B5);
    	colorMap.put(R.drawable.btn_color_white, 0xFFFFFFFF);
    	colorMap.put(R.drawable.btn_color_red, 0xFFEE1C20);
    	colorMap.put(R.drawable.btn_color_19, 0xFFFF7575);
    	colorMap.put(R.drawable.btn_color_pink, 0xFFFF5994);
    	colorMap.put(R.drawable.btn_color_orange, 0xFFFF8400);
    	colorMap.put(R.drawable.btn_color_20, 0xFFFFAA00);
    	colorMap.put(R.drawable.btn_color_skin, 0xFFFFBF8B);
    	colorMap.put(R.drawable.btn_color_yellow, 0xFFFFDE18);
    	colorMap.put(R.drawable.btn_color_17, 0xFF00943B);
    	colorMap.put(R.drawable.btn_color_13, 0xFF0DD984);
    	colorMap.put(R.drawable.btn_color_green, 0xFF84D801);
    	colorMap.put(R.drawable.btn_color_24, 0xFFCDFF1F);
    	colorMap.put(R.drawable.btn_color_14, 0xFFB7BF00);
    	colorMap.put(R.drawable.btn_color_27, 0xFFACBA79);
    	colorMap.put(R.drawable.btn_color_blue, 0xFF0081E6);
    	colorMap.put(R.drawable.btn_color_22, 0xFF7ABFFF);
    	colorMap.put(R.drawable.btn_color_23, 0xFF00EEFF);
    	colorMap.put(R.drawable.btn_color_25, 0xFF586673);
    	colorMap.put(R.drawable.btn_color_purple, 0xFF8B3FD9);
    	colorMap.put(R.drawable.btn_color_16, 0xFFB475FF);
    	colorMap.put(R.drawable.btn_color_15, 0xFFFE38FF);
    	colorMap.put(R.drawable.btn_color_21, 0xFFB34719);
    	colorMap.put(R.drawable.btn_color_18, 0xFFBF8900);
    	colorMap.put(R.drawable.btn_color_palm, 0xFF8B5D39);
    	colorMap.put(R.drawable.btn_color_26, 0xFFBAA388);
    	return colorMap;
    }
}
