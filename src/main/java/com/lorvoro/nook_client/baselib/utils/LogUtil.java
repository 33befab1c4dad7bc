/*
 * Sends each log call to logcat when isDebug is set and, once init has succeeded, appends it as a
 * timestamped line to a single file under the app's files directory. It can also upload that file
 * as a multipart form, at most one upload at a time and no sooner than 60 seconds after the last
 * success. The d/i/w/e/v methods go through log, which prints and then queues the file append on a
 * single-thread executor under FILE_LOCK. Uploads are queued on that same executor, so they read
 * the file after every line submitted before them. The response fields are kept in static fields
 * and in SharedPreferences, and callbacks are posted to the main thread.
 */
package com.lorvoro.nook_client.baselib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 通用日志工具类：支持 logcat 打印（调试模式）+ 本地文件存储。
 * <p>
 * 日志写入 {@code context.getFilesDir()/logs/nook-yyyy-MM-dd.log}，
 * 日期取 init 时的日期。
 * <p>
 * 无论调试模式开关如何，始终写入本地日志文件。
 */
public class LogUtil {

    /**
     * Only controls logcat output and the printing of internal errors; lines are written to the
     * file whichever way it is set.
     */
    public static boolean isDebug = false;

    /**
     * 日志文件写入的单线程执行器
     */
    private static final ExecutorService FILE_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * 文件并发写入锁
     */
    private static final Object FILE_LOCK = new Object();

    /**
     * logcat 单段输出最大长度
     */
    private static final int MAX_LENGTH = 4000;

    /**
     * 是否启用文件日志（init 成功之后为 true）
     */
    private static volatile boolean fileLoggingEnabled = false;

    /**
     * These are set by init. logFile is built from logsDir and currentDate, and currentDate is
     * assigned only in init, so lines keep going to the same file until init runs again.
     */
    private static volatile File logsDir;
    private static volatile File logFile;
    private static volatile String currentDate;
    /**
     * Null until init; in that case parseAndPersistResult keeps the upload result in memory only.
     */
    private static volatile SharedPreferences prefs;
    /**
     * Only setNookNumber reads this field, to detect a change.
     */
    private static volatile String currentNookNumber;

    /**
     * 上次日志上传时间戳
     */
    private static volatile long lastUploadTime = 0;

    /**
     * 上传-间隔（毫秒）
     */
    private static final long UPLOAD_INTERVAL_MS = 60 * 1000;

    /**
     * 上传锁：同一时间只允许一个上传请求
     */
    private static final AtomicBoolean uploadInProgress = new AtomicBoolean(false);

