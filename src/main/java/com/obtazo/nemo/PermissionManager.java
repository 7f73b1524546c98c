/*
 * Asks Android for runtime permissions and turns the system's result callback into a future.
 * requestPermissions checks each permission, asks the system only for the denied ones and stores a
 * completer. onRequestPermissionsResult completes that completer with a PermissionResult that
 * splits denials into ones the user can still be asked about and permanent ones. Only one request
 * is tracked at a time, because a new request replaces the stored completer and pending list.
 */
package com.obtazo.nemo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.obtazo.future.Completer;
import com.obtazo.future.Futures;
import com.obtazo.future.IFuture;
import com.obtazo.nemo.widget.CustomAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager  implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final int REQUEST_ALL = 2;

    private Activity activity;

    private Completer<PermissionResult> completer;

    private ArrayList<String> pendingRequest;

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result that arrives with no pending request is ignored; the completer is cleared after
        // use, so a second callback for the same request is dropped.
        if (this.completer != null) {
            // An empty grantResults array means the request was interrupted; every pending
            // permission is then reported as a temporary denial (the first constructor argument).
            if (grantResults.length == 0 && pendingRequest != null) {
                completer.complete(new PermissionResult(pendingRequest, new ArrayList<String>()));
            } else {
                completer.complete(new PermissionResult(permissions, grantResults));
            }
            completer = null;
        }
    }

    public IFuture<PermissionResult> requestPermissions(List<String> requests) {
        IFuture<PermissionResult> result;

        ArrayList<String> temporaryDeny = new ArrayList<>();
        // API 22 and below grant permissions at install time, so the result is an empty
        // PermissionResult, for which allGranted() is true.
        if (Build.VERSION.SDK_INT <= 22) {
            result = Futures.value(new PermissionResult());
        } else {
            for (String request : requests) {
                if (PackageManager.PERMISSION_DENIED == ActivityCompat.checkSelfPermission(activity, request) ) {
                    temporaryDeny.add(request);
                }
            }
            // Nothing is denied: both lists are the same empty list, so allGranted() is true
            // without asking the system.
            if (temporaryDeny.size() == 0) {
                result = Futures.value(new PermissionResult(temporaryDeny, temporaryDeny));
            } else {
                ActivityCompat.requestPermissions(activity, temporaryDeny.toArray(new String[temporaryDeny.size()]), REQUEST_ALL);
                completer = Futures.createCompleter();
                // The asked-for list is kept so that an empty system result can still name what
                // was denied.
                pendingRequest = temporaryDeny;
                result = completer.getFuture();
            }
        }
        return result;
    }

    /**
     * Shows a non-cancelable dialog whose OK button opens this app's system details page; unlike
     * the activity version, it does not finish the activity afterwards.
     */
    public void gotoAppSetting(final List<String> permanentDenys) {
        CustomAlertDialogBuilder.create(activity)
                .setTitle(R.string.permission_request)
                .setMessage(R.string.permission_all_rationale)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Inner, non-static class, so its array constructor can use the outer activity to check
     * whether a rationale should be shown.
     */
    public class PermissionResult {

        ArrayList<String> permanentDeny = new ArrayList<>();
        ArrayList<String> temporaryDeny = new ArrayList<>();

        public PermissionResult(){
        }

        /**
         * Arguments come in temporary-then-permanent order, the reverse of the field order.
         */
        public PermissionResult(ArrayList<String> temporaryDeny, ArrayList<String> permanentDeny) {
            this.permanentDeny = permanentDeny;
            this.temporaryDeny = temporaryDeny;
        }

        public PermissionResult(String[] permissions, int[] grantResults){

            for(int i=0; i<grantResults.length; i++) {
                String perm = permissions[i];
                // A denial for which the system would still show a rationale can be asked again,
                // so it counts as temporary; other denials count as permanent. Example:
                // permissions [CAMERA, LOCATION] with results [DENIED, GRANTED] and a rationale
                // shown for CAMERA give temporaryDeny [CAMERA] and permanentDeny []. Granted
                // entries go into neither list.
                if(grantResults[i] == PackageManager.PERMISSION_DENIED && ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                    temporaryDeny.add(perm);
                } else if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    permanentDeny.add(perm);
                }
            }
        }

        public boolean hasPermanentDeny(){
            return permanentDeny.size()>0;
        }

        public boolean hasTemporaryDeny(){
            return temporaryDeny.size()>0;
        }

        /**
         * True only when both lists are empty, which is the case for the no-argument constructor.
         */
        public boolean allGranted() {
            return permanentDeny.size() == 0 && temporaryDeny.size() == 0;
        }

        public List<String> getPermanentDeny() {
            return permanentDeny;
        }
    }



}
