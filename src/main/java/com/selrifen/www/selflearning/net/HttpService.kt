/*
 * Builds the app's shared HTTP stack: one cached OkHttp client whose interceptors feed a Retrofit
 * instance that reads JSON with Gson (null strings become empty strings) and returns RxJava2 call
 * types. Interceptors run in the order they are added. A network check comes first, then a
 * response checker that reads each plain-text JSON body as a BaseResponse and turns non-success
 * status codes into app-specific throwables, then a parameter interceptor that adds User-Agent and
 * Bearer token headers. init must run before the first createService, because the client captures
 * the disk cache only when it is built. A separate client with no cache or interceptors serves web
 * requests.
 */
package com.selrifen.www.selflearning.net

import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.selrifen.www.selflearning.MyApplication
import com.selrifen.www.selflearning.data.bean.BaseResponse
import com.selrifen.www.selflearning.throwable.MessageThrowable
import com.selrifen.www.selflearning.throwable.NoDataThrowable
import com.selrifen.www.selflearning.throwable.NoNetworkThrowable
import com.selrifen.www.selflearning.throwable.NotInClassThrowable
import com.selrifen.www.selflearning.throwable.TokenThrowable
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.NullToEmptyStringAdapter
import com.selrifen.www.selflearning.util.PreferenceStore
import okhttp3.Cache
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.RequestBody
import okio.Buffer
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.net.URLDecoder
import java.nio.charset.Charset
import java.nio.charset.UnsupportedCharsetException
import java.util.HashMap
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmField

object HttpService {
    /**
     * Read once from a system property when the object loads, falling back to the default host.
     * Every createService call rebuilds Retrofit from the current value, so reassigning it only
     * affects services created afterwards.
     */
    @JvmField
    var BASE_HOST: String = System.getProperty("selflearning.baseHost", "http://www.learning-service.example/")
    private var cache: Cache? = null
    /**
     * Fallback charset when a response's content type names none.
     */
    var UTF8 = Charset.forName("UTF-8")

    /*缓存策略*/
    //下面是公有缓存的Cache-Control头
    private var CACHE_STALE_SEC = (60 * 60 * 24).toLong()
    /**
     * 60*60*24 = 86400, so this header value allows a cached response up to one day past expiry to
     * be served without touching the network.
     */
    private val CACHE_CONTROL_CACHE = "only-if-cached, max-stale=$CACHE_STALE_SEC"
    /**
     * A full "name: value" header line allowing responses to be cached for 3600 seconds; readable
     * from outside, assignable only here.
     */
    var CACHE_CONTROL_NETWORK = "Cache-Control: public, max-age=3600"
        private set
    private val HEAD_LINE_NEWS = "T1348647909107"
    private val networkStatusInterceptor = NetworkCheckInterceptor
    private var okHttpClient: OkHttpClient? = null
    private var mRetrofit: Retrofit? = null

    private val tokenErrorInterceptor = ResponseCheckInterceptor

    /*
     * 初始化okhttp缓存目录配置
     * */
    fun init(context: Context) {
        // The application context is used so the cache directory does not depend on an activity.
        // The cache size is 100*1024*1024 = 104,857,600 bytes.
        val cacheDir = context.applicationContext.cacheDir
        val cacheFile = File(cacheDir, "HttpCache")
        val cacheSize = (100 * 1024 * 1024).toLong()//消费的100M缓存大小
        cache = Cache(cacheFile, cacheSize)
    }