    /**
     * The client connects within 30 seconds but allows three minutes each to send the body and
     * read the reply. uploadInProgress stays true until OkHttp reports success or failure.
     */
    private static final OkHttpClient UPLOAD_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.MINUTES)
            .readTimeout(3, TimeUnit.MINUTES)
            .build();

    /**
     * Read only by the no-argument and callback overloads of uploadLogFile; the String overload
     * ignores it.
     */
    private static volatile String globalUploadUrl = null;

    /**
     * These hold the result of the last successful upload. init reloads them from prefs and
     * parseAndPersistResult overwrites them.
     */
    private static volatile String lastLogUrl = null;
    private static volatile String lastOriginalFileName = null;
    private static volatile long lastUploadTimestamp = 0;

    /**
     * 获取上次上传得到的日志文件 URL
     */
    public static String getLastLogUrl() {
        return lastLogUrl;
    }

    /**
     * 获取上次上传的原始文件名
     */
    public static String getLastOriginalFileName() {
        return lastOriginalFileName;
    }

    /**
     * 获取上次上传的时间戳（毫秒）
     */
    public static long getLastUploadTimestamp() {
        return lastUploadTimestamp;
    }

    /**
     * 设置全局日志上传地址
     */
    public static void setUploadUrl(String url) {
        globalUploadUrl = url;
    }

    /**
     * 初始化日志存储目录。目录可用时启用文件日志。
     *
     * @param context 建议使用 Application Context
     */
    public static void init(Context context) {
        // With a null context, file logging stays off and lines reach only logcat, and only when
        // isDebug is set.
        if (context == null) {
            return;
        }

        Context appContext = context.getApplicationContext();
        File dir = new File(appContext.getFilesDir(), "logs");
        // If the directory is neither found nor created, init returns before enabling file
        // logging, so nothing is written and every upload fails.
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }

        logsDir = dir;
        currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        // logFile is assigned before the flag is raised, so a writer that sees the flag as true
        // also finds the file.
        updateLogFile();
        fileLoggingEnabled = true;
        prefs = appContext.getSharedPreferences("log_upload_cache", Context.MODE_PRIVATE);
        // Missing keys give null or 0. A missing file name was stored as "", so after a restart it
        // reads back as "" rather than null.
        lastLogUrl = prefs.getString("last_log_url", null);
        lastOriginalFileName = prefs.getString("last_original_file_name", null);
        lastUploadTimestamp = prefs.getLong("last_upload_timestamp", 0);
    }

    /**
     * 设置当前 NookNumber，变化时记录一条日志
     */
    public static void setNookNumber(String nookNumber) {
        String oldNumber = currentNookNumber;
        currentNookNumber = nookNumber;
        // The comparison is null-safe. Setting the same value twice logs nothing, and a first set
        // logs "null -> value".
        if (!stringEquals(oldNumber, nookNumber)) {
            i("LogUtil", "currentNookNumber updated: " + oldNumber + " -> " + nookNumber);
        }
    }

    /**
     * 更新日志文件路径 nook-yyyy-MM-dd.log
     */
    private static void updateLogFile() {
        // Before init this does nothing and leaves logFile null.
        if (logsDir != null && currentDate != null) {
            String prefix = "nook";
            logFile = new File(logsDir, prefix + "-" + currentDate + ".log");
        }
    }

    private static boolean stringEquals(String a, String b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    /**
     * 输出 Debug 日志
     *
     * @param tag     日志标签
     * @param message 日志消息
     */
    public static void d(String tag, String message) {
        log(Log.DEBUG, tag, message);
    }

    /**
     * 输出 Info 日志
     *
     * @param tag     日志标签
     * @param message 日志消息
     */
    public static void i(String tag, String message) {
        log(Log.INFO, tag, message);
    }

    /**
     * 输出 Warn 日志
     *
     * @param tag     日志标签
     * @param message 日志消息
     */
    public static void w(String tag, String message) {
        log(Log.WARN, tag, message);
    }

    /**
     * 输出 Error 日志（无异常）
     *
     * @param tag     日志标签
     * @param message 日志消息
     */
    public static void e(String tag, String message) {
        log(Log.ERROR, tag, message);
    }

    /**
     * 输出 Error 日志（带异常）
     *
     * @param tag    日志标签
     * @param msg    日志消息
     * @param tr     异常
     */
    public static void e(String tag, String msg, Throwable tr) {
        // The stack trace follows a newline, so the file gets a multi-line entry with a single
        // timestamp prefix.
        log(Log.ERROR, tag, msg + "\n" + Log.getStackTraceString(tr));
    }

    /**
     * 输出 Warn 日志（带异常）
     *
     * @param tag      日志标签
     * @param msg      日志消息
     * @param tr       异常
     */
    public static void w(String tag, String msg, Throwable tr) {
        log(Log.WARN, tag, msg + "\n" + Log.getStackTraceString(tr));
    }

    /**
     * 输出 Verbose 日志
     *
     * @param tag     日志标签
     * @param message 日志消息
     */
    public static void v(String tag, String message) {
        log(Log.VERBOSE, tag, message);
    }

    /**
     * 检查是否可以执行上传操作。
     *
     * @return true 表示可以上传
     */
    public static boolean canUpload() {
        // The first check passes because lastUploadTime starts at 0, and only a successful upload
        // moves it forward.
        return !uploadInProgress.get() && (System.currentTimeMillis() - lastUploadTime) > UPLOAD_INTERVAL_MS;
    }

    /**
     * 检查是否有上传正在进行中
     */
    public static boolean isUploadInProgress() {
        return uploadInProgress.get();
    }

    /**
     * 获取日志上传-还需等待的秒数
     */
    public static int getUploadCooldownSeconds() {
        // This returns 0 while an upload runs, even though canUpload is false then.
        if (uploadInProgress.get()) return 0; // 上传进行中时返回 0
        long elapsed = System.currentTimeMillis() - lastUploadTime;
        long remainingMs = UPLOAD_INTERVAL_MS - elapsed;
        if (remainingMs > 0) {
            // Worked example: an elapsed time of 58 500 ms leaves 1 500 ms, and ceil(1.5) gives 2
            // seconds. A remainder of 1 ms still gives 1.
            return (int) Math.ceil(remainingMs / 1000.0);
        }
        return 0;
    }

    /**
     * 日志上传回调接口
     */
    public interface UploadCallback {
        /**
         * 上传成功
         *
         * @param logUrl           日志文件 URL
         * @param originalFileName 原始文件名
         * @param fileSize         文件大小（字节）
         */
        void onSuccess(String logUrl, String originalFileName, long fileSize);

        /**
         * 上传失败
         */
        void onFailure();
    }

    /**
     * 上传当前日志文件到全局地址（无回调）
     */
    public static void uploadLogFile() {
        // The cast selects the callback overload, because a bare null would also match
        // uploadLogFile(String).
        uploadLogFile((UploadCallback) null);
    }

    /**
     * 上传当前日志文件到全局地址，支持成功/失败回调
     */
    public static void uploadLogFile(UploadCallback callback) {
        String url = globalUploadUrl;
        // A null or empty URL fails without touching the executor, and onFailure still arrives on
        // the main thread.
        if (url != null && !url.isEmpty()) {
            uploadLogFileInternal(url, callback);
        } else {
            if (callback != null) {
                postToMain(callback::onFailure);
            }
        }
    }

    /**
     * 上传当前日志文件到指定地址（无回调）
     *
     * @param url 上传地址
     */
    public static void uploadLogFile(String url) {
        // There is no callback, so every failure on this path is silent unless isDebug prints it.
        uploadLogFileInternal(url, null);
    }

    /**
     * 上传当前日志文件的内部实现，在 FILE_EXECUTOR 后台线程执行
     *
     * @param url      上传地址
     * @param callback 上传回调
     */
    private static void uploadLogFileInternal(String url, UploadCallback callback) {
        // Each early return here posts onFailure and leaves uploadInProgress untouched, because
        // the flag has not been claimed yet.
        if (!fileLoggingEnabled || logFile == null) {
            if (callback != null) postToMain(callback::onFailure);
            return;
        }

        if (url == null || url.isEmpty()) {
            if (callback != null) postToMain(callback::onFailure);
            return;
        }

        // 检查上传间隔保护
        if (System.currentTimeMillis() - lastUploadTime <= UPLOAD_INTERVAL_MS) {
            // A failed upload does not update lastUploadTime, so it can be retried at once. A
            // successful one blocks further uploads for 60 seconds.
            if (callback != null) postToMain(callback::onFailure);
            return;
        }

        // 检查是否已有上传正在进行中
        if (!uploadInProgress.compareAndSet(false, true)) {
            // 已有上传请求正在进行，直接返回失败
            if (callback != null) postToMain(callback::onFailure);
            // From here on, every path must reset the flag: the OkHttp onFailure, onResponse, or
            // the catch block below.
            return;
        }

        // The request is built on the same single-thread executor as the file writes, so it is
        // queued behind every log line submitted earlier; the body is read from the file here,
        // under FILE_LOCK, so lines written while OkHttp sends it are not part of this upload.
        FILE_EXECUTOR.execute(() -> {
            // The catch also covers an invalid URL, which Request.Builder.url rejects with an
            // IllegalArgumentException, so the flag is released in that case too.
            try {
                MediaType mediaType = MediaType.parse("text/plain");
                // The body is the file as it is now: lines written while OkHttp sends it would
                // otherwise change its length mid-request and fail the upload.
                byte[] content;
                synchronized (FILE_LOCK) {
                    // The whole file is loaded into memory.
                    content = java.nio.file.Files.readAllBytes(logFile.toPath());
                }
                RequestBody fileBody = RequestBody.create(content, mediaType);
                // The server receives the file in the form field "file", under its
                // nook-yyyy-MM-dd.log name.
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", logFile.getName(), fileBody)
                        .build();

                Request request = new Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .build();

                // enqueue returns at once and its callbacks run on OkHttp threads, so queued file
                // writes go on while the request is in flight.
                UPLOAD_CLIENT.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        uploadInProgress.set(false);
                        if (isDebug) {
                            Log.e("LogUtil", "uploadLogFile onFailure: " + e.getMessage());
                        }
                        if (callback != null) {
                            postToMain(callback::onFailure);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        String bodyStr = "";
                        try {
                            if (response.body() != null) {
                                bodyStr = response.body().string();
                            }
                        } catch (IOException ignored) {
                        } finally {
                            // After close, code() and isSuccessful() still work because they don't
                            // need the body.
                            response.close();
                        }

                        if (isDebug) {
                            Log.i("LogUtil", "uploadLogFile code=" + response.code());
                        }

                        // Only 2xx codes count as success.
                        if (response.isSuccessful()) {
                            // The cooldown time is set before the flag is released, so a caller
                            // that sees no upload running also sees the new time.
                            lastUploadTime = System.currentTimeMillis();
                            uploadInProgress.set(false);
                            // onSuccess fires even if the body was unreadable or not JSON; it then
                            // carries a null URL, a null name and a size of 0.
                            parseAndPersistResult(bodyStr, callback);
                        } else {
                            uploadInProgress.set(false);
                            if (callback != null) {
                                postToMain(callback::onFailure);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                uploadInProgress.set(false);
                if (isDebug) {
                    Log.e("LogUtil", "uploadLogFile error", e);
                }
                if (callback != null) {
                    postToMain(callback::onFailure);
                }
            }
        });
    }

    /**
     * 解析上传响应中的 data 字段，提取日志URL、原始文件名和文件大小，
     * 持久化到 SharedPreferences，并通过回调分发结果。
     */
    private static void parseAndPersistResult(String bodyStr, UploadCallback callback) {
        String logUrl = null;
        String originalFileName = null;
        long fileSize = 0;

        try {
            JSONObject json = new JSONObject(bodyStr);
            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                // optString returns a JSON null as the text "null", so that text is treated like a
                // missing or empty value.
                logUrl = data.optString("logUrl", null);
                if ("null".equals(logUrl) || logUrl == null || logUrl.isEmpty()) {
                    logUrl = null;
                }
                originalFileName = data.optString("originalFileName", null);
                if ("null".equals(originalFileName) || originalFileName == null || originalFileName.isEmpty()) {
                    originalFileName = null;
                }
                // optLong gives 0 when the field is missing or not numeric.
                fileSize = data.optLong("fileSize", 0);
            }
        } catch (Exception e) {
            if (isDebug) {
                Log.e("LogUtil", "parse upload response error", e);
            }
        }

        // The in-memory fields are overwritten even when logUrl is null, but prefs change only
        // when a URL was found.
        long timestamp = System.currentTimeMillis();
        lastLogUrl = logUrl;
        lastOriginalFileName = originalFileName;
        lastUploadTimestamp = timestamp;

        // 持久化到 SharedPreferences
        if (prefs != null && logUrl != null) {
            // apply() saves in the background, and a missing name is stored as "".
            prefs.edit()
                    .putString("last_log_url", logUrl)
                    .putString("last_original_file_name", originalFileName != null ? originalFileName : "")
                    .putLong("last_upload_timestamp", timestamp)
                    .apply();
        }

        final String finalUrl = logUrl;
        final String finalName = originalFileName;
        final long finalSize = fileSize;
        if (callback != null) {
            postToMain(() -> callback.onSuccess(finalUrl, finalName, finalSize));
        }
    }

    /**
     * 获取当前日志文件
     */
    public static File getCurrentLogFile() {
        return logFile;
    }

    /**
     * 获取日志文件目录
     */
    public static File getLogsDir() {
        return logsDir;
    }

    /**
     * 列出所有日志文件（按修改时间倒序）
     */
    public static List<File> listLogFiles() {
        // Before init, or when the directory is missing, this returns an empty immutable list.
        if (logsDir == null || !logsDir.isDirectory()) {
            return Collections.emptyList();
        }
        // listFiles returns null on an I/O error, and that case is handled the same as an empty
        // directory.
        File[] files = logsDir.listFiles((dir, name) -> name != null && name.endsWith(".log"));
        if (files == null || files.length == 0) {
            return Collections.emptyList();
        }
        List<File> list = new ArrayList<>(Arrays.asList(files));
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // Comparing f2 with f1 reverses the natural order, so the newest file comes first.
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });
        return list;
    }

    /**
     * 读取日志文件末尾指定字节数内容
     *
     * @param file     日志文件
     * @param maxBytes 最大字节数
     * @return 从首个完整行开始的末尾内容，出错返回空字符串
     */
    public static String readLogTail(File file, int maxBytes) {
        if (file == null || !file.exists() || !file.isFile()) {
            return "";
        }
        // Writers append whole lines under this same lock, so the read never sees a half-written
        // line.
        synchronized (FILE_LOCK) {
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(file, "r");
                long length = raf.length();
                if (length == 0) {
                    return "";
                }
                long start = 0;
                // A maxBytes of 0 or less reads the whole file. Worked example: a length of 10 000
                // and a maxBytes of 4 096 give start 5 904 and 4 096 bytes read.
                if (maxBytes > 0 && length > maxBytes) {
                    start = length - maxBytes;
                }
                raf.seek(start);
                int readLength = (int) (length - start);
                byte[] buffer = new byte[readLength];
                raf.readFully(buffer);
                // 跳过首个不完整行
                int startIdx = 0;
                // Skipping to the first newline drops a partial line and any UTF-8 character split
                // by the cut. If the buffer holds no newline, startIdx stays 0 and all of it is
                // returned.
                if (start > 0) {
                    for (int i = 0; i < buffer.length; i++) {
                        if (buffer[i] == '\n') {
                            startIdx = i + 1;
                            break;
                        }
                    }
                }
                return new String(buffer, startIdx, buffer.length - startIdx, StandardCharsets.UTF_8);
            } catch (IOException e) {
                if (isDebug) {
                    Log.e("LogUtil", "readLogTail error", e);
                }
                return "";
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * 清空日志文件内容
     *
     * @param file 要清空的日志文件
     * @return true 表示清空成功
     */
    public static boolean clearLogFile(File file) {
        // A missing file returns false and is not created.
        if (file == null || !file.exists()) {
            return false;
        }
        synchronized (FILE_LOCK) {
            FileOutputStream fos = null;
            try {
                // Opening the stream without append truncates the file to zero length; the empty
                // write adds nothing. Later queued lines are appended from the start of the file.
                fos = new FileOutputStream(file, false);
                fos.write(new byte[0]);
                return true;
            } catch (IOException e) {
                if (isDebug) {
                    Log.e("LogUtil", "clearLogFile error", e);
                }
                return false;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * 在主线程执行 Runnable
     */
    private static void postToMain(Runnable r) {
        // Every callback runs on the main thread, whichever thread finished the upload.
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static void log(int level, String tag, String message) {
        // A null message is dropped from both logcat and the file.
        if (message == null) {
            return;
        }
        if (isDebug) {
            printToLogcat(level, tag, message);
        }
        writeToFile(level, tag, message);
    }

    /**
     * 将日志输出到 logcat（超过 MAX_LENGTH 自动分段）
     *
     * @param level   日志级别（Log.DEBUG/INFO/WARN/ERROR 等）
     * @param tag     日志标签
     * @param message 日志消息
     */
    private static void printToLogcat(int level, String tag, String message) {
        if (message == null) {
            return;
        }
        // Worked example: a message of 9 000 chars prints as three chunks of 4 000, 4 000 and 1
        // 000 chars.
        if (message.length() <= MAX_LENGTH) {
            Log.println(level, tag, message);
            return;
        }
        for (int i = 0; i < message.length(); i += MAX_LENGTH) {
            Log.println(level, tag, message.substring(i, Math.min(i + MAX_LENGTH, message.length())));
        }
    }

    /**
     * 将日志写入本地文件（仅在 fileLoggingEnabled 为 true 时）
     *
     * @param level   日志级别（Log.DEBUG/INFO/WARN/ERROR 等）
     * @param tag     日志标签
     * @param message 日志消息
     */
    private static void writeToFile(int level, String tag, String message) {
        if (!fileLoggingEnabled || logFile == null || message == null) {
            return;
        }
        // The timestamp is taken on the caller's thread at call time, not when the executor writes
        // the line. Each call builds a new formatter, so no formatter is shared across threads.
        final String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date());
        final String levelName = levelToString(level);
        // The line has the form "yyyy-MM-dd HH:mm:ss.SSS I/Tag: message" and ends with a newline.
        final String line = timestamp + " " + levelName + "/" + tag + ": " + message + "\n";
        // The single thread keeps lines in submission order. The file is opened and closed for
        // each line, and a failed write drops that line silently.
        FILE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // This lock is shared with readLogTail, clearLogFile and the upload read, which
                // can run on other threads.
                synchronized (FILE_LOCK) {
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(logFile, true);
                        fos.write(line.getBytes(StandardCharsets.UTF_8));
                    } catch (IOException ignored) {
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 将日志级别数值转换为字符串
     *
     * @param level Log 对象的日志级别常量
     * @return 级别字符串（V/D/I/W/E）
     */
    private static String levelToString(int level) {
        // Levels outside the five listed, such as Log.ASSERT, are written as their number, for
        // example "7".
        switch (level) {
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
            case Log.VERBOSE:
                return "V";
            default:
                return String.valueOf(level);
        }
    }
}
