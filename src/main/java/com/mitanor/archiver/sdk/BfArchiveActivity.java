/*
 * Runs a save-archive import or export for the host app and shows its progress, choosing the path
 * from the "operation_type" intent extra. An import runs ImportArchiveHelper on a worker thread
 * and launches MainActivity on success. An export may first need shared-storage access, then runs
 * ExportArchiveHelper and returns the installed version code and name with RESULT_OK. The layout
 * comes from assets and is rebuilt on configuration changes with its texts and progress carried
 * over. Helper callbacks are posted to the UI thread, and the waitingStorageAccess flag links a
 * permission request to onResume or onRequestPermissionsResult.
 */
package com.mitanor.archiver.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mitanor.archiver.sdk.archive.ExportArchiveHelper;
import com.mitanor.archiver.sdk.archive.ImportArchiveHelper;
import com.mitanor.archiver.sdk.provider.FileProvider;
import com.mitanor.archiver.sdk.ui.PopWindowUtils;
import com.mitanor.archiver.sdk.util.AssetsViewHelper;
import com.mitanor.archiver.sdk.util.FileUtils;
import com.mitanor.archiver.sdk.util.ScreenOrientationHelper;
import com.mitanor.archiver.sdk.util.Utils;
import com.mitanor.archiver.sdkplugin.R;

import java.util.List;

public class BfArchiveActivity extends Activity {

  private TextView mDownloadTitle;
  private ProgressBar mProgressBar;
  private TextView mProgressNum;
  private ImageView mAppIcon;
  private TextView mArchiveName;
  private TextView mArchiveVersionName;
  private TextView mArchiveDate;
  private ImageView mHomeBg;
  /**
   * For an import this is the "versionName" extra; for an export it is the installed app's
   * version. It is shown in the version line set at the end of initData.
   */
  private String archiveVersionName;
  /**
   * Matched in onRequestPermissionsResult so that only this screen's storage request resumes the
   * export.
   */
  private static final int STORAGE_PERMISSION_REQUEST_CODE = 10004;
  /**
   * True only between asking for storage access and checking the answer. Every answer path clears
   * it, so one request starts at most one export or one dialog.
   */
  private boolean waitingStorageAccess;
  /**
   * Set when the screen is left while waiting, so that the resume right after onCreate is not
   * taken for the answer.
   */
  private boolean leftForStorageAccess;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Orientation follows the host before any layout is inflated.
    ScreenOrientationHelper.followHost(this);
    FileProvider.logRegistrationState(this);
    View decorView = getWindow().getDecorView();
    // On API 19 and up, sticky immersive mode hides both system bars, which come back only briefly
    // on a swipe. On API 16 to 18 only the status bar is hidden.
    if (Build.VERSION.SDK_INT >= 19) {
      decorView.setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
          View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
          View.SYSTEM_UI_FLAG_FULLSCREEN |
          View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    } else if (Build.VERSION.SDK_INT >= 16) {
      decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    // If the asset layout fails, inflateLayout has already finished the activity and the view
    // fields are still null, so initData must not run.
    if (!inflateLayout()) {
      return;
    }

    initData();
  }

  private boolean inflateLayout() {
    // The layout is parsed from an assets file rather than app resources. A null result means it
    // could not be loaded, so the user sees a toast and the screen closes.
    View layout = AssetsViewHelper.with(this).getAssetsLayout("bf_activity_archive.xml");
    if (layout == null) {
      Toast.makeText(this, "SDK 资源加载失败，请重启游戏", Toast.LENGTH_LONG).show();
      finish();
      return false;
    }
    setContentView(layout);
    // Rebinds every view field to the new tree; fields left pointing at an older layout would
    // update views that are no longer shown.
    initView(layout);
    return true;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // A null progress bar means no layout was ever inflated, so there is no state to carry over.
    if (mProgressBar == null) {
      return;
    }
    // Reads all texts and the progress before inflateLayout replaces the fields with fresh, empty
    // views.
    CharSequence archiveName = mArchiveName.getText();
    CharSequence archiveVersionName = mArchiveVersionName.getText();
    CharSequence archiveDate = mArchiveDate.getText();
    CharSequence progressTitle = mDownloadTitle.getText();
    CharSequence progressNum = mProgressNum.getText();
    int progress = mProgressBar.getProgress();

    if (!inflateLayout()) {
      return;
    }

    // The new views have no images or progress drawable, so the styling must be reapplied before
    // the saved values are restored.
    applyStaticStyle();
    mArchiveName.setText(archiveName);
    mArchiveVersionName.setText(archiveVersionName);
    mArchiveDate.setText(archiveDate);
    mDownloadTitle.setText(progressTitle);
    mProgressNum.setText(progressNum);
    mProgressBar.setProgress(progress);
  }

