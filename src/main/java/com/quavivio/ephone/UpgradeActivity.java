/*
 * Asks the user in a dialog whether to install an upgrade package held in the cache directory, and
 * ends the activity on every choice. The install button starts a view intent for the cached apk
 * file. The neutral button also calls updateIsUpgrade(false) before closing. The negative button
 * and cancelling the dialog only close it.
 */
package com.quavivio.ephone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.quavivio.ephone.util.UiCommon;

import java.io.File;

public class UpgradeActivity extends ExActivity {

    /**
     * The activity shows no layout of its own; activity_upgrade is inflated with no parent and
     * used only as the dialog's body.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater factory = getLayoutInflater();
        View view = factory.inflate(R.layout.activity_upgrade, null);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("升级提示")
                .setView(view)
                .setPositiveButton("安装", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The apk is expected at DEFAULT_APK_CACHE_PATH joined with the fixed name
                        // ephone.apk, and the file's existence is not checked here.
                        File file = new File(UiCommon.INSTANCE.DEFAULT_APK_CACHE_PATH + File.separator + "ephone.apk");
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // A file URI paired with the package-archive MIME type lets the system's
                        // package installer handle the view intent.
                        i.setDataAndType(
                                Uri.parse("file://" + file.toString()),
                                "application/vnd.android.package-archive");
                        UpgradeActivity.this.startActivity(i);
                        dialog.dismiss();
                        UpgradeActivity.this.finish();
                        // Passing 0 for both animations after finish closes the activity with no
                        // transition; each of the four handlers ends with the same dismiss, finish
                        // and transition steps.
                        UpgradeActivity.this.overridePendingTransition(0, 0);
                    }
                })
                .setNeutralButton("暂不升级", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UiCommon.INSTANCE.updateIsUpgrade(false);
                        dialog.dismiss();
                        UpgradeActivity.this.finish();
                        UpgradeActivity.this.overridePendingTransition(0, 0);
                    }
                })
                .setNegativeButton("取消安装", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        UpgradeActivity.this.finish();
                        UpgradeActivity.this.overridePendingTransition(0, 0);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        UpgradeActivity.this.finish();
                        UpgradeActivity.this.overridePendingTransition(0, 0);
                    }
                }).create();
        dialog.show();
    }

}