    @JvmStatic
    fun <T> createService(serviceClass: Class<T>): T {
        val defaultParamsInterceptor = DefaultParamsInterceptor()//参数拦截器
        // The client is built only on the first call, so the cache and interceptors present then
        // stay fixed for every later service.
        if (okHttpClient == null) {//防止多次new出
            okHttpClient = OkHttpClient.Builder()//okhttp设置
                    .cache(cache)//配置缓存目录
                    .retryOnConnectionFailure(true)//设置请求失败重连机制
                    .addInterceptor(networkStatusInterceptor)//增加网络状态拦截器
                    .addInterceptor(tokenErrorInterceptor)//增加token过期拦截器
                    .addInterceptor(defaultParamsInterceptor)
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)//设置请求超时时间
                    .build()
        }
        // Retrofit itself is rebuilt on each call, picking up the current BASE_HOST while sharing
        // the one client.
        mRetrofit = Retrofit.Builder()//初始化retrofit
                .client(okHttpClient!!)
                .addConverterFactory(
                        GsonConverterFactory.create(
                                GsonBuilder()
                                        .registerTypeAdapter(String::class.java, NullToEmptyStringAdapter())
                                        .create()
                        )
                )
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())//配置rxJava
                .baseUrl(BASE_HOST).build()

        //创建网络请求
        return mRetrofit!!.create(serviceClass)
    }

    //web请求单独使用的OkHttpClient
    private var webOkHttpClient: OkHttpClient? = null

    /**
     * Built lazily, with no cache and no interceptors, so web traffic skips the network check,
     * status parsing and token header.
     */
    fun getWebOkHttpClient(): OkHttpClient {
        if (webOkHttpClient == null) {
            webOkHttpClient = OkHttpClient.Builder()//okhttp设置
                    .retryOnConnectionFailure(true)//设置请求失败重连机制
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)//设置请求超时时间
                    .build()
        }
        return webOkHttpClient!!
    }

    /**
     * 处理服务器错误
     */
    internal object ResponseCheckInterceptor : Interceptor {
        /**
         * Inspects the response without consuming it, returning it unchanged when the body is
         * compressed, binary, empty or in an unsupported charset, and otherwise maps
         * BaseResponse.status to a result or a throwable.
         */
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            request.url()
            val requestBuffer = Buffer()
            val requestBody = request.body()
            requestBody?.writeTo(requestBuffer)

            val response = chain.proceed(request)

            val responseBody = response.body()
            val contentLength = responseBody?.contentLength()

            val headers = response.headers()
            // A Content-Encoding other than identity means compressed bytes, which cannot be read
            // as JSON text.
            if (!bodyEncoded(headers) && responseBody != null) {
                val source = responseBody.source()
                // Loads the whole body into the source's buffer so it can be read here while the
                // caller still receives every byte.
                source.request(java.lang.Long.MAX_VALUE) // Buffer the entire body.
                val buffer = source.buffer()

                var charset: Charset? = UTF8
                val contentType = responseBody.contentType()
                if (contentType != null) {
                    try {
                        // Uses the charset from the content type, defaulting to UTF-8; if that
                        // charset is unsupported, the response passes through unparsed.
                        charset = contentType.charset(UTF8)
                    } catch (e: UnsupportedCharsetException) {
                        return response
                    }

                }

                if (!isPlaintext(buffer!!)) {
                    return response
                }

                // contentLength is -1 when the length is unknown, so such bodies are still parsed;
                // only an explicit zero length is skipped.
                if (contentLength != 0L) {

                    // Reading a clone leaves the original buffer intact for the Gson converter
                    // further along.
                    val responseText = buffer.clone().readString(charset)
                    val entity = Gson().fromJson(responseText, BaseResponse::class.java)

                    //拦截自定义错误
                    when (entity.status) {
                        // Statuses 1 and 2 count as success and fall through to return the
                        // response.
                        1, 2 -> {
                        }
                        100 ->
                            //token 过期
                            throw TokenThrowable()
                        201 -> throw NotInClassThrowable()
                        // Carries the server message, or a default text when it is null, together
                        // with the request URL.
                        404 -> throw NoDataThrowable(entity.message?:"没有数据",request.url().toString())
                        else -> {
                            //服务错误
                            val messageThrowable = MessageThrowable(entity.message?:"")
                            //添加信息
                            messageThrowable.extra = request.url().toString()
                            throw messageThrowable
                        }
                    }
                }

            }

            return response

        }

    }

    /**
     * Subclasses supply three maps. Headers are appended to every request, query parameters go
     * only on GET, and form parameters go only on POST. FormBody posts are rebuilt, and multipart
     * posts get the form fields ahead of their original parts. Requests using other methods keep
     * their original URL and body.
     */
    abstract class CommonParamsInterceptor : Interceptor {

        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val oldRequest = chain.request()
            // 添加新的参数
            val builder = oldRequest.newBuilder()
            // 新的请求
            var newRequest: Request

            // 添加公共参数,添加到header中
            val headerBuilder = oldRequest.headers().newBuilder()
            // Each getter is read once per request, so values such as a token reflect their state
            // at that moment.
            val headerParamsMap = headerParams
            if (headerParamsMap != null && !headerParamsMap.isEmpty()) {
                for ((key, value) in headerParamsMap) {
                    // add appends rather than replaces, so a header already on the request keeps
                    // its value and gains a second one.
                    headerBuilder.add(key, value)
                }
                builder.headers(headerBuilder.build())
            }
            if ("GET" == oldRequest.method()) {
                // GET方式
                val authorizedUrlBuilder = oldRequest.url().newBuilder()
                val paramsMap = queryParams
                if (paramsMap != null && !paramsMap.isEmpty()) {
                    for ((key, value) in paramsMap) {
                        authorizedUrlBuilder.addQueryParameter(key, value)
                    }
                    builder.url(authorizedUrlBuilder.build())
                }
            } else if ("POST" == oldRequest.method()) {
                // POST方式
                val oldBody = oldRequest.body()
                if (oldBody is FormBody) {
                    // Copying into a HashMap keeps only the last value of a repeated field name
                    // (a=1&a=2 becomes a=2) and does not preserve field order.
                    val paramsMap = HashMap<String, String>()
                    for (i in 0 until oldBody.size()) {
                        paramsMap[oldBody.name(i)] = oldBody.value(i)
                    }
                    paramsMap.putAll(paramsMap)
                    val bodyBuilder = FormBody.Builder()
                    for ((key, value) in paramsMap) {
                        bodyBuilder.add(key, value)
                    }
                    builder.method(oldRequest.method(), bodyBuilder.build())
                } else if (oldBody is MultipartBody) {
                    // The rebuilt body is always multipart/form-data, with added fields placed
                    // before the original parts.
                    val bodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    val paramsMap = formParams
                    for ((key, value) in paramsMap.orEmpty()) {
                        bodyBuilder.addFormDataPart(key, value)
                    }
                    for (part in oldBody.parts()) {
                        bodyBuilder.addPart(part)
                    }
                    builder.post(bodyBuilder.build())
                }
            }
            newRequest = builder.build()

            return chain.proceed(newRequest)
        }

        /**
         * A null or empty map means nothing is added in that place.
         */
        abstract val headerParams: Map<String, String>?

        abstract val queryParams: Map<String, String>?

        abstract val formParams: Map<String, String>?
    }

    /**
     * 处理网络状态
     */
    internal object NetworkCheckInterceptor : Interceptor {
        /**
         * Fails fast with NoNetworkThrowable before any connection attempt; if the application
         * reference is not set yet, the request proceeds unchecked.
         */
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            if (MyApplication.mApplication != null && !DensityUtils.isNetworkConnected(MyApplication.mApplication!!)) {
                throw NoNetworkThrowable()
            } else {
                return chain.proceed(chain.request())
            }
        }

    }

    /**
     * 自己定义的一个拦截器，这个拦截器会在每次发送请求前附加一个请求头Authorization
     */
    internal class DefaultParamsInterceptor : CommonParamsInterceptor() {
        /**
         * Null leaves GET URLs untouched.
         */
        override val queryParams: Map<String, String>?
            get() {
                return null
            }

        override val headerParams: Map<String, String>?
            get() {
                val params = HashMap<String, String>()
                // With BRAND "x", MODEL "Y" and RELEASE "10", this gives "<app
                // agent>;xY;Android10".
                params["User-Agent"] = DensityUtils.getAppUserAgent(MyApplication.mApplication)+ ";" + Build.BRAND + Build.MODEL + ";Android" + Build.VERSION.RELEASE
                // The token is reread from preferences on every request, so a newly stored token
                // applies to the next call.
                val authorization = PreferenceStore.getInstance().getStringOrNull("token")
                // With no stored token, the request goes out without an Authorization header.
                if (!TextUtils.isEmpty(authorization)) params.put("Authorization", "Bearer $authorization")
                return params
            }

        /**
         * Null means multipart posts are rebuilt with only their original parts.
         */
        override val formParams: Map<String, String>?
            get() {
                return null
            }
    }

    //将非multipart请求体解码为字符串
    private fun _parseParams(body: RequestBody, requestBuffer: Buffer): String {
        // For a body with a non-multipart content type, this returns the URL-decoded text,
        // consuming the buffer; otherwise it returns the literal string "null".
        if (body.contentType() != null && !body.contentType().toString().contains("multipart")) {
            return URLDecoder.decode(requestBuffer.readUtf8(), "UTF-8")
        }
        return "null"
    }

    /**
     * A missing header or "identity", in any letter case, counts as not encoded.
     */
    private fun bodyEncoded(headers: Headers): Boolean {
        val contentEncoding = headers.get("Content-Encoding")
        return contentEncoding != null && !contentEncoding.equals("identity", ignoreCase = true)
    }

    /**
     * Copies at most the first 64 bytes (a 10-byte body copies 10) without consuming the original,
     * then checks up to 16 code points. Any control character other than whitespace marks the body
     * as binary.
     */
    private fun isPlaintext(buffer: Buffer): Boolean {
        try {
            val prefix = Buffer()
            val byteCount = if (buffer.size() < 64) buffer.size() else 64L
            buffer.copyTo(prefix, 0, byteCount)
            for (i in 0..15) {
                if (prefix.exhausted()) {
                    break
                }
                val codePoint = prefix.readUtf8CodePoint()
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false
                }
            }
            return true
        } catch (e: EOFException) {
            // A multi-byte character cut off by the 64-byte limit also counts as not plain text.
            return false // Truncated UTF-8 sequence.
        }

    }
}