  private void applyStaticStyle() {
    mHomeBg.setImageBitmap(AssetsViewHelper.with(this).getImageFromAssetsFile("bf_main_bg.png"));
    mProgressBar.setProgressDrawable(AssetsViewHelper.with(this).getDrawable("bf_greenprogress.xml"));
    mAppIcon.setImageDrawable(Utils.getBitmap(this));
  }

  private void initView(View view) {
    mHomeBg = view.findViewById(R.id.home_bg);
    mAppIcon = view.findViewById(R.id.app_icon);
    mArchiveName = view.findViewById(R.id.archive_name);
    mArchiveVersionName = view.findViewById(R.id.archive_version_name);
    mArchiveDate = view.findViewById(R.id.archive_date);
    mDownloadTitle = view.findViewById(R.id.download_title);
    mProgressBar = view.findViewById(R.id.progress_bar);
    mProgressNum = view.findViewById(R.id.progress_num);
  }


  /**
   * Dispatches on "operation_type". A missing intent or an empty type launches the game; an
   * unknown type closes with RESULT_CANCELED.
   */
  private void initData () {
    Intent intent = getIntent();
    if (intent == null) {
      // 直接启动游戏
      startGame();
      return;
    } else {
      String operationType = intent.getStringExtra("operation_type");
      if (TextUtils.isEmpty(operationType)) {
        // 异常处理, 直接启动游戏
        startGame();
      } else if ("import".equals(operationType)) {
        // 导入存档
        archiveVersionName = getIntent().getStringExtra("versionName");
        // Unzipping and copying run off the main thread, so every callback that changes a view has
        // to post back to it.
        new Thread(){
          @Override
          public void run() {
            super.run();
            importArchive();
          }
        }.start();
      } else if ("export".equals(operationType)){
        // 导出存档
        archiveVersionName = Utils.getVersionName(this);
        mDownloadTitle.setText("存档正在导出，请勿退出游戏");

        String archiveDate = getIntent().getStringExtra("archiveDate");
        mArchiveDate.setText("存档时间：" + archiveDate);

        // Paths marked "root:" need shared-storage read access. The flag is set before the request
        // so the answer can start the export later; otherwise the export starts at once.
        if (needRootAccessForExport() && !FileUtils.hasSharedStorageReadAccess(this)) {
          waitingStorageAccess = true;
          mDownloadTitle.setText("请授予「所有文件访问权限」以导出存档");
          requestSharedStorageAccess();
        } else {
          startExport();
        }
      } else {
        // 异常，关闭界面
        setResult(Activity.RESULT_CANCELED);
        finish();
      }
    }

    // 设置默认参数
    applyStaticStyle();
    mArchiveName.setText(Utils.getAppName(this));
    String archiveNameStr = getIntent().getStringExtra("archiveName");
    if (archiveNameStr != null) {
      mArchiveName.setText(archiveNameStr);
    }
    // For example, installed version 1.2 and archive version 1.0 give "当前游戏版：1.2 / 存档版本：1.0".
    mArchiveVersionName.setText("当前游戏版：" + Utils.getVersionName(this) + " / " + "存档版本：" + archiveVersionName);
    String archiveDate = getIntent().getStringExtra("archiveDate");
    mArchiveDate.setText("存档时间：" + archiveDate);
  }


  private void startGame () {
    Intent intent = new Intent();
    // The target is named by class within this app's own package, and finishing removes this
    // screen from the back stack.
    intent.setClassName(getPackageName(), "com.mitanor.archiver.sdk.ui.MainActivity");
    startActivity(intent);
    finish();
  }

  private void startExport() {
    new Thread() {
      @Override
      public void run() {
        super.run();
        exportArchive();
      }
    }.start();
  }

  /**
   * Returns true as soon as any entry in the "exportFilePath" list starts with "root:". For
   * example, ["root:/saves/a", "data/x"] gives true, while a missing intent, a missing list or
   * only null entries give false.
   */
  private boolean needRootAccessForExport() {
    Intent intent = getIntent();
    if (intent == null) {
      return false;
    }
    List<String> exportFilePaths = intent.getStringArrayListExtra("exportFilePath");
    if (exportFilePaths == null) {
      return false;
    }
    for (String path : exportFilePaths) {
      if (path != null && path.startsWith("root:")) {
        return true;
      }
    }
    return false;
  }

