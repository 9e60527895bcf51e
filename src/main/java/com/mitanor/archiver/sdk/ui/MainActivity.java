/*
 * Gets save data in place before the game activity starts, either by downloading a zip from a
 * remote endpoint and unpacking it, or by unpacking an archive.zip that ships in assets. onCreate
 * reads its settings from a JSON asset and may first ask for overlay permission. initData then
 * draws the screen, and requestFileData picks the path. The remote path sends a signed POST whose
 * result builds a HucDownloader, while the bundled path probes the zip on a worker thread and
 * hands it to ImportArchiveHelper. Both report back through the same unpack callbacks, which
 * record completion so that later launches go straight to startActivity.
 */
package com.mitanor.archiver.sdk.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mitanor.archiver.sdk.archive.ImportArchiveHelper;
import com.mitanor.archiver.sdk.auth.AuthActivityManager;
import com.mitanor.archiver.sdk.download.HucDownloader;
import com.mitanor.archiver.sdk.floating.StartFloating;
import com.mitanor.archiver.sdk.http.HttpRequest;
import com.mitanor.archiver.sdk.listener.NetWorkListener;
import com.mitanor.archiver.sdk.listener.OnDownloadListener;
import com.mitanor.archiver.sdk.provider.FileProvider;
import com.mitanor.archiver.sdk.receiver.NetBroadcastReceiver;
import com.mitanor.archiver.sdk.util.AssetsViewHelper;
import com.mitanor.archiver.sdk.util.FileUtils;
import com.mitanor.archiver.sdk.util.NetworkUtils;
import com.mitanor.archiver.sdk.util.SPUtils;
import com.mitanor.archiver.sdk.util.ScreenOrientationHelper;
import com.mitanor.archiver.sdk.util.Utils;
import com.mitanor.archiver.sdkplugin.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for the HTTP request, the downloader, the unpacker and the connectivity
 * receiver, so every progress event of the flow ends up in one of the methods below.
 */
public class MainActivity extends Activity implements OnDownloadListener, NetWorkListener {

    private static int REQUEST_PERMISSION_CODE = 1;
    /**
     * Request code for the overlay settings screen. onActivityResult matches it before calling
     * initData again.
     */
    private static final int OVERLAY_PERMISSION_REQUEST_CODE = 10001;
    /**
     * Request code for the runtime storage permission on Android 6 to 10, matched in
     * onRequestPermissionsResult.
     */
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 10003;
    /**
     * Time of the last back press. A second press within 1000 ms of it finishes the activity.
     */
    private long exitTime = 0;
    private ProgressBar mProgressBar;
    private TextView mDownloadbtn;
    private TextView mDownloadTitle;
    private TextView mAppSummary;
    private TextView mAppName;
    private ImageView mAppIcon;
    //application id
    private int mGameId;
    /**
     * Secret suffix read from the config. It is appended last to the string that getDownloadzip
     * hashes into the "ext" parameter.
     */
    private String mNonce;
    private NetBroadcastReceiver netBroadcastReceiver;
    private String floatUrl;
    private ImageView mHomeBg;
    /**
     * Passed on to SplashView.show and not used anywhere else.
     */
    private int age;
    /**
     * Stays 0 if the package lookup fails. A 0 is never stored as unpacked_version, and it is
     * written as "0" into the marker file.
     */
    private int versionCode;
    private TextView mProgressNum;
    /**
     * True from onUnpackStart until onUnpackComplete or onUnpackFailed. It only adds a warning
     * toast on back press and does not block exiting.
     */
    private boolean isUnpackData;
    /**
     * Null until initDownloader runs. onUnpackComplete and onDestroy release it through destroy().
     */
    private HucDownloader downloader;
    //网络连接状态
    private boolean isWifi;
    private RelativeLayout downloadRl;
    //关闭网络
    private boolean closeNetwork;
    //是否下载存档 zip
    private boolean isDownloadzip;
    //是否需要悬浮窗权限
    private boolean isOverlayPermissionGranted;
    //版本更新时是否重新解压存档
    private boolean isUpdateArchive;
    private Bitmap mBgBitmap;
    // 资源大小（远程下载为接口返回的 size；内置 archive.zip 为各 entry 大小之和）
    private volatile long mFileSize;
    private boolean isLoadLibrary;
    // 内置 archive.zip 解压已在进行中，避免把解压启动两次
    private volatile boolean mArchiveExtracting;
    // 已跳转授权「所有文件访问权限」，从设置返回后应继续解压
    private boolean waitingStorageAccess;

