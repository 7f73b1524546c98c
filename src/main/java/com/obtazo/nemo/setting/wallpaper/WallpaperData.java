/*
 * Lists the built-in wallpapers, each tied to a drawable resource, and maps each one to a
 * lowercase code and to its local and remote storage paths. Static helpers resolve a code back to
 * a constant, falling back to BACKGROUND, and tell built-in names apart from customized ones.
 * WallpaperAdapter and WallpaperRow use the code as a tag and the paths to decide whether a
 * wallpaper still needs downloading.
 */
package com.obtazo.nemo.setting.wallpaper;

import com.obtazo.nemo.R;
import com.obtazo.nemo.storage.ExternalLocalKeyPath;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.storage.aws.RemoteKeyPath;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public enum WallpaperData {
    
    BACKGROUND(R.drawable.background),
    WALLPAPER_55(R.drawable.wallpaper_55),
    WALLPAPER_17(R.drawable.wallpaper_17),
    WALLPAPER_01(R.drawable.wallpaper_01),
    WALLPAPER_02(R.drawable.wallpaper_02),
    WALLPAPER_03(R.drawable.wallpaper_03),
    WALLPAPER_04(R.drawable.wallpaper_04),
    WALLPAPER_05(R.drawable.wallpaper_05),
    WALLPAPER_06(R.drawable.wallpaper_06),
    WALLPAPER_07(R.drawable.wallpaper_07),
    WALLPAPER_08(R.drawable.wallpaper_08),
    WALLPAPER_09(R.drawable.wallpaper_09),
    WALLPAPER_10(R.drawable.wallpaper_10),
    WALLPAPER_11(R.drawable.wallpaper_11),
    WALLPAPER_12(R.drawable.wallpaper_12),
    WALLPAPER_13(R.drawable.wallpaper_13),
    WALLPAPER_14(R.drawable.wallpaper_14),
    WALLPAPER_15(R.drawable.wallpaper_15),
    WALLPAPER_16(R.drawable.wallpaper_16),
    WALLPAPER_18(R.drawable.wallpaper_18),
    WALLPAPER_19(R.drawable.wallpaper_19),
    WALLPAPER_20(R.drawable.wallpaper_20),
    WALLPAPER_21(R.drawable.wallpaper_21),
    WALLPAPER_22(R.drawable.wallpaper_22),
    WALLPAPER_23(R.drawable.wallpaper_23),
    WALLPAPER_24(R.drawable.wallpaper_24),
    WALLPAPER_25(R.drawable.wallpaper_25),
    WALLPAPER_26(R.drawable.wallpaper_26),
    WALLPAPER_27(R.drawable.wallpaper_27),
    WALLPAPER_28(R.drawable.wallpaper_28),
    WALLPAPER_30(R.drawable.wallpaper_30),
    WALLPAPER_31(R.drawable.wallpaper_31),
    WALLPAPER_32(R.drawable.wallpaper_32),
    WALLPAPER_33(R.drawable.wallpaper_33),
    WALLPAPER_34(R.drawable.wallpaper_34),
    WALLPAPER_39(R.drawable.wallpaper_39),
    WALLPAPER_40(R.drawable.wallpaper_40),
    WALLPAPER_41(R.drawable.wallpaper_41),
    WALLPAPER_42(R.drawable.wallpaper_42),
    WALLPAPER_45(R.drawable.wallpaper_45),
    WALLPAPER_46(R.drawable.wallpaper_46),
    WALLPAPER_48(R.drawable.wallpaper_48),
    WALLPAPER_49(R.drawable.wallpaper_49),
    WALLPAPER_52(R.drawable.wallpaper_52),
    WALLPAPER_53(R.drawable.wallpaper_53),
    WALLPAPER_54(R.drawable.wallpaper_54);

    
    /**
     * Builds the path from the code; for example, "wallpaper_01" gives
     * "cubie/cubie_wallpaper/wallpaper_01.png", and with isSmall it gives
     * "cubie/cubie_wallpaper/s/wallpaper_01.png".
     */
    public static LocalKeyPath createLocalKeyPath(boolean isSmall, String fileBaseNameOrCode){
        return isSmall ? new ExternalLocalKeyPath(String.format("cubie/cubie_wallpaper/s/%s.png", fileBaseNameOrCode)) 
                       : new ExternalLocalKeyPath(String.format("cubie/cubie_wallpaper/%s.png", fileBaseNameOrCode));
    }
    
    
    public static LocalKeyPath createLocalKeyPath(String fileBaseNameOrCode){
        return createLocalKeyPath(false, fileBaseNameOrCode);
    }
    
    /**
     * Matches ignoring case against the lowercased names. A null or unknown code never matches, so
     * it returns BACKGROUND rather than null.
     */
    public static WallpaperData getByCode(String code) {
        WallpaperData[] datas = WallpaperData.values();
        for(WallpaperData data : datas) {
            if(data.getCode().equalsIgnoreCase(code)) {
                return data;
            }
        }
        return WallpaperData.BACKGROUND;
    }
    
    
    /**
     * Compares against the enum names ignoring case, so "WALLPAPER_01" and "wallpaper_01" both
     * count as built-in (false); any other name, including an empty one, returns true.
     */
    public static boolean isCustomize(String fileName){
        WallpaperData[] datas = WallpaperData.values();
        for (WallpaperData wallpaperData : datas) {
            if(wallpaperData.name().equalsIgnoreCase(fileName)){
                return false;
            }
        }
        
        return true;
    }

    /**
     * Unlike getByCode, this match is case-sensitive: only the exact string "background" returns
     * true.
     */
    public static boolean isDefaultWallpaper(String code) {
        return !StringUtils.isBlank(code) && BACKGROUND.getCode().equals(code); 
    }

    private int resourceId;

    WallpaperData(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Locale.US keeps the lowercasing the same on every device, whatever the user's locale.
     */
    public String getCode(){
        return this.name().toLowerCase(Locale.US);
    }
    
    public LocalKeyPath getLocalKeyPath() {
        return createLocalKeyPath(getCode());
    }
    
    /**
     * The remote folder "cubie/wallpaper" differs from the local "cubie/cubie_wallpaper" layout;
     * only the code is shared.
     */
    public RemoteKeyPath getRemoteKeyPath() {
        String keyPath = String.format("cubie/wallpaper/%s.png", getCode());
        return RemoteKeyPath.createDefaultRegionKeyPath(keyPath);
    }
    
    public int getResourceId() {
        return resourceId;
    }
    
    public boolean isDefaultWallpaper() {
        return this == BACKGROUND;
    }
}
