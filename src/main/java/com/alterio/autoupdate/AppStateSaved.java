/*
 * Keeps a process-wide key-value map of client state and persists it as "key=value" lines in a
 * text file under the given storage directory. newInstance sets the file path and loads the map
 * once; later calls are ignored, and every other member works on the same static map and path.
 * refresh writes the map back, but a stored LARGE value deletes the file instead. A missing file
 * on load sets RES_PACKAGE_TYPE to LARGE in memory. reset drops in-memory values and rereads the
 * file.
 */
package com.alterio.autoupdate;

import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/***
 * 客户端某个些状态的读取和存储。
 */
public class AppStateSaved {

    // Constant
    /** 配置文件路径 */
    public static final String APP_STATE_FILENAME = "config/AppState.txt";

    // 有基础资源
    public static final String RES_TYPE_BASE = "BASE";
    // 大包资源
    public static final String RES_TYPE_LARGE = "LARGE";

    /** 当前资源包类型(BASE 或者 LARGE) */
    public static final String KEY_RES_PACKAGE_TYPE = "RES_PACKAGE_TYPE";
    /** 当前基础包的资源版本号 */
    public static final String KEY_BASE_RES_VER = "BASE_RES_VER";

    // Data
    private static String path;
    /**
     * Shared by all static methods; it is filled by readAppStateConfig and written to disk only by
     * refresh.
     */
    private static HashMap<String, String> kvs = new HashMap<String, String>();
    // singleton 类
    private static AppStateSaved instance = null;

    private AppStateSaved() {
    }

    /**
     * 创建对应的对象。方便应用运行期间 可以快速读取一些状态
     *
     * @param sdPath
     * @param baseDir
     */
    public static void newInstance(String sdPath, String baseDir) {
        // Only the first call sets the path and loads the file; a later call with other
        // directories keeps the first path.
        if (instance == null) {
            instance = new AppStateSaved();
            instance.readAppStateConfig(sdPath, baseDir);
        }
    }

    public static int getInt(String key) {
        String v = kvs.get(key);
        // A missing or empty value counts as 0; a non-numeric value makes Integer.valueOf throw
        // NumberFormatException.
        if (v == null || "".equals(v))
            return 0;
        return Integer.valueOf(v);
    }

    public static String getString(String key) {
        return kvs.get(key);
    }

    public static void put(String key, String value) {
        kvs.put(key, value);
    }

    public static void put(String key, int value) {
        // Ints are stored as decimal text so that getInt can parse them back.
        kvs.put(key, "" + value);
    }

    public static void reset() {
        // Values put since the last refresh are lost, because the map is emptied and refilled only
        // from the file.
        kvs.clear();
        readAppStateConfig();
    }

    /**
     * 读取 AppStats。txt 通过key-value 值填充KVS
     *
     * @param sdPath
     * @param baseDir
     */
    private void readAppStateConfig(String sdPath, String baseDir) {
        // The parts are joined with no separator added: for example, sdPath "/sd" and baseDir
        // "/game/" give "/sd/game/config/AppState.txt".
        path = sdPath + baseDir + APP_STATE_FILENAME;
        readAppStateConfig();
    }

    /**
     * 读取 AppStats. 通过key-value 值填充KVS
     */
    private static void readAppStateConfig() {
        DataInputStream dis = null;
        FileInputStream is = null;
        try {
            Log.d("Unity", "AppStateSaved path: " + path);
            // Nothing is read before newInstance has set a path.
            if (path != null && !"".equals(path)) {
                File file = new File(path);
                if (file.exists()) {
                    Log.d("Unity", "AppStateSaved file exists = true");
                    is = new FileInputStream(file);
                    dis = new DataInputStream(is);
                    String line = null;

                    while ((line = dis.readLine()) != null) {
                        if (line.trim().equals(""))
                            continue;
                        // A line is skipped if it is blank, starts with "#" or contains "#"
                        // anywhere, so a value cannot hold that character.
                        if (line.startsWith("#"))
                            continue;
                        if (line.contains("#"))
                            continue;

                        // Only the first two pieces are kept: "A=B=C" stores A with the value B,
                        // while "A=" splits into one piece and is skipped.
                        String[] arr = line.split("=");
                        if (arr.length < 2)
                            continue;
                        kvs.put(arr[0], arr[1]);
                    }
                } else {
                    // 如果没有文件 默认为大包资源
                    initAndcreate();
                }
            }
        } catch (IOException e) {
            // 读取失败时保留已读取的内容
        } finally {
            // Streams are closed even after a read error, and the lines read before the error stay
            // in the map.
            try {
                if (is != null)
                    is.close();
                if (dis != null)
                    dis.close();
            } catch (IOException e) {
                // 关闭失败时忽略
            }
        }
    }

    /** 默认没有所有资源 */
    private static void initAndcreate() throws IOException {
        // KEY:RES_PACKAGE_TYPE
        kvs.put(KEY_RES_PACKAGE_TYPE, RES_TYPE_LARGE);
        // With LARGE in the map, refresh deletes any file and writes nothing, so this default
        // lives only in memory.
        refresh();
    }

    /** 刷新文件; 若有值为 LARGE 则删除文件 */
    public static void refresh() throws IOException {
        // With no path or an empty map there is nothing to write, and the existing file is left as
        // it is.
        if (path == null || path.equals("") || kvs.size() == 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        File file = new File(path);
        // HashMap order is not fixed, so lines come out in any order. A LARGE value on any key
        // stops the loop before anything is written.
        for (String key : kvs.keySet()) {
            if (kvs.get(key).equals(RES_TYPE_LARGE)) {
                if (file.exists()) {
                    file.delete();
                }
                return;
            }
            // Lines end with CRLF, and the text is written as UTF-8, replacing the whole file.
            sb.append(key).append("=").append(kvs.get(key)).append("\r\n");
        }
        // 写文件
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(sb.toString().getBytes("UTF-8"));
            fos.flush();
        } finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                // 关闭失败时忽略
            }
        }
    }

    /**
     * 删除对应配置文件
     */
    public static void deleteAppStateFile() {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 当前版本文件所用的资源包是否是包含有基础资源的（是否是小包）
     *
     * @return true: 包含, false:不是
     */
    public static boolean isWithBaseRes() {
        // Returns false before newInstance has run, even if a file exists.
        if (instance == null) {
            return false;
        }
        File file = new File(path);
        // No file counts as not BASE, because refresh deletes the file whenever LARGE is stored.
        if (!file.exists()) {
            return false;
        }
        String value = getString(KEY_RES_PACKAGE_TYPE);
        if (value != null) {
            return value.equals(RES_TYPE_BASE);
        } else {
            return false;
        }
    }

    /**
     * Returns null when the type was never loaded or put.
     */
    public static String getResType() {
        String value = getString(KEY_RES_PACKAGE_TYPE);
        return value;
    }

}
