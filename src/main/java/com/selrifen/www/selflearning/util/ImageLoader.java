package com.selrifen.www.selflearning.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.g0;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.i;
import com.bumptech.glide.q.d_2;
import com.bumptech.glide.request.a_2;
import com.bumptech.glide.request.h;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads images through Glide. For network URLs it also sends a conditional GET with the cached
 * Last-Modified value. When a 2xx reply carries a Last-Modified header, it reloads the image on
 * the main thread with that value.
 */
public class ImageLoader {
    // OkHttp 客户端
    private static OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS).build();
    // Last-Modified 缓存
    private static HashMap<String, String> lastModifiedCache = new HashMap<>();

    /**
     * A URL with no cached entry is passed on with an empty string, never null.
     */
    public static void load(Fragment fragment,String url, @g0 a_2 headers, ImageView imageView,int id) {
        String lastModified = lastModifiedCache.get(url);
        if(lastModified==null){
            lastModified="";
        }
        loadFragmentInternal(fragment,url, headers, imageView, lastModified, id);
    }


    /**
     * Circle crop with a white stroke 1dp wide, converted to pixels for this fragment's context.
     */
    public static void loadTransformed(Fragment fragment, String url, ImageView imageView,int id){
        float strokeWidth = DensityUtils.dp2px(fragment.getContext(), 1.0F);
        load(fragment, url, h.c(new CircleTransformation(strokeWidth, android.graphics.Color.WHITE)),imageView, id);
    }

    public static void loadTransformed(Context context, String url, ImageView imageView,int id){
        float strokeWidth = DensityUtils.dp2px(context, 1.0F);
        load(context, url, h.c(new CircleTransformation(strokeWidth, android.graphics.Color.WHITE)),imageView, id);
    }


    /**
     * Unwraps ContextWrapper layers until an Activity is found. It returns null for a null context
     * or for one with no Activity underneath, such as the application context.
     */
    private static Activity getActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return getActivity(((ContextWrapper) context).getBaseContext());
        } else {
            return null;
        }
    }

    /**
     * Same crop with zero stroke width, routed through the ImageView-scoped loader.
     */
    public static void loadUrl( String url, ImageView imageView,int id){
        load(url, h.c(new CircleTransformation(0.0F, android.graphics.Color.WHITE)),imageView, id);
    }

    // Fragment版本方法
    private static void loadFragmentInternal(Fragment fragment,String url, a_2 options, ImageView imageView, String lastModified,int id) {
        // With an empty url, id itself is loaded in place of a URL and no network check is made.
        if (TextUtils.isEmpty(url)) {
            i requestManager = (i) com.bumptech.glide.d_2.a(fragment)
                    .a(Integer.valueOf(id))
                    .a(options)
                    .a(new d_2(lastModified));
            ((i) requestManager.b(id)).a(imageView);
            return;
        }

        // 先按缓存的 Last-Modified 签名加载
        i placeholderRequest = (i) com.bumptech.glide.d_2.a(fragment)
                .a(url)
                .a(options)
                .a(new d_2(lastModified));
        ((i) placeholderRequest.b(id)).a(imageView);
        // 异步发起请求
        Request request = new Request.Builder()
                .addHeader("If-Modified-Since", lastModified)
                .url(url)
                .build();

        // The callbacks run on an OkHttp worker thread, so the reload below is posted to the main
        // thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 请求失败时保持默认加载行为
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int statusCode = response.code();

                // The server reports the cached copy as current, so the image shown by the first
                // load stays.
                if (statusCode == 304) { // NOT_MODIFIED
                    new d_2(lastModified);
                } else if (statusCode / 100 == 2) { // 2xx responses
                    String newLastModified = response.header("Last-Modified");
                    // A 2xx reply without Last-Modified changes neither the cache nor the image.
                    if (newLastModified != null) {
                        lastModifiedCache.put(url, newLastModified);
                        d_2 signature = new d_2(newLastModified);

                        // 生命周期安全检查
                        ThreadUtils.runOnMainThread(() -> {
                            // By the time the reply arrives the fragment may be detached;
                            // getContext() is then null and getActivity maps it to null. The
                            // reload runs only for a live, non-destroyed Activity.
                            Activity activity = getActivity(fragment.getContext());
                            if (activity != null && !activity.isDestroyed()) {
                                a_2 requestBuilder = com.bumptech.glide.d_2.a(fragment)
                                        .a(url)
                                        .a(options);

                                if (signature != null) {
                                    ((i) ((i) requestBuilder.a(signature))
                                            .b(id))
                                            .a(imageView);
                                } else {
                                    ((i) requestBuilder.b(id))
                                            .a(imageView);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    // 公开方法保持其他类型参数支持
    public static void load(Context context, String url, @g0 a_2 options, ImageView imageView,int id) {
        String lastModified = lastModifiedCache.get(url);
        if(lastModified==null){
            lastModified="";
        }
        loadContextInternal(context, url, options, imageView, lastModified, id);
    }


    public static void load(String url, @g0 a_2 options, ImageView imageView,int id) {

        String lastModified = lastModifiedCache.get(url);
        if(lastModified==null){
            lastModified="";
        }

        loadUrlInternal(url, options, imageView, lastModified, id);
    }


    public static void load(Fragment fragment, String url, ImageView imageView,int id){
        load(fragment,url,new h(),imageView,id);
    }

    public static void load(Context context, String url, ImageView imageView,int id){
        load(context,url,new h(),imageView,id);
    }

    // Context版本方法
    private static void loadContextInternal(Context context, String url, a_2 options, ImageView imageView, String lastModified, int id) {
        if (TextUtils.isEmpty(url)) {
            i requestManager = (i) com.bumptech.glide.d_2.f(context)
                    .a(Integer.valueOf(id))
                    .a(options)
                    .a(new d_2(lastModified));
            ((i) requestManager.b(id)).a(imageView);
            return;
        }
        i placeholderRequest = (i) com.bumptech.glide.d_2.f(context)
                .a(url)
                .a(options)
                .a(new d_2(lastModified));
        ((i) placeholderRequest.b(id)).a(imageView);

        // 异步发起请求
        try {
            // An invalid URL makes the request builder throw. The catch below ends the call after
            // the first load, with no network check.
            Request request = new Request.Builder()
                    .addHeader("If-Modified-Since", lastModified)
                    .url(url)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // 保持默认行为
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final int statusCode = response.code();

                    if (statusCode == 304) {
                        new d_2(lastModified);
                    } else if (statusCode / 100 == 2) {
                        String newLastModified = response.header("Last-Modified");
                        if (newLastModified != null) {
                            lastModifiedCache.put(url, newLastModified);
                            d_2 signature = new d_2(newLastModified);

                            ThreadUtils.runOnMainThread(() -> {
                                // An application context never resolves to an Activity, so for it
                                // this reload never runs.
                                Activity activity = getActivity(context);
                                if (activity != null && !activity.isDestroyed()) {
                                    a_2 requestBuilder = com.bumptech.glide.d_2.f(context)
                                            .a(url)
                                            .a(options);

                                    if (signature != null) {
                                        ((i) ((i) requestBuilder.a(signature))
                                                .b(id))
                                                .a(imageView);
                                    } else {
                                        ((i) requestBuilder.b(id))
                                                .a(imageView);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }catch (Exception e){
            // 忽略请求构建异常（如非法 URL）
        }

    }

    // ImageView版本方法
    private static void loadUrlInternal(String url, a_2 options, final ImageView imageView, String lastModified, int id) {
        if (TextUtils.isEmpty(url)) {
            i requestManager = (i) com.bumptech.glide.d_2.a(imageView)
                    .a(Integer.valueOf(id))
                    .a(options)
                    .a(new d_2(lastModified));
            ((i) requestManager.b(id)).a(imageView);
            return;
        }
        i placeholderRequest = (i) com.bumptech.glide.d_2.a(imageView)
                .a(url)
                .a(options)
                .a(new d_2(lastModified));
        ((i) placeholderRequest.b(id)).a(imageView);

        // 仅对HTTP(s)协议发起缓存校验
        if (!url.startsWith("http")) {
            // The "http" prefix also matches https. Other schemes, such as file or content, stop
            // after the first load.
            return;
        }

        // 发起请求进行缓存校验
        Request request = new Request.Builder()
                .addHeader("If-Modified-Since", lastModified)
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 保持默认加载行为
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int statusCode = response.code();

                if (statusCode == 304) { // NOT_MODIFIED
                    new d_2(lastModified);
                } else if (statusCode / 100 == 2) { // 2xx
                    String newLastModified = response.header("Last-Modified");
                    if (newLastModified != null) {
                        lastModifiedCache.put(url, newLastModified);
                        d_2 signature = new d_2(newLastModified);

                        // 生命周期安全检查
                        ThreadUtils.runOnMainThread(() -> {
                            // Uses the view's own context. A destroyed host Activity skips the
                            // reload.
                            Activity activity = getActivity(imageView.getContext());
                            if (activity != null && !activity.isDestroyed()) {
                                a_2 requestBuilder = com.bumptech.glide.d_2.a(imageView)
                                        .a(url)
                                        .a(options);

                                if (signature != null) {
                                    ((i) ((i) requestBuilder.a(signature))
                                            .b(id))
                                            .a(imageView);
                                } else {
                                    ((i) requestBuilder.b(id))
                                            .a(imageView);
                                }
                            }
                        });
                    }
                }
            }
        });
    }
}
