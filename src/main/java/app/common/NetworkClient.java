/*
 * Wraps OkHttp for JSON GET and POST calls, uploads of a caller-built body, and file downloads to
 * local storage. GET turns the JSON object's entries into query parameters, and POST sends the
 * JSON text as the body. request chooses between them by method name, and requestWithTimeout
 * builds a derived client for a single call. downloadFile creates the target directory, picks a
 * file name from the URL, then streams the body to disk while reporting percent progress through
 * DownloadCallback.
 */
package app.common;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * These static helpers send every request through one shared client (requestWithTimeout through a
 * copy of it with the given connect timeout), and each call is asynchronous and reports through the
 * callback it is given.
 */
public class NetworkClient {

    /**
     * A read or write on this client may stall up to 180 seconds before the call fails, while
     * connecting gives up after 30.
     */
    public static OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .pingInterval(5, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .writeTimeout(180, TimeUnit.SECONDS)
            .build();

    public static final MediaType jsonType = MediaType.get("application/json; charset=utf-8");
    public static final MediaType formType = MediaType.get("multipart/form-data");

    public static void get(Map<String, String> header, JSONObject jsonObject, String url, Callback callback) {
        get(client, header, jsonObject, url, callback);
    }

    private static void get(OkHttpClient client, Map<String, String> header, JSONObject jsonObject, String url, Callback callback) {
        // header and jsonObject must be non-null, since their toString is called before anything
        // else.
        Logger2.debug("get请求，url = " + url + ", header = " + header.toString() + ", data = " + jsonObject.toString());
        Map<String, String> map = JsonUtils.INSTANCE.toStringMap(jsonObject);
        // 解析原始url地址，生成HttpUrl对象
        HttpUrl httpUrl = HttpUrl.parse(url);
        // An unparseable URL is only logged, so the callback is never invoked with either success
        // or failure.
        if (httpUrl == null) {
            Logger2.error("url is illegal!!!");
            return;
        }
        // 获取HttpUrl的构造器
        HttpUrl.Builder httpUrlBuilder = httpUrl.newBuilder();
        // Each entry is appended as an encoded query parameter after any already in the URL, e.g.
        // a?x=1 with map {y=2} becomes a?x=1&y=2.
        for (String key : map.keySet()) {
            httpUrlBuilder.addQueryParameter(key, map.get(key));
        }
        // 生成最终的HttpUrl对象
        HttpUrl newUrl = httpUrlBuilder.build();

        // 创建一个Request
        final Request request = new Request.Builder()
                .url(newUrl)
                .headers(Headers.of(header))
                .get()
                .build();

        // enqueue runs the call on OkHttp's dispatcher threads, so the callback fires off the
        // calling thread.
        client.newCall(request).enqueue(callback);
    }

    public static void post(Map<String, String> header, JSONObject jsonObject, String url, Callback callback) {
        post(client, header, jsonObject, url, callback);
    }

    private static void post(OkHttpClient client, Map<String, String> header, JSONObject jsonObject, String url, Callback callback) {
        Logger2.debug("post请求，url = " + url + ", header = " + header.toString() + ", data = " + jsonObject.toString());
        // The body is the JSON object's text, encoded as UTF-8 per the JSON media type.
        RequestBody requestBody = RequestBody.create(jsonType, jsonObject.toString());
        Request request = new Request.Builder().headers(Headers.of(header)).post(requestBody).url(url).build();
        client.newCall(request).enqueue(callback);
    }

    public static void requestWithTimeout(String method, Map<String, String> header, JSONObject jsonObject, String url, int timeout, Callback callback) {
        // newBuilder shares the pool and dispatcher with the main client and overrides only the
        // connect timeout, so read and write still allow 180 seconds.
        request(client.newBuilder().connectTimeout(timeout, TimeUnit.SECONDS).build(), method, header, jsonObject, url, callback);
    }

    public static void request(String method, Map<String, String> header, JSONObject jsonObject, String url, Callback callback) {
        request(client, method, header, jsonObject, url, callback);
    }

    private static void request(OkHttpClient client, String method, Map<String, String> header, JSONObject jsonObject, String url, Callback callback) {
        // Only the exact string GET selects a GET; any other value, including lowercase get or
        // null, is sent as a POST.
        if ("GET".equals(method)) {
            get(client, header, jsonObject, url, callback);
        } else {
            post(client, header, jsonObject, url, callback);
        }
    }

    public static void upload(Context context, String uploadUrl, Map<String, String> header, RequestBody requestBody, Callback callback) {
        Logger2.debug("headers = " + header.toString() + " \n upload url = " + uploadUrl);

        // Building the request can throw, for example on a malformed URL, and that case is
        // reported to the callback with a null Call and shown as a toast instead of propagating.
        try {
            Request request = new Request.Builder()
                    .headers(Headers.of(header))
                    .post(requestBody)
                    .url(uploadUrl)
                    .build();

            client.newCall(request).enqueue(callback);
        } catch (Exception e) {
            Logger2.error("上传照片失败，e.message = " + e.getMessage() + ", e = " + e);
            e.printStackTrace();
            callback.onFailure(null, new IOException(e.getMessage()));
            ToastHelper.INSTANCE.showToast(context, "请求失败：" + e.getMessage());
        }
    }

    public static String getUrlExtension(String url) throws MalformedURLException {
        URL url2 = new URL(url);
        String path = url2.getPath();
        // Returns the text after the last dot only when that dot follows the last slash of the
        // path, e.g. /files/report.pdf gives pdf and /v1.2/file gives an empty string; getPath
        // excludes the query.
        return path.lastIndexOf(".") > path.lastIndexOf("/") ? path.substring(path.lastIndexOf(".") + 1) : "";
    }

    public static void downloadFile(Context context, String url, String path, DownloadCallback callback) {
        String dirPath = null;
        try {
            // The path argument is the directory to create; a failure shows a toast and abandons
            // the download without calling the callback.
            dirPath = createDirectory(context, path);
        } catch (IOException e) {
            ToastHelper.INSTANCE.showToast(context, "创建pdf文件失败");
            e.printStackTrace();
            return;
        }

        String fileName;
        // Any parse failure leaves extension null, which falls through to naming the file from the
        // URL.
        String extension = null;
        try {
            extension = getUrlExtension(url);
        } catch (Exception e) {
            Logger2.error("获取文件拓展名失败，url = " + url);
        }
        if (!TextUtils.isEmpty(extension)) {
            // The name is the calling thread's CPU time in milliseconds plus the extension, e.g.
            // 5123.pdf.
            fileName = SystemClock.currentThreadTimeMillis() + "." + extension;
        } else {
            // Without an extension, the name is everything after the last slash of the whole URL,
            // query string included.
            fileName = getFileName(url);
        }
        File finalFile = new File(dirPath, fileName);
        // Copied into effectively final locals so the anonymous callback can capture them.
        String finalName = fileName;
        String finalDirPath = dirPath;

        Request request = new Request.Builder()
                .url(url)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                callback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len;
                FileOutputStream fos = null;
                try {
                    // A missing body or a non-2xx status reports failure; the finally block still
                    // runs but has nothing open to close.
                    if (response.body() == null || !response.isSuccessful()) {
                        callback.onFailure();
                        return;
                    }
                    is = response.body().byteStream();
                    long total = response.body().contentLength();
                    fos = new FileOutputStream(finalFile);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Percent of the declared length so far, e.g. with total 4096, one full
                        // 2048-byte read gives 50.
                        int progress = (int) (sum * 1.0f / total * 100);
                        callback.onProgress(progress);
                    }
                    fos.flush();
                    // The reported path joins the directory and the chosen name, the same location
                    // finalFile points to.
                    callback.onSuccess(finalDirPath + File.separator + finalName);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailure();
                } finally {
                    try {
                        if (is != null)
                            is.close();
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 从路径中获取文件名称
     *
     * @param pathandname 路径
     * @return 文件名称
     */
    public static String getFileName(String pathandname) {
        int start = pathandname.lastIndexOf("/");
        return pathandname.substring(start + 1);
    }

    /**
     * 创建目录
     *
     * @param context     上下文
     * @param folderName  目录名
     * @return 全路径
     * @throws IOException 失败
     */
    public static String createDirectory(Context context, String folderName) throws IOException {
        File file = new File(folderName);
        // mkdirs also returns false when the directory already exists; createNewFile then does
        // nothing if the path exists, and throws IOException on an I/O error.
        if (!file.mkdirs()) {
            file.createNewFile();
        }
        return file.getAbsolutePath();
    }

    /**
     * Download outcomes, all delivered on OkHttp's callback thread; onProgress carries a whole
     * percentage.
     */
    public interface DownloadCallback {
        void onSuccess(String path);

        void onFailure();

        void onProgress(int progress);
    }
}
