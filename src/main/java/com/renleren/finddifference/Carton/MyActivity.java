/*
 * Copies the app's bundled assets into a folder on external storage on a background thread, then
 * offers the user a market link or an uninstall depending on which other package is installed.
 * onCreate warns when external storage is not mounted, sets the layout, stores the AssetManager
 * and starts mThread. The thread runs CopyAssets, writes a marker file on full success and posts a
 * message to mHandler. On the main thread, mHandler hides the loading indicator and builds a
 * dialog whose button opens a market link or an uninstall screen and then finishes the activity.
 * onDestroy clears isGoodState, so a message that arrives after teardown builds the dialog but
 * never shows it.
 */
package com.renleren.finddifference.Carton;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MyActivity extends Activity {
    /**
     * Built with the activity but started only in onCreate, so getString and mAssetManager are
     * ready by the time run executes; a Thread can be started once, so each activity instance
     * copies at most once.
     */
    private Thread mThread = new Thread(new Runnable() {
        public void run() {
            // Ends with "/" because CopyAssets appends entry names straight onto its target path.
            strTarget_Prefix = "/sdcard/.FindDiff/" + getString(R.string.app_name) + "/";
            Log.i("LOG", "Now Start");

            // The marker is written only once CopyAssets has copied everything, so every later
            // start skips the copy entirely, and a start after a failed copy tries it again.
            File finishMarker = new File(strTarget_Prefix + "finish");
            if (finishMarker.exists() == false && CopyAssets("", strTarget_Prefix)) {
                try {
                    finishMarker.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Log.i("LOG", "Now End");

            // The message is posted whether or not the copy succeeded, and the handler never reads
            // what.
            Message msg = new Message();
            msg.what = 1;
            mHandler.sendMessage(msg);
        }
    });
    private String strTarget_Prefix;
    private AssetManager mAssetManager;
    /**
     * 旧版本的版本号
     */
    public final int OLDVERSIONFORCURRENT = 2;
    /**
     * A Handler built with no Looper argument binds to the thread that creates the activity, the
     * main thread, so handleMessage may touch views.
     */
    private Handler mHandler = new Handler() {
        @SuppressWarnings("deprecation")
        public void handleMessage(Message msg) { // 定义一个Handler，用于处理复制线程与UI间通讯
            Log.i("LOG", "Come In handle");

            LinearLayout loadingLinearLayout = findViewById(R.id.fullscreen_loading_indicator);
            loadingLinearLayout.setVisibility(View.GONE);

            mThread = null;        //这样onDestroy方法就不会重复去中断线程了

            boolean findFindDiffOld = false;            //旧版本找大家图找不同是否存在
            boolean findFindDiffNew = false;            //新版本找大家图找不同是否存在
            int oldversion = 0;                        //旧版本的版本号
            try {
                // getPackageInfo throws NameNotFoundException when the package is not installed,
                // so the flag becomes true only when it is present.
                getPackageManager().getPackageInfo("com.renleren.finddifference.gamehall.newfd", 0);
                findFindDiffNew = true;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(MyActivity.this);
            // Neither flag set leads to the market link, and the new package being present leads
            // to uninstalling this app.
            if (findFindDiffOld == false && findFindDiffNew == false) {
                builder.setTitle(R.string.remindtitle)
                        .setMessage(R.string.nofinddiffnewandold)
                        .setCancelable(false)
                        .setPositiveButton(R.string.getmainhall, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Uri marketUri = Uri.parse(getString(R.string.finddiffnewmarket));
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(marketUri);
                                startActivity(intent);
                                finish();
                            }
                        });

            } else if (findFindDiffNew == true || (findFindDiffOld == true && oldversion > OLDVERSIONFORCURRENT)) {
                builder.setTitle(R.string.remindtitle)
                        .setMessage(R.string.hasnewest)
                        .setCancelable(false)
                        .setPositiveButton(R.string.uninstall, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Targets this app's own package, so the system uninstall screen
                                // removes the running app.
                                Uri packageURI = Uri.parse("package:" + getPackageName());
                                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                                startActivity(uninstallIntent);
                                finish();
                            }
                        });
            } else if (findFindDiffOld == true) {
                builder.setTitle(R.string.remindtitle)
                        .setMessage(R.string.hasoldversion)
                        .setCancelable(false)
                        .setPositiveButton(R.string.getmainhall, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Uri marketUri = Uri.parse(getString(R.string.finddiffmarket));
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(marketUri);
                                startActivity(intent);
                                finish();
                            }
                        });
            } else {
                // The three conditions above cover every combination of the two flags, so this
                // branch is not reached.
                Log.i("LOG", "can not come here!0_0");
            }
            AlertDialog myAlertDialog = builder.create();

            // Calling show on a destroyed activity fails with a bad window token, so the dialog is
            // shown only while onDestroy has not run.
            if (isGoodState == true) {
                myAlertDialog.show();
            }
        }

    };
    //Activity未销毁时才显示对话框
    private boolean isGoodState = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

