/*
 * Loads images into ImageViews through Glide and keeps, for each URL, a Last-Modified string in a
 * static map. That string is used as the Glide cache signature. Each public load overload reads
 * the stored value, or an empty string when none is stored, and passes it to one of three internal
 * routines: one scopes Glide to a Fragment, one to a Context and one to the ImageView itself. Each
 * routine first shows the image under the current signature. It then sends an asynchronous OkHttp
 * request with If-Modified-Since. A 2xx reply carrying Last-Modified stores the new value and
 * reloads the image under a new signature, so Glide fetches it again instead of serving the entry
 * it cached under the old key.
 */
package com.selrifen.www.selflearning.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Map entries are only added or replaced, never removed, and are keyed by the exact URL string, so
 * two spellings of one address get separate entries.
 */
public class ImageLoader {
    // OkHttp 客户端
    private static OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS).build();
    // Last-Modified 缓存
    private static HashMap<String, String> lastModifiedCache = new HashMap<>();

    /**
     * A URL that has never had a 2xx reply gets the empty signature, the same key used by every
     * earlier load of it, so Glide can reuse that cached result.
     */
    public static void load(Fragment fragment,String url, @NonNull BaseRequestOptions headers, ImageView imageView,int id) {
        String lastModified = lastModifiedCache.get(url);
        if(lastModified==null){
            lastModified="";
        }
        loadFragmentInternal(fragment,url, headers, imageView, lastModified, id);
    }


    /**
     * Builds a white CircleTransformation whose stroke width is DensityUtils.dp2px of 1.0 for the
     * fragment's context, then goes through the fragment overload with its validation request.
     */
    public static void loadTransformed(Fragment fragment, String url, ImageView imageView,int id){
        float strokeWidth = DensityUtils.dp2px(fragment.getContext(), 1.0F);
        load(fragment, url, RequestOptions.bitmapTransform(new CircleTransformation(strokeWidth, android.graphics.Color.WHITE)),imageView, id);
    }

    /**
     * Same as the fragment form, but Glide is scoped to the context, so the reload after
     * validation only happens if that context unwraps to a live Activity.
     */
    public static void loadTransformed(Context context, String url, ImageView imageView,int id){
        float strokeWidth = DensityUtils.dp2px(context, 1.0F);
        load(context, url, RequestOptions.bitmapTransform(new CircleTransformation(strokeWidth, android.graphics.Color.WHITE)),imageView, id);
    }


    /**
     * Walks the ContextWrapper chain through getBaseContext until it reaches an Activity. A null
     * context, or a chain with no Activity in it, yields null, and every caller then skips the
     * reload.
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
     * Uses a stroke width of 0 and the ImageView-scoped path, so no Fragment or Context is needed.
     */
    public static void loadUrl( String url, ImageView imageView,int id){
        load(url, RequestOptions.bitmapTransform(new CircleTransformation(0.0F, android.graphics.Color.WHITE)),imageView, id);
    }

    // Fragment版本方法
    private static void loadFragmentInternal(Fragment fragment,String url, BaseRequestOptions options, ImageView imageView, String lastModified,int id) {
        // With a null or empty URL, the resource id serves as both the image and the placeholder,
        // and no validation request is sent.
        if (TextUtils.isEmpty(url)) {
            RequestBuilder resourceRequest = (RequestBuilder) com.bumptech.glide.Glide.with(fragment)
                    .load(Integer.valueOf(id))
                    .apply(options)
                    .signature(new ObjectKey(lastModified));
            ((RequestBuilder) resourceRequest.placeholder(id)).into(imageView);
            return;
        }

        // 先按缓存的 Last-Modified 签名加载
        RequestBuilder placeholderRequest = (RequestBuilder) com.bumptech.glide.Glide.with(fragment)
                .load(url)
                .apply(options)
                .signature(new ObjectKey(lastModified));
        ((RequestBuilder) placeholderRequest.placeholder(id)).into(imageView);
        // 仅对HTTP(s)协议发起缓存校验
        if (!url.startsWith("http")) {
            // Sources not starting with "http", such as file or content URIs, are shown once and
            // never validated; the prefix test also admits https.
            return;
        }
        // 异步发起请求
        Request request = new Request.Builder()
                .addHeader("If-Modified-Since", lastModified)
                .url(url)
                .build();

        // The call is enqueued, so this method returns at once. The image loaded above stays on
        // screen while the check runs, and a network failure leaves it there.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 请求失败时保持默认加载行为
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int statusCode = response.code();
                // Only the status and headers are read, so the body is released at once.
                response.close();

                // A 304 means the stored signature still matches the server, so nothing is
                // reloaded.
                if (statusCode == 304) { // NOT_MODIFIED
                    new ObjectKey(lastModified);
                } else if (statusCode / 100 == 2) { // 2xx responses
                    // Status grouping uses integer division: 200 and 206 give 2 and take this
                    // path, while 4xx and 5xx give 4 and 5 and do nothing. A 2xx reply without
                    // Last-Modified also changes nothing.
                    String newLastModified = response.header("Last-Modified");
                    if (newLastModified != null) {
                        // The map is updated before the reload, so the next load of this URL
                        // through any overload starts with the new signature, even if the reload
                        // below is skipped.
                        lastModifiedCache.put(url, newLastModified);
                        // Example: the map held nothing, so "" was sent; the server answers 200
                        // with Last-Modified L; the key changes from "" to L, and Glide treats
                        // this as a new cache entry and fetches the image again.
                        ObjectKey signature = new ObjectKey(newLastModified);

                        // 生命周期安全检查
                        ThreadUtils.runOnUiThread(() -> {
                            // OkHttp calls onResponse on its own worker thread, and the reload is
                            // handed to ThreadUtils.runOnUiThread. If by then the fragment has no
                            // context, getActivity gets null and the reload is skipped; a
                            // destroyed activity is skipped too.
                            Activity activity = getActivity(fragment.getContext());
                            if (activity != null && !activity.isDestroyed()) {
                                // Requests the same URL again with the same options, now under the
                                // new signature and with the placeholder.
                                BaseRequestOptions requestBuilder = com.bumptech.glide.Glide.with(fragment)
                                        .load(url)
                                        .apply(options);

                                if (signature != null) {
                                    ((RequestBuilder) ((RequestBuilder) requestBuilder.signature(signature))
                                            .placeholder(id))
                                            .into(imageView);
                                } else {
                                    ((RequestBuilder) requestBuilder.placeholder(id))
                                            .into(imageView);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    // 公开方法保持其他类型参数支持
    public static void load(Context context, String url, @NonNull BaseRequestOptions options, ImageView imageView,int id) {
        // A missing map entry becomes the empty string, so ObjectKey is never built from null.
        String lastModified = lastModifiedCache.get(url);
        if(lastModified==null){
            lastModified="";
        }
        loadContextInternal(context, url, options, imageView, lastModified, id);
    }


    public static void load(String url, @NonNull BaseRequestOptions options, ImageView imageView,int id) {

        String lastModified = lastModifiedCache.get(url);
        if(lastModified==null){
            lastModified="";
        }

        loadUrlInternal(url, options, imageView, lastModified, id);
    }


    /**
     * Plain RequestOptions, so Glide's defaults apply with no transformation.
     */
    public static void load(Fragment fragment, String url, ImageView imageView,int id){
        load(fragment,url,new RequestOptions(),imageView,id);
    }

    public static void load(Context context, String url, ImageView imageView,int id){
        load(context,url,new RequestOptions(),imageView,id);
    }

    // Context版本方法
    private static void loadContextInternal(Context context, String url, BaseRequestOptions options, ImageView imageView, String lastModified, int id) {
        if (TextUtils.isEmpty(url)) {
            RequestBuilder resourceRequest = (RequestBuilder) com.bumptech.glide.Glide.with(context)
                    .load(Integer.valueOf(id))
                    .apply(options)
                    .signature(new ObjectKey(lastModified));
            ((RequestBuilder) resourceRequest.placeholder(id)).into(imageView);
            return;
        }
        // Unlike the other two routines, every non-empty URL goes on to validation. A URL that
        // OkHttp cannot parse throws while the request is built, and the catch below swallows it,
        // leaving the first load in place.
        RequestBuilder placeholderRequest = (RequestBuilder) com.bumptech.glide.Glide.with(context)
                .load(url)
                .apply(options)
                .signature(new ObjectKey(lastModified));
        ((RequestBuilder) placeholderRequest.placeholder(id)).into(imageView);

        // 异步发起请求
        try {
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
                    response.close();

                    if (statusCode == 304) {
                        new ObjectKey(lastModified);
                    } else if (statusCode / 100 == 2) {
                        String newLastModified = response.header("Last-Modified");
                        if (newLastModified != null) {
                            lastModifiedCache.put(url, newLastModified);
                            ObjectKey signature = new ObjectKey(newLastModified);

                            ThreadUtils.runOnUiThread(() -> {
                                // The stored context itself is unwrapped here, so an application
                                // context never gets the reload.
                                Activity activity = getActivity(context);
                                if (activity != null && !activity.isDestroyed()) {
                                    BaseRequestOptions requestBuilder = com.bumptech.glide.Glide.with(context)
                                            .load(url)
                                            .apply(options);

                                    if (signature != null) {
                                        ((RequestBuilder) ((RequestBuilder) requestBuilder.signature(signature))
                                                .placeholder(id))
                                                .into(imageView);
                                    } else {
                                        ((RequestBuilder) requestBuilder.placeholder(id))
                                                .into(imageView);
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
    private static void loadUrlInternal(String url, BaseRequestOptions options, final ImageView imageView, String lastModified, int id) {
        // Scoping Glide to the view lets callers load without a Fragment or Context in hand.
        if (TextUtils.isEmpty(url)) {
            RequestBuilder resourceRequest = (RequestBuilder) com.bumptech.glide.Glide.with(imageView)
                    .load(Integer.valueOf(id))
                    .apply(options)
                    .signature(new ObjectKey(lastModified));
            ((RequestBuilder) resourceRequest.placeholder(id)).into(imageView);
            return;
        }
        RequestBuilder placeholderRequest = (RequestBuilder) com.bumptech.glide.Glide.with(imageView)
                .load(url)
                .apply(options)
                .signature(new ObjectKey(lastModified));
        ((RequestBuilder) placeholderRequest.placeholder(id)).into(imageView);

        // 仅对HTTP(s)协议发起缓存校验
        if (!url.startsWith("http")) {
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
                response.close();

                if (statusCode == 304) { // NOT_MODIFIED
                    new ObjectKey(lastModified);
                } else if (statusCode / 100 == 2) { // 2xx
                    String newLastModified = response.header("Last-Modified");
                    if (newLastModified != null) {
                        lastModifiedCache.put(url, newLastModified);
                        ObjectKey signature = new ObjectKey(newLastModified);

                        // 生命周期安全检查
                        ThreadUtils.runOnUiThread(() -> {
                            // The activity is found from the view's own context at the moment the
                            // reply arrives.
                            Activity activity = getActivity(imageView.getContext());
                            if (activity != null && !activity.isDestroyed()) {
                                BaseRequestOptions requestBuilder = com.bumptech.glide.Glide.with(imageView)
                                        .load(url)
                                        .apply(options);

                                if (signature != null) {
                                    ((RequestBuilder) ((RequestBuilder) requestBuilder.signature(signature))
                                            .placeholder(id))
                                            .into(imageView);
                                } else {
                                    ((RequestBuilder) requestBuilder.placeholder(id))
                                            .into(imageView);
                                }
                            }
                        });
                    }
                }
            }
        });
    }
}
