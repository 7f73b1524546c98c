/*
 * Loads an address-book contact photo by its data-row id and returns it as a bitmap scaled to a dp
 * size, with the bundled default member icon as the fallback. keyEquals and keyHashCode give an
 * identity built from the photo id and both dimensions. load runs the query, decode and scaling on
 * the given Context. predictSize sets a view's minimum size to the same dimensions.
 */
package com.obtazo.nemo.friend.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.view.View;

import com.obtazo.nemo.R;
import com.obtazo.nemo.util.AbstractLoadableImage;
import com.obtazo.nemo.util.NemoUIs;

public class ContactIcon extends AbstractLoadableImage {
    
    public static final long EMPTY = 0L;
    
    /**
     * Projection for the query in load: the row id and the photo blob column.
     */
    private static final String[] COLUMNS = new String[] { ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Photo.PHOTO}; 
    public final Long photoId;
    private final int widthInDp;
    private final int heightInDp;
    
    public ContactIcon(Long photoId, int widthInDp, int heightInDp) {
        this.photoId = photoId;
        this.widthInDp = widthInDp;
        this.heightInDp = heightInDp;
    }

    /**
     * Two icons share a key only when photo id, width and height all match, with two null photo
     * ids counting as equal. keyHashCode mixes the same three values, so equal keys hash alike.
     */
    public boolean keyEquals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        ContactIcon other = (ContactIcon) o;
        if (heightInDp != other.heightInDp) {
            return false;
        }
        if (widthInDp != other.widthInDp) {
            return false;
        }
        if (photoId == null) {
            if (other.photoId != null) {
                return false;
            }
        } else if (!photoId.equals(other.photoId)) {
            return false;
        }
        return true;
    }

    public int keyHashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((photoId == null) ? 0 : photoId.hashCode());
        result = prime * result + widthInDp;
        result = prime * result + heightInDp;
        return result;
    }

    public Bitmap load(final Context context) {
        Cursor cursor = null;
        // Sizes are converted from dp to pixels once, before the try, so every fallback branch
        // scales the default icon to the same target.
        final int width = NemoUIs.toPixel(context, widthInDp);
        final int height = NemoUIs.toPixel(context, heightInDp);
        try {
            // Looks up the Data row whose _ID equals photoId. A null photoId throws here and ends
            // in the catch below, which gives the default icon.
            cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    COLUMNS, ContactsContract.Data._ID + " = ? ",
                    new String[] { photoId.toString() }, null);
            
            if (cursor != null && cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
                if (null != data) {
                    try {
                        Bitmap outputBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, null);
                        outputBitmap = Bitmap.createScaledBitmap(outputBitmap, width, height, true);
                        return outputBitmap;
                    } catch (OutOfMemoryError e) {
                        // fall back to the default icon
                    }
                }
            }
            // Reached when the cursor is null or empty, the blob is null, or decoding ran out of
            // memory.
            Bitmap outputBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_member_icon);
            outputBitmap = Bitmap.createScaledBitmap(outputBitmap, width, height, true);
            return outputBitmap;
        } catch (Exception e) {
            e.printStackTrace();
            Bitmap outputBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_member_icon);
            outputBitmap = Bitmap.createScaledBitmap(outputBitmap, width, height, true);
            return outputBitmap;
        } finally {
            if(cursor != null)
                cursor.close();
        }
    }

    public void predictSize(float density, View view) {
        // Minimum size is density times dp, truncated; for example density 1.5 and 45 dp gives 67
        // px.
        view.setMinimumHeight((int)(density * heightInDp));
        view.setMinimumWidth((int)(density * widthInDp));
    }

}
