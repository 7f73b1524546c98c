/*
 * Produces the launcher icon of one installed application as a Bitmap for the loadable-image base
 * class, and uses the member-icon drawable when the image is missing. The key methods look only at
 * appInfo, so two AppIcon objects built from equal ApplicationInfo values count as the same key.
 * load reads the icon through the caller's PackageManager.
 */
package com.obtazo.nemo.forum.view;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.obtazo.nemo.R;
import com.obtazo.nemo.util.AbstractLoadableImage;

public class AppIcon extends AbstractLoadableImage {
	private final ApplicationInfo appInfo;
	
	public AppIcon(ApplicationInfo appInfo){
		this.appInfo = appInfo;
	}

	@Override
	public int imageMissingResourceId() {
		return R.drawable.default_member_icon;
	}
	
	@Override
	public boolean keyEquals(Object obj) {
		if (this == obj)
			return true;
		if (getClass() != obj.getClass())
			return false;
		AppIcon other = (AppIcon) obj;
		if (appInfo == null) {
			if (other.appInfo != null)
				return false;
		} else if (!appInfo.equals(other.appInfo))
			return false;
		return true;
	} 

	@Override
	public int keyHashCode() {
		final int prime = 31;
		int result = 11;
		// With a null appInfo the result is 31 * 11 + 0 = 341; otherwise appInfo's own hash is
		// added to 341, matching keyEquals, which also compares only appInfo.
		result = prime * result
				+ ((appInfo == null) ? 0 : appInfo.hashCode());
		return result;
	}
	

	@Override
	public Bitmap load(Context context) {
		PackageManager packageManager = context.getPackageManager();
		Drawable drawable = appInfo.loadIcon(packageManager);
		Bitmap bitmap;
		if(drawable instanceof BitmapDrawable){
			bitmap = ((BitmapDrawable)drawable).getBitmap();
		}else{
			// draw non-bitmap drawables onto a new bitmap of their intrinsic size
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// Drawables start with empty bounds, so without setBounds the draw call would paint
			// nothing; here the bounds span the whole bitmap.
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	@Override
	public void predictSize(float density, View view) {
				
	}

}