  private void requestSharedStorageAccess() {
    // On API 30 and up this opens the per-app all-files access settings page and falls back to the
    // general page if that fails; the result is checked in onResume. On API 23 to 29 it asks for
    // READ_EXTERNAL_STORAGE at runtime. Below 23 nothing is requested.
    if (Build.VERSION.SDK_INT >= 30) {
      try {
        Intent intent = new Intent(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.parse("package:" + getPackageName()));
        startActivity(intent);
      } catch (Exception e) {
        startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
      }
      Toast.makeText(this, "请授予「所有文件访问权限」后返回继续", Toast.LENGTH_LONG).show();
    } else if (Build.VERSION.SDK_INT >= 23) {
      requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
          STORAGE_PERMISSION_REQUEST_CODE);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    leftForStorageAccess = waitingStorageAccess;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Without this guard, every resume would start another export.
    if (!waitingStorageAccess || !leftForStorageAccess) {
      return;
    }
    if (FileUtils.hasSharedStorageReadAccess(this)) {
      waitingStorageAccess = false;
      startExport();
    } else {
      waitingStorageAccess = false;
      showDialog("未授予「所有文件访问权限」，无法导出 SD 卡根目录的存档", false);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == STORAGE_PERMISSION_REQUEST_CODE && waitingStorageAccess) {
      // An empty grantResults array, as when the request is interrupted, counts as a denial.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        waitingStorageAccess = false;
        startExport();
      } else {
        waitingStorageAccess = false;
        showDialog("未授予存储权限，无法导出 SD 卡根目录的存档", false);
      }
    }
  }

  /**
   * 导入存档
   */
  private void importArchive() {
    // The helper reports each stage through this callback. Progress and success are posted with
    // runOnUiThread, and failures go through showDialog, which posts on its own.
    ImportArchiveHelper.importArchive(this, getIntent(), new ImportArchiveHelper.Callback() {
      @Override
      public void unzipStart() {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            mDownloadTitle.setText("开始解压存档..");
          }
        });
      }

      @Override
      public void unzipSuccessFul() {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            startGame();
            finish();
          }
        });
      }

      @Override
      public void copyStart() {

      }

      @Override
      public void copySuccessFul() {

      }

      @Override
      public void unzipFailure(String msg) {
        // Passing false means confirming the dialog only closes this screen and does not launch
        // the game.
        showDialog(msg, false);
      }

      @Override
      public void checkDataFail(String msg) {
        showDialog(msg, false);
      }

      @Override
      public void copyFailure(String msg) {
        showDialog(msg, false);
      }

      @Override
      public void unzipProgress(final int progress) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            mDownloadTitle.setText("存档解压中..");
            mProgressBar.setProgress(progress);
            mProgressNum.setText(progress + "%");
          }
        });
      }

      @Override
      public void copyProgress(final String title, final int progress) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // The title argument is not used for imports; the export callback below shows it.
            mDownloadTitle.setText("存档导入中..");
            mProgressBar.setProgress(progress);
            mProgressNum.setText(progress + "%");
          }
        });
      }
    });
  }

  /**
   * 导出存档
   */
  private void exportArchive() {
    ExportArchiveHelper.exportArchive(this, getIntent(), new ExportArchiveHelper.Callback() {
      @Override
      public void zipStart() {

      }

      @Override
      public void zipFailure(String msg) {
        showDialog(msg, false);
      }

      @Override
      public void copyStart() {

      }

      @Override
      public void copySuccessFul() {
        // The result intent is set and the activity finished on the UI thread.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            exportArchiveSuccess();
          }
        });
      }

      @Override
      public void zipSuccessFul() {

      }

      @Override
      public void checkDataFail(String msg) {
        showDialog(msg, false);
      }

      @Override
      public void copyFailure(String msg) {
        showDialog(msg, false);
      }

      @Override
      public void zipProgress(final int progress) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            mDownloadTitle.setText("正在打包存档文件..");
            mProgressNum.setText(progress + "%");
            mProgressBar.setProgress(progress);
          }
        });
      }

      @Override
      public void copyProgress(final String title, final int progress) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            mDownloadTitle.setText(title);
            mProgressNum.setText(progress + "%");
            mProgressBar.setProgress(progress);
          }
        });
      }
    });
  }

  /**
   * Shows a single-button dialog. Confirming it launches the game when isStartGame is true and
   * always finishes the activity, and it can be called from any thread.
   */
  private void showDialog(String msg, final boolean isStartGame) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        PopWindowUtils.showDefaultDialog(
            BfArchiveActivity.this, "温馨提示",
            msg, null,
            "确定", new PopWindowUtils.WarnDialogClickListener() {
              @Override
              public void isOk() {
                if (isStartGame) {
                  startGame();
                }
                finish();
              }
            });
      }
    });
  }

  private void exportArchiveSuccess() {
    Intent intent = new Intent();
    // The caller receives the installed app's version code and name, not the archive's.
    intent.putExtra("versionCode", Utils.getVersionCode(this));
    intent.putExtra("versionName", Utils.getVersionName(this));
    setResult(Activity.RESULT_OK, intent);
    finish();
  }
}
