/*
 * Contract for asking for runtime permissions through a future, passing back the system result,
 * and sending users to app settings.
 */
package com.obtazo.nemo;

import com.obtazo.future.IFuture;

import java.util.List;

public interface PermissionInterface  {


    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    IFuture<PermissionManager.PermissionResult> requestPermissions(List<String> requests);

    void gotoAppSetting(List<String> permanentDenys);
}
