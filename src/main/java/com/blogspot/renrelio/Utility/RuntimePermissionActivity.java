package com.blogspot.renrelio.Utility;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import org.jetbrains.annotations.NotNull;
import androidx.core.app.ActivityCompat;
import android.os.ResultReceiver;

import unnamed.AppUtils;

public class RuntimePermissionActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    public static final int REQUEST_CODE = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");
        // The window ignores touches. It only hosts the system permission prompt.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        String permissionName = getIntent().getStringExtra(AppUtils.PERMISSION_NAME_EXTRA);

        ActivityCompat.requestPermissions(this, new String[] { permissionName }, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NotNull String[] permissions,
    @NotNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // finish() only schedules the close, so the result below is still sent.
        finish();

        ResultReceiver resultReceiver = getIntent().getParcelableExtra(AppUtils.RESULT_RECEIVER_EXTRA);
        // Result codes sent back: RESULT_OK (-1) granted, 1 denied and the system will not show a
        // rationale, 0 denied but the permission can be asked for again.
        int result = 0;

        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission GRANT
            result = RESULT_OK;
        } else {
            // Permission DENY; a cancelled request has no permission in it and counts as 0.
            if(permissions.length > 0 && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])){
                result = 1;
            }
        }

        resultReceiver.send(result, null);
    }
}