    /**
     * AuthActivityManager is initialised before super.onCreate. The config is then read, and setup
     * stops early if there is no game id or the layout fails to load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AuthActivityManager.getInstance().init();
        super.onCreate(savedInstanceState);
        ScreenOrientationHelper.followHost(this);
        FileProvider.logRegistrationState(this);
        View decorView = getWindow().getDecorView();
        // On API 19+ the sticky immersive flags hide both the status and the navigation bars. On
        // 16 to 18 only the status bar can be hidden.
        if (Build.VERSION.SDK_INT >= 19) {
            int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiFlags);
        } else if (Build.VERSION.SDK_INT >= 16) {
            // hide status bar
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        // The keys are read in order, and the first missing key throws and skips the rest. Fields
        // read before it keep their values, and the others stay false, 0 or null.
        String jsonStr = FileUtils.getAssetsJson("mitanor.json", this);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            mGameId = jsonObject.getInt("game_id");
            closeNetwork = jsonObject.getBoolean("close_network");
            isDownloadzip = jsonObject.getBoolean("is_download_zip");
            isOverlayPermissionGranted = jsonObject.getBoolean("is_overlay_permission_granted");
            isUpdateArchive = jsonObject.getBoolean("is_update_archive");
            age = jsonObject.getInt("age");
            mNonce = jsonObject.getString("nonce");
            floatUrl = jsonObject.getString("float_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Without a game id the layout is never inflated, so mDownloadbtn stays null and
        // onConfigurationChanged returns early.
        if (mGameId == 0) {
            Toast.makeText(this, "数据异常无法下载，请联系客服！", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A missing float_url leaves floatUrl null, which TextUtils.isEmpty treats as empty, so no
        // floating view is created.
        if (!TextUtils.isEmpty(floatUrl)) {
            new StartFloating(getApplication(), floatUrl);
        }
        if (!inflateLayout()) return;
        // The overlay dialog appears only when the config asks for it and the permission is still
        // missing. onActivityResult calls initData once the user returns with it granted.
        if (!isOverlayPermissionGranted() && isOverlayPermissionGranted) {
            setOverlayPermissionGranted();
        } else {
            initData();
        }
    }

    /**
     * Builds the screen from an asset XML through AssetsViewHelper instead of a compiled layout
     * resource. On success initView rebinds every view field to the new tree, and on failure the
     * activity is finished and false is returned.
     */
    private boolean inflateLayout() {
        AssetsViewHelper h = AssetsViewHelper.with(this);
        View layout = h.getAssetsLayout("bf_activity_main.xml");
        if (layout == null) {
            Toast.makeText(this, "SDK 资源加载失败，请重启游戏", Toast.LENGTH_LONG).show();
            finish();
            return false;
        }
        setContentView(layout);
        initView(layout);
        return true;
    }