//判断sd card 状态，如果不是挂在状态就提醒用户
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Only a warning: onCreate carries on, sets the layout and starts the copy, and the
            // activity ends only when the user taps exit.
            AlertDialog.Builder builder = new AlertDialog.Builder(MyActivity.this);
            builder.setTitle(R.string.remindtitle)
                    .setMessage(R.string.sdcardstateerror)
                    .setCancelable(false)
                    .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            finish();
                        }
                    });

            builder.create().show();
        }

        setContentView(R.layout.main);

        // Must be assigned before mThread.start, because CopyAssets reads it from the worker
        // thread.
        mAssetManager = this.getResources().getAssets();

        mThread.start();
    }

    @Override
    protected void onDestroy() {
        // Set before anything else, so a message already queued for mHandler skips showing its
        // dialog.
        isGoodState = false;

        // A null mThread means the handler has already run and the copy has finished.
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Recursively copies the asset tree under path into workingPath, which must end with "/".
     * Entries containing a dot are copied as files, and all others are treated as folders.
     * Example: path "" with entry "level1" recurses with path "level1" and target prefix +
     * "level1/", and its entry "a.png" is then opened as "level1/a.png".
     * Returns false when any listing, file or folder below path failed to copy.
     */
    private boolean CopyAssets(String path, String workingPath) {
        boolean copied = true;
        String[] fileList;
        try {
            // Lists only the entries directly under path, where "" is the asset root.
            fileList = mAssetManager.list(path);
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }
        //如果working path不存在则创建此路径
        File workingDir = new File(workingPath);
        // The folder is made before the loop so files can be written into it, and each nested
        // folder is made by its own recursive call.
        if (!workingDir.exists()) {
            workingDir.mkdirs();
        }

        for (int i = 0; i < fileList.length; i++) {
            try {
                String fileName = fileList[i];
                // Compared at every depth, so a folder or file with one of these names is skipped
                // wherever it appears.
                if (fileName.compareTo("images") == 0 ||
                        fileName.compareTo("sounds") == 0 ||
                        fileName.compareTo("webkit") == 0) {
                    continue;
                }
                if (fileName.contains(".")) {
                    File outFile = new File(workingDir, fileName);
                    // Removes a partial file left by an earlier interrupted run before writing it
                    // again.
                    if (outFile.exists())
                        outFile.delete();

                    InputStream in;
                    // Entries at the root are opened by bare name, which avoids a leading "/" in
                    // the asset path.
                    if (path.length() != 0) {
                        in = getAssets().open(path + "/" + fileName);
                    } else {
                        in = getAssets().open(fileName);
                    }

                    OutputStream out = null;
                    try {
                        out = new FileOutputStream(outFile);

                        // Transfer bytes from in to out
                        byte[] buf = new byte[1024];
                        int len;
                        // read returns -1 at end of stream, which ends the loop; a 2500-byte asset
                        // is copied as chunks of 1024, 1024 and 452 bytes.
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    } finally {
                        // Both streams close even when a write throws, and the exception then
                        // reaches the catches below.
                        in.close();
                        if (out != null) {
                            out.close();
                        }
                    }
                } else {
                    if (path.length() == 0) {
                        // With &=, one failing subtree keeps the result false while the remaining
                        // entries are still copied.
                        copied &= CopyAssets(fileName, workingPath + fileName + "/");
                    } else {
                        copied &= CopyAssets(path + "/" + fileName, workingPath + fileName + "/");
                    }
                }
            } catch (FileNotFoundException e) {
                // A failure marks the result false but does not stop the loop, so later entries
                // are still tried.
                e.printStackTrace();
                copied = false;
            } catch (IOException e) {
                e.printStackTrace();
                copied = false;
            }
        }
        // run writes the finish marker only when this is true, so any failure makes the next start
        // copy everything again.
        return copied;
    }
}
