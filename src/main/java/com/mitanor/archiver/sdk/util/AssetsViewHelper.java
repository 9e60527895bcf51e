/*
 * Finds plugin UI files, meaning layouts, drawables and bitmaps, by file name: first as compiled
 * resources, then from the raw assets. The class is a process-wide singleton. with(context)
 * stores the application context in the static mcontext that every lookup uses, so it must be
 * called before anything else. findResourceId turns a name into an id. It strips the extension,
 * checks a cache, and queries the plugin package. On a miss it re-attaches the plugin APK, at most
 * once per 500 ms, and retries. It then tries the host package. A result of 0 sends the caller to
 * the assets.
 */
package com.mitanor.archiver.sdk.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AssetsViewHelper {

    private static final String TAG = "BfAssets";
    /**
     * 自愈时插件 APK 所在的私有目录名与文件名。
     */
    private static final String HEAL_PLUGIN_DIR = "bfplugin";
    private static final String HEAL_PLUGIN_APK = "cloudarchiver-sdk.apk";
    /**
     * 自愈节流：避免在高频 findResourceId 路径上每次调用都做 I/O，最多 500ms 一次。
     */
    private static volatile long sLastHealAt = 0L;

    /**
     * 尝试把插件 APK 重新挂到本进程 {@link AssetManager}，以便资源 id 解析和 assets 读取能拿到插件资源。
     *
     * @return true 表示挂载成功（调用方可据此再试一次资源解析）。
     */
    private static boolean ensurePluginResourcesAttached() {
        // elapsedRealtime does not change with the wall clock. The stamp is written before the
        // attempt, so a failed attempt also blocks retries. Calls at 1000 ms and 1300 ms mean the
        // second one returns false with no I/O, and a call at 1600 ms tries again.
        final long now = SystemClock.elapsedRealtime();
        if (now - sLastHealAt < 500L) {
            return false;
        }
        sLastHealAt = now;
        try {
            Context ctx = mcontext;
            if (ctx == null) {
                return false;
            }
            // The APK has to be in the app's private directory already, because this method only
            // attaches an existing file and never copies one.
            File dir = ctx.getDir(HEAL_PLUGIN_DIR, Context.MODE_PRIVATE);
            File pluginApk = new File(dir, HEAL_PLUGIN_APK);
            if (!pluginApk.exists()) {
                Log.w(TAG, "自愈失败: 插件 APK 不存在 " + pluginApk);
                return false;
            }
            // 通过反射调用 AssetManager.addAssetPath
            AssetManager am = ctx.getResources().getAssets();
            // addAssetPath is a hidden method reached through reflection. It returns an int
            // cookie, and 0 means it failed. Any throwable, including blocked access to the
            // method, ends up in the catch and returns false.
            Method m = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
            m.setAccessible(true);
            Object cookie = m.invoke(am, pluginApk.getAbsolutePath());
            boolean ok = cookie instanceof Integer && ((Integer) cookie) != 0;
            Log.i(TAG, "自愈重挂插件资源表: cookie=" + cookie + (ok ? "（成功）" : "（!! 失败）"));
            return ok;
        } catch (Throwable e) {
            Log.w(TAG, "自愈重挂异常: " + e);
            return false;
        }
    }

    private AssetsViewHelper() {
    }

    /**
     * mcontext is overwritten on every call to with(context), so every lookup uses the context from the
     * most recent call.
     */
    private static Context mcontext;
    private static AssetsViewHelper assetsViewHelper = null;

    /**
     * 插件包名。
     */
    public static final String PLUGIN_PACKAGE = "com.mitanor.archiver.sdkplugin";

    /** assets 下插件资源所在目录；res 未命中再读 assets */
    public static String resourcesFile = "mitanorPlugin/";
    /**
     * Layouts and drawables are opened at assetsFile + resourcesFile + name with
     * openXmlResourceParser. Bitmaps are opened at resourcesFile + name with open. Both fields are
     * public and mutable, so changing them affects every lookup.
     */
    public static String assetsFile = "assets/";

    /** 会话内缓存，避免重复查找 */
    private static final Map<String, Integer> sResourceIdCache = new HashMap<>();

    /**
     * Strips only the last extension, and only when the dot comes after the last slash and is not
     * the first character of the final segment. "bf_pop_main.xml" becomes "bf_pop_main", "a/.x"
     * stays as it is because 2 > 2 is false, and null becomes "".
     */
    private static String toResourceName(String fileOrNameWithExt) {
        if (fileOrNameWithExt == null) {
            return "";
        }
        int dot = fileOrNameWithExt.lastIndexOf('.');
        int slash = fileOrNameWithExt.lastIndexOf('/');
        if (dot > slash + 1) {
            return fileOrNameWithExt.substring(0, dot);
        }
        return fileOrNameWithExt;
    }

    /**
     * 解析资源 id。回退策略：
     * <ol>
     *   <li>先走插件包名</li>
     *   <li>若未命中，尝试自愈重挂插件资源后再查一次</li>
     *   <li>仍未命中，再试宿主包名</li>
     * </ol>
     * 命中后写入缓存；最终 0 → 由调用方再走 assets 管线。
     */
    private static int findResourceId(String resourceKey, String resourceType) {
        if (mcontext == null || resourceKey == null || resourceKey.length() == 0) {
            return 0;
        }
        // The key includes the type, so a layout and a drawable with the same name are cached
        // apart, for example "drawable/bf_splash".
        String cacheKey = resourceType + '/' + resourceKey;
        synchronized (sResourceIdCache) {
            Integer hit = sResourceIdCache.get(cacheKey);
            // Only non-zero ids are cached, so a name that misses is looked up again on every call
            // and can trigger the re-attach each time.
            if (hit != null && hit != 0) {
                return hit;
            }
        }
        int resId = 0;
        try {
            resId = mcontext.getResources().getIdentifier(resourceKey, resourceType, PLUGIN_PACKAGE);
            if (resId == 0 && ensurePluginResourcesAttached()) {
                resId = mcontext.getResources().getIdentifier(resourceKey, resourceType, PLUGIN_PACKAGE);
            }
            if (resId == 0) {
                resId = mcontext.getResources().getIdentifier(resourceKey, resourceType, mcontext.getPackageName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (resId == 0) {
            Log.w(TAG, "资源表未命中: " + cacheKey + "（将回退 assets，若 assets 也没有则为 null）");
        }
        // Caching happens only after a successful lookup, so an id found on the host package is
        // also reused later without another query.
        if (resId != 0) {
            synchronized (sResourceIdCache) {
                sResourceIdCache.put(cacheKey, resId);
            }
        }
        return resId;
    }

    /**
     * The shared instance never changes. Only mcontext is refreshed, and it holds the application
     * context rather than the caller.
     */
    public static AssetsViewHelper with(Context context) {
        mcontext = context.getApplicationContext();
        if (assetsViewHelper == null) {
            synchronized (AssetsViewHelper.class) {
                if (assetsViewHelper == null) {
                    assetsViewHelper = new AssetsViewHelper();
                }
            }
        }
        return assetsViewHelper;

    }

    @SuppressLint("InflateParams")
    public View getAssetsLayout(String xmlfilename) {
        LayoutInflater inflater = (LayoutInflater) mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int layoutId = findResourceId(toResourceName(xmlfilename), "layout");
        if (layoutId != 0) {
            // A null root means the layout_* attributes on the root of the layout are not applied
            // to the returned view.
            return inflater.inflate(layoutId, null);
        }
        AssetManager am = mcontext.getResources().getAssets();
        XmlResourceParser parser = null;
        try {
            // For "bf_pop_main.xml" this opens "assets/mitanorPlugin/bf_pop_main.xml".
            // openXmlResourceParser reads compiled binary XML, so that is the form the file must
            // be stored in.
            parser = am.openXmlResourceParser(assetsFile + resourcesFile + xmlfilename);
            return inflater.inflate(parser, null);
        } catch (IOException e) {
            Log.e(TAG, "布局加载失败（res 与 assets 均未命中）: " + xmlfilename, e);
            return null;
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
    }

    /**
     * 获取Drawable资源
     *
     * @param xmlfilename xml文件名
     * @return 获取的Drawable对象
     */
    public Drawable getDrawable(String xmlfilename) {
        int drawableId = findResourceId(toResourceName(xmlfilename), "drawable");
        if (drawableId != 0) {
            try {
                // On API 21 and later the drawable is resolved against mcontext's theme. Any
                // exception falls through to the assets path below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return mcontext.getResources().getDrawable(drawableId, mcontext.getTheme());
                }
                //noinspection deprecation
                return mcontext.getResources().getDrawable(drawableId);
            } catch (Exception e) {
                Log.e(TAG, "Drawable 解析失败，回退 assets: " + xmlfilename, e);
            }
        }
        AssetManager am = mcontext.getResources().getAssets();
        XmlResourceParser parser = null;
        try {
            parser = am.openXmlResourceParser(assetsFile + resourcesFile + xmlfilename);
            // Any exception here, including a missing file, is logged and gives null.
            return Drawable.createFromXml(mcontext.getResources(), parser);
        } catch (Exception e) {
            Log.e(TAG, "Drawable 加载失败（res 与 assets 均未命中）: " + xmlfilename, e);
            return null;
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
    }

    public View getViewByTag(View convertView, Object tag) {
        // findViewWithTag searches convertView itself and all of its descendants.
        return convertView.findViewWithTag(tag);
    }

    public Bitmap getImageFromAssetsFile(String xmlfilename) {
        // Bitmaps are looked up under the "drawable" type. When decodeResource returns null, the
        // method falls through to the assets.
        int bitmapId = findResourceId(toResourceName(xmlfilename), "drawable");
        if (bitmapId != 0) {
            try {
                Bitmap fromRes = BitmapFactory.decodeResource(mcontext.getResources(), bitmapId);
                if (fromRes != null) {
                    return fromRes;
                }
            } catch (Exception e) {
                Log.e(TAG, "位图解码失败，回退 assets: " + xmlfilename, e);
            }
        }
        Bitmap image = null;
        AssetManager am = mcontext.getResources().getAssets();
        try {
            // Unlike the XML lookups this path has no assetsFile prefix: "bf_splash.png" is read
            // from "mitanorPlugin/bf_splash.png".
            InputStream is = am.open(resourcesFile + xmlfilename);
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            Log.e(TAG, "位图加载失败（res 与 assets 均未命中）: " + xmlfilename, e);
        }
        return image;
    }

    public static Bitmap readBitmap(String filename) {
        // The length is not known in advance, so the bytes are gathered in a list and then copied
        // into an array. Any failure, including an unset mcontext, gives null.
        List<Byte> list = new ArrayList<>();
        int c;
        InputStream is = null;
        Bitmap bitmap;
        try {
            is = mcontext.getAssets().open(resourcesFile + filename);
            // 逐字节异或 0x99 还原
            while ((c = is.read()) > -1) {
                list.add((byte) (c ^ 0x99));
            }
            //list转数组
            byte[] buf = new byte[list.size()];
            Iterator<Byte> iterator = list.iterator();
            int i = 0;
            while (iterator.hasNext()) {
                buf[i++] = iterator.next();
            }
            bitmap = BitmapFactory.decodeByteArray(buf, 0, list.size());
        } catch (Exception e) {
            Log.e(TAG, "混淆位图读取失败: " + filename, e);
            bitmap = null;
        } finally {
            if (is != null) {
                try { is.close(); } catch (IOException ignored) { }
            }
        }
        return bitmap;
    }

    /**
     * 检测Assets根目录下指定文件是否存在
     */
    public boolean checkIfFileExistsInAssets(String fileName) {
        try {
            AssetManager assetManager = mcontext.getAssets();
            // list("") returns only the top-level names in the assets, so files in subfolders such
            // as resourcesFile never match.
            String[] files = assetManager.list("");
            for (String f : files) {
                if (f.equals(fileName)) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


}
