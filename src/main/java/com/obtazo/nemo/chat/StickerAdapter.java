/*
 * Backs a grid of sticker thumbnails for one category. The sticker list comes from the sticker
 * manager at construction and again on reset, and each cell is handed to the shared ImageLoader
 * with a StickerThumbnail looked up by sticker code. Thumbnails are cached in a map for the
 * adapter's lifetime, so rebinding a recycled cell reuses the same object.
 */
package com.obtazo.nemo.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.model.sticker.StickerDto;
import com.obtazo.nemo.sticker.StickerThumbnail;
import com.obtazo.nemo.util.ImageLoader;
import com.obtazo.nemo.util.NemoUIs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StickerAdapter extends BaseAdapter {

    private final String categoryCode;
    private List<StickerDto> stickers;
    private final ImageLoader imageLoader;
    /**
     * Keyed by sticker code; entries persist across reset, so a code that stays in the list keeps
     * its thumbnail object, and stickers sharing a code share one.
     */
    private final Map<String, StickerThumbnail> loadableImageMap = new HashMap<String, StickerThumbnail>();
    private final Context context;

    public StickerAdapter(Context context, String categoryCode, ImageLoader imageLoader) {
        this.context = context;
        this.categoryCode = categoryCode;
        this.stickers = NemoManagers.stickerManager.listSendableStickers(categoryCode);
        this.imageLoader = imageLoader;
    }

    @Override
    public int getCount() {
        return stickers.size();
    }

    @Override
    public Object getItem(int position) {
        return stickers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id can point to a different sticker after reset.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ImageView stickerThumbView;
        View view = convertView;
        // Sizing and scale type are set only when inflating; recycled views already carry them.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_sticker_grid_thumbnail, parent, false);
            stickerThumbView = (ImageView) view.findViewById(R.id.stickerThumbnail);
            int screenWidth = NemoUIs.getScreenWidth(context);
            // 64dp sticker width in pixels
            int widthOfSticker = (int) (64.0F * NemoUIs.getDensity(context));
            // Shrinks cells only when four 64dp stickers do not fit: at density 2.0 a sticker is
            // 128 px, and on a 480 px screen 480 < 512, so each column is 120 px and the image 108
            // px square. Wider screens keep the layout's own size.
            if( screenWidth < widthOfSticker * 4 ){
                // four stickers per row
                int columnWidth = screenWidth / 4;
                // shrink to 90% of the column width
                int squareImageSize = columnWidth * 9 / 10;
                stickerThumbView.getLayoutParams().width = squareImageSize;
                stickerThumbView.getLayoutParams().height = squareImageSize;
                
            }
            stickerThumbView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            stickerThumbView = (ImageView) view.findViewById(R.id.stickerThumbnail);
        }

        StickerDto sticker = stickers.get(position);
        // The cell is tagged with the code of the sticker it now shows before its image load is
        // requested.
        stickerThumbView.setTag(sticker.getCode());
        StickerThumbnail loadableImage;

        if (loadableImageMap.containsKey(sticker.getCode())) {
            loadableImage = loadableImageMap.get(sticker.getCode());
        } else {
            loadableImage = new StickerThumbnail(sticker);
            loadableImageMap.put(sticker.getCode(), loadableImage);
        }

        imageLoader.loadImage(stickerThumbView, loadableImage);
        return view;
    }

    public void reset() {
        this.stickers = NemoManagers.stickerManager.listSendableStickers(categoryCode);
        // Reloads the list for the same category and redraws; the thumbnail cache is left as it
        // is.
        notifyDataSetChanged();
    }

}