    /**
     * Rebuilds the layout in place when the configuration changes. The texts, progress and the
     * visibility of the button and the download panel are captured first because inflateLayout
     * replaces every view, and applyStaticStyle reapplies drawables and the cached background
     * before they are restored.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDownloadbtn == null) return;
        // 旋转时重建布局，保存当前下载进度文字，重建后恢复
        CharSequence title = mDownloadTitle.getText();
        CharSequence summary = mAppSummary.getText();
        CharSequence progressNum = mProgressNum.getText();
        CharSequence btnText = mDownloadbtn.getText();
        int progress = mProgressBar.getProgress();
        int vis = mDownloadbtn.getVisibility();
        int rlVis = downloadRl.getVisibility();
        if (!inflateLayout()) return;
        applyStaticStyle();
        mDownloadTitle.setText(title);
        mAppSummary.setText(summary);
        mProgressNum.setText(progressNum);
        mDownloadbtn.setText(btnText);
        mProgressBar.setProgress(progress);
        mDownloadbtn.setVisibility(vis);
        downloadRl.setVisibility(rlVis);
    }

    // 为当前布局的视图设置按钮背景、进度条 drawable、应用信息和背景图，每次 inflate 后都要重新应用。
    private void applyStaticStyle() {
        mDownloadbtn.setBackground(AssetsViewHelper.with(this).getDrawable("bf_download_btn_bg.xml"));
        mProgressBar.setProgressDrawable(AssetsViewHelper.with(this).getDrawable("bf_greenprogress.xml"));
        mAppIcon.setImageDrawable(Utils.getBitmap(this));
        mAppName.setText(Utils.getAppName(this));
        if (mBgBitmap != null) mHomeBg.setImageBitmap(mBgBitmap);
    }

    /**
     * Looks up the views of a freshly inflated layout. The download button's listener is attached
     * again each time, since the old views are thrown away.
     */
    private void initView(View layout) {
        downloadRl = layout.findViewById(R.id.download_rl);
        mHomeBg = layout.findViewById(R.id.home_bg);
        mAppIcon = layout.findViewById(R.id.app_icon);
        mAppName = layout.findViewById(R.id.app_name);
        mAppSummary = layout.findViewById(R.id.app_summary);
        mDownloadTitle = layout.findViewById(R.id.download_title);

        mProgressBar = layout.findViewById(R.id.progress_bar);
        mProgressNum = layout.findViewById(R.id.progress_num);
        mDownloadbtn = layout.findViewById(R.id.app_download);
        mDownloadbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles the downloader. After onDownloadFailed has paused it, the
                // same branch serves as retry.
                if (downloader.isPause()) {
                    downloader.start();
                    mDownloadbtn.setText("暂停");
                } else {
                    downloader.pause();
                    // The paused title is set 50 ms later, so a progress update already posted by
                    // onDownloading, which rewrites the title, runs first and does not hide it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mDownloadTitle.setText("下载已暂停");
                        }
                    }, 50);
                    mDownloadbtn.setText("开始");
                }
            }
        });
    }

    /**
     * Shows the splash, loads the background bitmap, and then starts the data decision. The bitmap
     * is kept in mBgBitmap so that applyStaticStyle can reuse it after rotation.
     */
    private void initData() {
        SplashView.show(this, age);
        AssetsViewHelper h = AssetsViewHelper.with(this);
        mBgBitmap = h.readBitmap("bf_main_bg.dat");
        applyStaticStyle();
        mDownloadbtn.setVisibility(View.INVISIBLE);
        mProgressNum.setText("0%");
        FileUtils.getAppPrivateFilePath(this);
        // A missing background asset is treated as a broken install. Only the dialog with
        // FileUtils.URL is shown, and requestFileData is never reached.
        if (mBgBitmap != null) {
            requestFileData();
        } else {
            Utils.showAlterDialog(this, FileUtils.URL);
        }

    }

    /**
     * Registers the connectivity receiver at most once. getDownloadzip can run again after a
     * storage grant, and the null check stops a second registration that onDestroy would not
     * unregister.
     */
    private void initReceiver() {
        if (netBroadcastReceiver == null) {
            netBroadcastReceiver = new NetBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(netBroadcastReceiver, filter);
            netBroadcastReceiver.setNetWorkListener(this);
        }
    }

    /************************************* init Data ************************************************************************/
    private void requestFileData() {
        // In download mode, completion is any positive unpacked_version in SPUtils. In bundled
        // mode, completion is the version string in the marker file checked by
        // isUnArchiverSuccess.
        if (isDownloadzip && !isUnZipSuccess()) {
            downloadRl.setVisibility(View.VISIBLE);
            getWindow().setBackgroundDrawableResource(android.R.color.white);
            // The download needs shared storage write access. Without it the flow stops here and
            // resumes from onResume or onRequestPermissionsResult once access is granted.
            if (!hasSharedStorageAccess()) {
                requestSharedStorageAccess();
                return;
            }
            getDownloadzip();
        } else {
            if (isUnArchiverSuccess("/mitanor_archiver.t")) {
                startActivity();
            } else {
                //存档尚未解压
                getWindow().setBackgroundDrawableResource(android.R.color.white);
                downloadRl.setVisibility(View.VISIBLE);
                getZipSize();
            }
        }
    }

    /**
     * 下载zip包的前置方法
     *
     * @param fileSize 下载数据zip文件的大小
     * @param url
     */
    private void initDownloader(long fileSize, String url) {
        File oldObb = new File(FileUtils.getObbPath(this));
        if (oldObb.exists()) {
            FileUtils.deleteDir(oldObb);
        }
        File filesDir = getExternalFilesDir(null);
        String downloadPath = filesDir.getParent() + "/downloader";
        File file = new File(downloadPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        downloader = new HucDownloader.Builder()
                .context(this)//上下文
                .folder(file.getPath())//下载文件存在哪目录
                .fileSize(fileSize)//mitanor.zip 文件大小
                .name("mitanor.zip")//mitanor.zip
                .listener(this)//监听者
                .isBreakpoint(true)//是不是断点续传
                .url(url)
                .build();
    }


    /**
     * 请求SDK 接口 获取返回的下载数据 mitanor.zip
     */
    private void getDownloadzip() {
        initReceiver();
        int netWorkState = NetworkUtils.getNetWorkState(this);
        if (netWorkState == -1) {
            mDownloadTitle.setText("网络链接失败，请检查网络连接。");
        } else {
            JSONObject param = new JSONObject();
            try {
                param.put("app_id", String.valueOf(mGameId));
                param.put("code", String.valueOf(Utils.getVersionCode(this)));
                param.put("sign", Utils.getSignMd5Str(this, this.getPackageName()));
                param.put("time", String.valueOf(System.currentTimeMillis()));
                // ext is the MD5 of app_id, code, sign, time and the nonce, joined with no
                // separator in exactly this order. For example, "12", "3", "ab", "1000" and "n"
                // hash "123ab1000n", so any change to the order changes the digest.
                String md5Str = Utils.getMD5String(param.getString("app_id") + param.getString("code") + param.getString("sign") + param.getString("time") + mNonce);
                param.put("ext", md5Str);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpRequest.requestPost(param, "https://app2.archiver.example/app_download_v2?", this);
        }
    }

    /**
     * 启动游戏界面
     */
    private void startActivity() {
        downloadRl.setVisibility(View.GONE);
        if (NetworkUtils.getNetWorkState(this) != -1 && closeNetwork) {
            if (mAppSummary != null) {
                mAppSummary.setText("请关闭wifi和数据网络并重新启动游戏");
            }
            Toast.makeText(this, "请关闭wifi和数据网络并重新启动游戏", Toast.LENGTH_LONG).show();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AuthActivityManager.getInstance().updataApp(mGameId);
                    Intent intent = new Intent();
                    // The target class name is resolved by Utils.getGameActivityName using the key
                    // "normal_archive_start_game".
                    intent.setClassName(MainActivity.this.getPackageName(), Utils.getGameActivityName(MainActivity.this, "normal_archive_start_game"));
                    MainActivity.this.startActivity(intent);
                }
            }, 3000);
        }
    }

    /**
     * archiver SDK 解压过的记录
     *
     * @param path
     * @param version
     */
    private void commitSharedPreferences(String path, String version) {
        try {
            FileUtils.saveSpFile(this, path, version);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any positive stored version counts as done and is not compared with versionCode, so an app
     * update alone does not start a new download.
     */
    private boolean isUnZipSuccess() {
        return SPUtils.getInt(this, "unpacked_version", 0) > 0;
    }

    //是否已解压过存档
    private boolean isUnArchiverSuccess(String path) {
        String spFile = "";
        try {
            spFile = FileUtils.getSpFile(this, path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(spFile)) {
            return false;
        } else {
            return TextUtils.equals(spFile, String.valueOf(versionCode)) || !isUpdateArchive;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (netBroadcastReceiver != null) {
            unregisterReceiver(netBroadcastReceiver);
        }
        if (downloader != null) {
            downloader.destroy();//释放下载器
        }
    }

    @Override
    public void onRequestStart() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDownloadTitle.setText("正在获取下载资源...");
            }
        });
    }

    /**
     * Takes path and size from the reply. If either is missing, the exception is only logged and
     * the title stays at the fetching message. The downloader starts right away on Wi-Fi and
     * otherwise waits paused for a tap on "开始".
     */
    @Override
    public void onRequestSuccess(JSONObject result) {
        if (result != null) {
            try {
                final String path = result.getString("path");
                mFileSize = result.getLong("size");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final String urlStr = Utils.replaceString(path);
                        mAppSummary.setText("资源大小：" + Utils.byteTransform(mFileSize) + "/当前剩余：" + Utils.getSDFreeSpace());
                        initDownloader(mFileSize, urlStr);
                        mDownloadbtn.setVisibility(View.VISIBLE);
                        if (isWifi) {
                            downloader.start();
                            mDownloadbtn.setText("暂停");
                        } else {
                            downloader.pause();
                            mDownloadbtn.setText("开始");
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Code 0 shows the server's message, and code 103 sets up a download from the fixed size and
     * address below. Any other code changes nothing on screen.
     */
    @Override
    public void onRequestFailed(final int code, final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (code == 0) {
                    Toast.makeText(MainActivity.this, error, Toast.LENGTH_SHORT).show();
                } else if (code == HttpRequest.ERROR_CODE) {
                    // 固定的兜底下载大小与地址
                    final long fileSize = 506388246L;
                    final String urlStr = "https://dl.archiver.example/app/202614/09a60ab47003a86fb149f1c04c8d1862_1jl3uc2r7.zip";
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAppSummary.setText("资源大小：" + Utils.byteTransform(fileSize) + "/当前剩余：" + Utils.getSDFreeSpace());
                            initDownloader(fileSize, Utils.replaceString(urlStr));
                            mDownloadbtn.setVisibility(View.VISIBLE);
                            if (isWifi) {
                                downloader.start();
                                mDownloadbtn.setText("暂停");
                            } else {
                                downloader.pause();
                                mDownloadbtn.setText("开始");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 以下回调方法为文件下载监听
     */
    @Override
    public void onDownloadStart(long fileSize) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDownloadTitle.setText("正在建立下载连接..");
            }
        });
    }

    @Override
    public void onDownloading(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDownloadTitle.setText("正在下载游戏资源，请勿关闭当前界面...");
                mProgressNum.setText(progress + "%");
                mProgressBar.setProgress(progress);
            }
        });
    }

    /**
     * Only updates the UI and hides the button. The game launch waits for onUnpackComplete.
     */
    @Override
    public void onDownloadCompleted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDownloadTitle.setText("下载完成");
                mProgressNum.setText("100%");
                mProgressBar.setProgress(100);
                mDownloadbtn.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * The view updates are posted, but pause() runs on the calling thread. Resetting
     * unpacked_version to 0 makes requestFileData choose the download again on the next launch.
     */
    @Override
    public void onDownloadFailed(final String errorStr) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDownloadTitle.setText(errorStr);
                mDownloadbtn.setText("重试");
            }
        });
        downloader.pause();
        // 下载失败则清除“已解压标记”，下次重新下载并解压
        SPUtils.putInt(this, "unpacked_version", 0);
    }

    /**
     * 以下回调方法为文件解压监听
     */
    @Override
    public void onUnpackStart() {
        isUnpackData = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDownloadTitle.setText("开始解压....");
            }
        });
    }

    /**
     * Shows only the last path segment, so "archive/root/data/a.sav" is displayed as "a.sav". An
     * empty name falls back to a generic text.
     */
    @Override
    public void onUnpackLoading(final String fileName, final int progress) {
        isUnpackData = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(fileName)){
                    String[] split = fileName.split("[/]");
                    mDownloadTitle.setText("正在解压文件: " + split[split.length - 1]);
                } else {
                    mDownloadTitle.setText("正在解文件....");
                }
                mProgressNum.setText(progress + "%");
                mProgressBar.setProgress(progress);
            }
        });
    }

    /**
     * Records success in the store that requestFileData checks for the current mode, then launches
     * the game. In download mode a versionCode of 0 is not stored, so the download would repeat on
     * the next start.
     */
    @Override
    public void onUnpackComplete() {
        isUnpackData = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDownloadTitle.setText("解压完成.");
                mProgressNum.setText("100%");
                mProgressBar.setProgress(100);
                if (downloader != null) {
                    downloader.destroy();
                }
                // Download mode writes the SPUtils int, and bundled mode writes the marker file.
                // Swapping them would make the check in requestFileData never see the result.
                if (isDownloadzip) {
                    if (versionCode != 0) {
                        SPUtils.putInt(MainActivity.this, "unpacked_version", versionCode);
                    }
                } else {
                    commitSharedPreferences("/mitanor_archiver.t", String.valueOf(versionCode));//解压完成
                }
                startActivity();
            }
        });
    }

    /**
     * Nothing is recorded, so the next launch tries the unpack again. In bundled mode getZipSize
     * clears mArchiveExtracting in its finally block.
     */
    @Override
    public void onUnpackFailed(Exception e) {
        isUnpackData = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDownloadTitle.setText("解压失败.");
            }
        });
    }

    /**************************** 下载网络变化回调 *******************************/
    @Override
    public void onNetWorkChange(int state) {
        if (state == 1) {
            isWifi = true;
        } else if (state == 0) {
            isWifi = false;
            mDownloadTitle.setText("您当前正在使用数据流量,请注意流量消耗,建议使用wifi下载!");
            if (downloader != null && !downloader.isPause()) {
                downloader.pause();
                mDownloadbtn.setText("开始");
            }
        } else if (state == -1) {
            mDownloadTitle.setText("网络链接失败，请检查网络连接!");
        }
    }

    /**
     * The back key is always consumed. The first press only warns, and a second press within 1000
     * ms finishes the activity, even during an unpack.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (isUnpackData){
                Toast.makeText(this, "正在解压数据请勿退出", Toast.LENGTH_LONG).show();
            }
            if ((System.currentTimeMillis() - exitTime) > 1000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Before any size is known mFileSize is 0, so the summary shows a zero resource size.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 恢复时刷新一次资源大小剩余
        if (mAppSummary != null) {
            mAppSummary.setText("资源大小：" + Utils.byteTransform(mFileSize) + "/当前剩余：" + Utils.getSDFreeSpace());
        }
        // 从「所有文件访问权限」设置页返回：已授权则接着做解压/下载决策。
        if (waitingStorageAccess && hasSharedStorageAccess()) {
            waitingStorageAccess = false;
            requestFileData();
        }
    }

    /**
     * A denial only shows a toast. waitingStorageAccess stays true, so a later onResume with
     * access granted still continues the flow.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                waitingStorageAccess = false;
                requestFileData();
            } else {
                Toast.makeText(this, "未授予存储权限，无法下载存档", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**************************** 内置存档包解压方式 *******************************/
    // 在后台线程探测内置 archive.zip 并累计各 entry 大小作为总大小；
    // 不存在或大小为 0 则直接进游戏，否则解压。UI 一律 post 到主线程。
    public void getZipSize() {
        // The flag is set on the main thread before the worker starts, so a second call made while
        // a probe or unpack is running returns at once.
        if (mArchiveExtracting) return;
        mArchiveExtracting = true;
        mDownloadTitle.setText("正在准备解压存档文件!");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A missing archive.zip is not an error. The flag is cleared and the game is
                // launched without unpacking.
                final InputStream probe = FileUtils.openAssetsStream("archive.zip", MainActivity.this);
                if (probe == null) {
                    Log.w("BfAssets", "未内置存档 archive.zip：如使用随包存档（is_download_zip=false），请将其放入宿主 assets/bf_sdk/；跳过解压直接进游戏");
                    mArchiveExtracting = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startActivity();
                        }
                    });
                    return;
                }
                long size = 0L;
                boolean hasArchiveRoot = false;
                try {
                    ZipInputStream zis = new ZipInputStream(probe);
                    ZipEntry e = zis.getNextEntry();
                    while (e != null) {
                        // 存档内含 archive/root/ 目录时需写入共享存储
                        if (!hasArchiveRoot && e.getName().contains("archive/root/")) {
                            hasArchiveRoot = true;
                        }
                        // ZipEntry.getSize returns -1 when the size is unknown, and such entries
                        // are skipped. A zip whose entries all report -1 totals 0 and is treated
                        // as having no archive.
                        if (e.getSize() > 0) {
                            size += e.getSize();
                        }
                        e = zis.getNextEntry();
                    }
                    zis.close();
                } catch (IOException ioe) {
                    Log.e("BfAssets", "读取内置存档大小失败", ioe);
                }
                // 含 archive/root/ 的存档需共享存储写权限：无该权限则转入授权而非直接解压
                if (hasArchiveRoot && !FileUtils.hasSharedStorageWriteAccess(MainActivity.this)) {
                    mArchiveExtracting = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDownloadTitle.setText("请授予「所有文件访问权限」以解压存档");
                            requestSharedStorageAccess();
                        }
                    });
                    return;
                }
                mFileSize = size;
                final long fileSize = size;
                final boolean hasArchive = fileSize > 0;
                // 没有可解压的存档则解除解压中标记
                if (!hasArchive) mArchiveExtracting = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!hasArchive) {
                            startActivity();
                            return;
                        }
                        mAppSummary.setText("资源大小：" + Utils.byteTransform(mFileSize) + "/当前剩余：" + Utils.getSDFreeSpace());
                    }
                });
                // The unpack runs on this worker thread. The flag is cleared once unZipFromAssets
                // returns or throws, and its progress comes back through the onUnpack callbacks.
                if (hasArchive) {
                    try {
                        ImportArchiveHelper.unZipFromAssets(MainActivity.this, fileSize, MainActivity.this);
                    } finally {
                        mArchiveExtracting = false;
                    }
                }
            }
        }).start();
    }

    /**
     * Blackens the window and shows the overlay dialog 500 ms later. Accepting opens the overlay
     * settings only when the permission is still missing on API 23+, and declining ends the whole
     * process.
     */
    private void setOverlayPermissionGranted() {
        getWindow().setBackgroundDrawableResource(android.R.color.black);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PopWindowUtils.showOverlayPermissionGrantedDialog(MainActivity.this, new PopWindowUtils.WarnDialogClickListener() {
                    @Override
                    public void isOk() {
                        //检测 悬浮窗权限 是否开启
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(MainActivity.this)) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + MainActivity.this.getPackageName()));
                            startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST_CODE);
                        }
                    }

                    @Override
                    public void cancel() {
                        System.exit(0);
                    }
                });
            }
        }, 500);
    }

    /**
     * Below API 23 overlays need no runtime grant, so the check always passes there.
     */
    private boolean isOverlayPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(this);
        }
        return true;
    }

    /**
     * 是否具备共享存储写权限。
     * 未授权时：Android 11+ 跳转系统「所有文件访问权限」设置页，
     * Android 6-10 走 WRITE_EXTERNAL_STORAGE 运行时权限申请。
     */
    private boolean hasSharedStorageAccess() {
        return FileUtils.hasSharedStorageWriteAccess(this);
    }

    /**
     * Sets waitingStorageAccess before leaving so that onResume can continue the flow. On Android
     * 11+ the per-app all-files page is opened, with the general list as a fallback if it cannot
     * be started. On 6 to 10 the runtime permission is requested, and below 6 nothing is
     * requested.
     */
    private void requestSharedStorageAccess() {
        waitingStorageAccess = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // 优先进入本应用的「所有文件访问权限」开关页
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            } catch (Exception e) {
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            }
            Toast.makeText(this, "请授予「所有文件访问权限」后返回继续", Toast.LENGTH_LONG).show();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    STORAGE_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Only the overlay request is handled here. Returning without the permission leaves the screen
     * without initData.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == OVERLAY_PERMISSION_REQUEST_CODE) {
            if (isOverlayPermissionGranted()) {
                initData();
            }
        }
    }
}
