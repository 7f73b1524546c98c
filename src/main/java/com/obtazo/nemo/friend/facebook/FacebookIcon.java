/*
 * Loads a Facebook user's profile picture as a Bitmap and keeps a copy as a jpg on external
 * storage, named by the user id. On load, the picture is downloaded only when that file does not
 * exist yet, with 20-second connect and read timeouts, and then the stored file is decoded. Any
 * download or decode failure makes load return null. Key equality and hashing use only fbuid, so
 * two instances for the same user act as the same key.
 */
package com.obtazo.nemo.friend.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.facebook.FacebookEnv;
import com.obtazo.nemo.storage.ExternalLocalKeyPath;
import com.obtazo.nemo.storage.LocalKeyPath;
import com.obtazo.nemo.util.AbstractLoadableImage;
import com.obtazo.nemo.util.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

public class FacebookIcon extends AbstractLoadableImage {
    /**
     * 20 * 1000 = 20000 milliseconds, used for both the connect timeout and the read timeout.
     */
    private static final int _20_SECONDS = 20 * 1000;
    
    public final String fbuid;

    
    public FacebookIcon(String fbuid) {
        this.fbuid = fbuid;
    }
    
    /** Facebookアイコンを保存するパス */
    private LocalKeyPath createIconLocalKeyPath(String fbuid) {
        // For example, fbuid "123" maps to "cubie/fb_icon/123.jpg"; String.format renders a null
        // fbuid as "null".
        return new ExternalLocalKeyPath(String.format("cubie/fb_icon/%s.jpg", fbuid));
    }

    @Override
    public int imageMissingResourceId() {
        return R.drawable.default_member_icon;
    }

    @Override
    public boolean keyEquals(Object o) {
        if(this == o) {
            return true;
        }
        if(o == null) {
            return false;
        }
        if(getClass() != o.getClass()) {
            return false;
        }
        FacebookIcon other = (FacebookIcon) o;
        if(fbuid == null) {
            if(other.fbuid != null) {
                return false;
            }
        } else if(!fbuid.equals(other.fbuid)) {
            return false;
        }
        return true;
    }

    @Override
    public int keyHashCode() {
        int result = 31;
        // Gives 31 plus the fbuid hash, or 31 for a null fbuid, which matches keyEquals because
        // both depend on fbuid alone.
        result = result + (fbuid == null ? 0 : fbuid.hashCode()); 
        return result;
    }

    @Override
    public Bitmap load(Context context) {
        Bitmap bitmap = null;
        File file = createIconLocalKeyPath(fbuid).toFile(NemoManagers.nemoFileService);
        // When the file already exists, no network request is made and the stored picture is never
        // refreshed here.
        if(!Files.exists(file)) {
            InputStream in = null;
            OutputStream out = null;
            try {
                FacebookEnv fb = FacebookEnv.getInstance();
                URL url = new URL(fb.getGraphApiUrl() + fbuid + "/picture");
                URLConnection con = url.openConnection();
                con.setReadTimeout(_20_SECONDS);
                con.setConnectTimeout(_20_SECONDS);
                in = con.getInputStream();
                out = new FileOutputStream(file);
                IOUtils.copy(in, out);
            } catch (MalformedURLException e) {
                return bitmap;
            } catch (IOException e) {
                IOUtils.closeQuietly(out);
                // A non-null out means the file was already created, so a partial download is
                // deleted; the next call then downloads again instead of decoding a truncated
                // file.
                if(out != null) {
                    file.delete();
                }
                return bitmap;
            } finally {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
            }
        }
        try {
            // decodeFile returns null for a file it cannot decode, and an OutOfMemoryError is
            // swallowed below, so both cases return null.
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        } catch (OutOfMemoryError e) {
        }
        return bitmap;
    }

    /**
     * Intentionally empty; this image does not estimate its size in advance.
     */
    @Override
    public void predictSize(float density, View view) {
    }
}
