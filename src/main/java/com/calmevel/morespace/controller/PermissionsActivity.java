/*
 * Checks the permissions passed through launch, asks the system for any that are missing, and
 * reports back through its result code. onResume drives the check and onRequestPermissionsResult
 * reacts to the system dialog. The permissionGranted flag stops onResume from asking again while
 * the denial dialog is up. The caller must read RESULT_CANCELED as all permissions granted and
 * RESULT_FIRST_USER as the user choosing to exit.
 */
package com.calmevel.morespace.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.util.PermissionChecker;

public class PermissionsActivity extends android.support.v7.app.AppCompatActivity {

    private static final String EXTRA_PERMISSIONS = "me.chunyu.clwang.permission.extra_permission";

    private static final int PERMISSION_REQUEST_CODE = 0;

    /**
     * The permissions travel as a string array extra, and onCreate throws if the activity starts
     * without it, so this is the supported entry point.
     */
    public static void launch(Activity from, int requestCode, String... permission) {
        Intent intent = new Intent(from, PermissionsActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permission);
        android.support.v4.app.ActivityCompat.startActivityForResult(from, intent, requestCode, null);
    }

    private PermissionChecker permissionHelper;

    private boolean permissionGranted;


    /**
     * 请求动态权限
     */
    private void requestPermissionsFromSystem(String... permissions) {
        android.support.v4.app.ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
    }


    /**
     * 检查所有权限是否都已授予
     */
    private boolean allGranted(int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, counts as all granted.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }


    /**
     * 获取请求的权限
     */
    private String[] getRequestedPermissions() {
        Intent intent = getIntent();
        return intent.getStringArrayExtra(EXTRA_PERMISSIONS);
    }

    /**
     * Used for the granted case too, so RESULT_CANCELED here means nothing is missing.
     */
    private void cancelAndFinish() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void showPermissionDeniedDialog() {
        android.support.v7.app.AlertDialog.Builder rationale = new android.support.v7.app.AlertDialog.Builder(this);
        rationale.setTitle(getString(R.string.warning));
        rationale.setMessage(getString(R.string.warning_authority));

        rationale.setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionsActivity.this.setResult(RESULT_FIRST_USER);
                PermissionsActivity.this.finish();
            }
        });

        rationale.setPositiveButton(getString(R.string.setting), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openAppSettings();
            }
        });
        rationale.show();
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() == null || !getIntent().hasExtra(EXTRA_PERMISSIONS)) {
            throw new RuntimeException("PermissionsActivity需要使用静态startActivityForResult方法启动!");
        }

        setContentView(R.layout.activity_permissions);
        permissionHelper = new PermissionChecker(this);
        // Starts true so that the first onResume performs the check.
        permissionGranted = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE && allGranted(grantResults)) {
            permissionGranted = true;
            cancelAndFinish();

        } else {
            // Setting the flag false makes the onResume that follows the system dialog skip the
            // request once, so the denial dialog is not covered by a new prompt. Returning from
            // settings later resumes with the flag true and checks again.
            permissionGranted = false;
            showPermissionDeniedDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (permissionGranted) {
            String[] permissions = getRequestedPermissions();
            if (permissionHelper.lacksAnyPermission(permissions)) {
                // 权限不足请求授权
                requestPermissionsFromSystem(permissions);
            } else {
                cancelAndFinish();
            }
        } else {
            permissionGranted = true;
        }
    }
}
