package com.selrifen.www.selflearning.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.selrifen.www.selflearning.MyApplication
import com.selrifen.www.selflearning.net.HttpService
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Shared helpers: sizes, addresses on the server (HttpService.BASE_HOST), input checks, the
 * password ciphers the server expects, uploads, files and the gallery.
 */
object DensityUtils {

    //------------------------------------------------------------ sizes
    private fun density(context: Context?): Float =
            (context?.resources ?: Resources.getSystem()).displayMetrics.density

    private fun dpToPxExact(context: Context?, dp: Float): Float = dp * density(context)

    private fun dpToPxRounded(context: Context?, dp: Float): Int = (dpToPxExact(context, dp) + 0.5f).toInt()

    @JvmStatic
    fun dp2px(context: Context?, dp: Float): Int = dpToPxRounded(context, dp)

    @JvmStatic
    fun dpToPx(context: Context?, dp: Float): Int = dpToPxRounded(context, dp)

    @JvmStatic
    fun dp2pxInt(context: Context?, dp: Float): Int = dpToPxRounded(context, dp)

    @JvmStatic
    fun dpToPxInt(context: Context?, dp: Float): Int = dpToPxRounded(context, dp)

    @JvmStatic
    fun dpToPxRadius(context: Context?, dp: Float): Int = dpToPxRounded(context, dp)

    /** At least one pixel, so thin lines (0.5dp) stay visible on low densities. */
    @JvmStatic
    fun dpToPxSize(context: Context?, dp: Float): Int = Math.max(1, dpToPxRounded(context, dp))

    @JvmStatic
    fun dpToPxFloat(context: Context?, dp: Float): Float = dpToPxExact(context, dp)


    @JvmStatic
    fun dp2pxF(context: Context?, dp: Float): Float = dpToPxExact(context, dp)

    @JvmStatic
    fun dp2pxFloat(context: Context?, dp: Float): Float = dpToPxExact(context, dp)

    @JvmStatic
    fun dip2px(context: Context?, dp: Float): Float = dpToPxExact(context, dp)

    @JvmStatic
    fun spToPx(context: Context?, sp: Float): Float =
            sp * (context?.resources ?: Resources.getSystem()).displayMetrics.scaledDensity

    //------------------------------------------------------------ addresses on the server
    /**
     * A path relative to the server becomes BASE_HOST + path (its leading "/" dropped); an address
     * that already names its scheme (http://, https://, file://...) is kept; null or blank gives "".
     */
    private fun fullUrl(path: String?): String {
        if (path == null || path.isBlank()) return ""
        val trimmed = path.trim()
        if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://.*").matches(trimmed)) return trimmed
        val host = HttpService.BASE_HOST
        return (if (host.endsWith("/")) host else "$host/") + trimmed.trimStart('/')
    }

    @JvmStatic
    fun getImageUrl(path: String?): String = fullUrl(path)

    @JvmStatic
    fun getPhotoUrl(path: String?): String = fullUrl(path)

    @JvmStatic
    fun buildImageUrl(path: String?): String = fullUrl(path)

    @JvmStatic
    fun toImageUrl(path: String?): String = fullUrl(path)

    @JvmStatic
    fun fullImageUrl(path: String?): String = fullUrl(path)

    @JvmStatic
    fun normalizeUrl(path: String?): String = fullUrl(path)

    @JvmStatic
    fun toFullUrl(path: String?): String = fullUrl(path)

    @JvmStatic
    fun toUrl(path: String?): String = fullUrl(path)

    @JvmStatic
    fun buildUrl(path: String?): String = fullUrl(path)

    @JvmStatic
    fun buildWebUrl(path: String?): String = fullUrl(path)

    @JvmStatic
    fun formatUrl(path: String?): String = fullUrl(path)

    /** The full address with a query part begun, so "&name=value" can follow it. */
    @JvmStatic
    fun getUrlWithParams(path: String?): String {
        val url = fullUrl(path)
        return if (url.contains("?")) url else "$url?"
    }

    /** The full address with every character a URL may not hold (Chinese text, spaces) escaped. */
    @JvmStatic
    fun encodeUrl(path: String?): String = Uri.encode(fullUrl(path), "@#&=*+-_.,:!?()/~'%;$[]")

    //------------------------------------------------------------ input checks
    /** A mainland mobile number: 11 digits starting with 13-19. */
    @JvmStatic
    fun isMobileNumber(mobile: String?): Boolean = mobile != null && Regex("^1[3-9]\\d{9}$").matches(mobile)

    /** 6 to 16 letters and digits, with at least one of each. */
    @JvmStatic
    fun isValidPassword(password: String?): Boolean =
            password != null && Regex("^(?=.*[0-9])(?=.*[A-Za-z])[0-9A-Za-z]{6,16}$").matches(password)

    @JvmStatic
    fun isValidEmail(email: String?): Boolean =
            email != null && Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$").matches(email)

    //------------------------------------------------------------ password ciphers (server protocol)
    /** AES/ECB/PKCS5Padding of the UTF-8 text with the UTF-8 bytes of the 16-byte key. */
    @JvmStatic
    fun encrypt(text: String, key: String): ByteArray {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"))
        return cipher.doFinal(text.toByteArray(Charsets.UTF_8))
    }

    /** Lower-case hex, two digits a byte. */
    @JvmStatic
    fun toHexString(bytes: ByteArray): String = bytes.joinToString("") { String.format("%02x", it.toInt() and 0xff) }

    /** Base64 on one line. */
    @JvmStatic
    fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    //------------------------------------------------------------ network
    @JvmStatic
    fun isNetworkConnected(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
        return manager.activeNetworkInfo?.isConnected == true
    }

    @JvmStatic
    fun isNetworkAvailable(context: Context?): Boolean = isNetworkConnected(context)

    /** "<package>/<versionName>" of this app. */
    @JvmStatic
    fun getAppUserAgent(context: Context?): String {
        if (context == null) return "selflearning"
        val version = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            null
        }
        return "${context.packageName}/${version ?: ""}"
    }

    /**
     * Sends a task's file to the server (multipart: taskId, file) at the given path on BASE_HOST;
     * onSuccess gets the stored file's full address. Both callbacks run on a worker thread.
     */
    @JvmStatic
    fun uploadFile(taskId: String?, path: String, file: File, mimeType: String?,
                   onSuccess: (String) -> Unit, onError: (Throwable) -> Unit) {
        upload(path, taskId, file, mimeType, "url", onSuccess, onError)
    }

    /** Sends the user's photo; onComplete gets the stored file's path on the server (photoPath). */
    @JvmStatic
    fun uploadFile(file: File, mimeType: String?, onComplete: (String) -> Unit, onError: (Throwable) -> Unit) {
        upload("selfLearning/alApi/uploadFile", null, file, mimeType, "path", onComplete, onError)
    }

    private fun upload(path: String, taskId: String?, file: File, mimeType: String?, resultKey: String,
                       onSuccess: (String) -> Unit, onError: (Throwable) -> Unit) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        if (taskId != null) body.addFormDataPart("taskId", taskId)
        body.addFormDataPart("file", file.name,
                RequestBody.create(MediaType.parse(mimeType ?: "application/octet-stream"), file))
        val request = Request.Builder().url(fullUrl(path)).post(body.build())
        val token = PreferenceStore.getInstance()?.getStringOrNull("token")
        if (!token.isNullOrEmpty()) request.header("Authorization", "Bearer $token")
        HttpService.getWebOkHttpClient().newCall(request.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val result = try {
                    val text = response.body()?.string()
                    if (!response.isSuccessful || text == null) throw IOException("HTTP ${response.code()}")
                    val json = JsonParser().parse(text).asJsonObject
                    if (json.get("status")?.asInt != 1) throw IOException(json.get("message")?.asString ?: "upload failed")
                    (json.get("data") as JsonObject).get(resultKey).asString
                } catch (e: Exception) {
                    onError(e)
                    return
                } finally {
                    response.close()
                }
                onSuccess(result)
            }
        })
    }

    //------------------------------------------------------------ files and storage
    private fun appContext(): Context = MyApplication.mApplication!!

    /** The app's own folder on the shared storage (no permission needed), or its private files. */
    @JvmStatic
    fun getStoragePath(context: Context?): String {
        val ctx = context ?: appContext()
        return (ctx.getExternalFilesDir(null) ?: ctx.filesDir).absolutePath
    }

    @JvmStatic
    fun getAppDirPath(context: Context?): String = getStoragePath(context)

    @JvmStatic
    fun getAppDataDir(context: Context?): String = getStoragePath(context)

    @JvmStatic
    fun getRootPath(): String = getStoragePath(null)

    /** Ends with "/". */
    @JvmStatic
    fun getCachePath(): String = appContext().cacheDir.absolutePath + "/"

    /** Where saved pictures go. */
    @JvmStatic
    fun getSaveDirectory(): File {
        val ctx = appContext()
        val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: File(ctx.filesDir, Environment.DIRECTORY_PICTURES)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    @JvmStatic
    fun getSaveDir(): String = getSaveDirectory().absolutePath

    /** Deletes what the folder holds that was last changed before the given time. */
    @JvmStatic
    fun clearDirectory(dir: File?, beforeMillis: Long) {
        dir?.listFiles()?.forEach {
            if (it.isDirectory) clearDirectory(it, beforeMillis)
            if (it.lastModified() < beforeMillis && (!it.isDirectory || it.list().isNullOrEmpty())) it.delete()
        }
    }

    @JvmStatic
    fun copyFile(source: File, target: File): Boolean = try {
        target.parentFile?.mkdirs()
        FileInputStream(source).use { input -> FileOutputStream(target).use { input.copyTo(it) } }
        true
    } catch (e: IOException) {
        false
    }

    @JvmStatic
    @Throws(IOException::class)
    fun readBytes(input: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        input.copyTo(out)
        return out.toByteArray()
    }

    /** Lists an image file in the gallery (MediaStore) and tells the media scanner about it. */
    @JvmStatic
    fun addImageToGallery(context: Context?, file: File, path: String) {
        if (context == null) return
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        values.put(MediaStore.Images.Media.DATA, path)
        try {
            context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        } catch (e: Exception) {
            // the scan below still lists the file
        }
        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
    }

    @JvmStatic
    fun saveImageToGallery(context: Context?, file: File, path: String) = addImageToGallery(context, file, path)

    /** A copy at most 150 px on its longer side, for share thumbnails. */
    @JvmStatic
    fun compressBitmap(bitmap: Bitmap): Bitmap {
        val scale = 150f / Math.max(bitmap.width, bitmap.height)
        if (scale >= 1f) return bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false)
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (bitmap.width * scale).toInt()),
                Math.max(1, (bitmap.height * scale).toInt()), true)
    }

    /** Opens the file in an app that shows its type; says so when none can. */
    @JvmStatic
    fun openFile(context: Context?, file: File?) {
        if (context == null || file == null) return
        val extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()).toLowerCase(Locale.ROOT)
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "*/*"
        viewFile(context, file, mime)
    }

    @JvmStatic
    fun openDownloadedFile(context: Context?, file: File?) = openFile(context, file)

    @JvmStatic
    fun installApk(context: Context, file: File) = viewFile(context, file, "application/vnd.android.package-archive")

    private fun viewFile(context: Context, file: File, mime: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            // Other apps get a content:// address from the manifest's FileProvider (res/xml/file_paths.xml).
            intent.setDataAndType(FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file), mime)
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "没有可以打开此文件的应用", Toast.LENGTH_SHORT).show()
        } catch (e: RuntimeException) {
            Toast.makeText(context, "无法打开文件", Toast.LENGTH_SHORT).show()
        }
    }

    //------------------------------------------------------------ misc
    /** The colour with its alpha multiplied by factor. */
    @JvmStatic
    fun adjustAlpha(color: Int, factor: Float): Int =
            Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color), Color.green(color), Color.blue(color))

    /** The value as hex, zero-padded to length digits. */
    @JvmStatic
    fun formatInt(value: Int, length: Int): String = String.format("%0${length}x", value)

    @JvmStatic
    fun formatTime(millis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(millis))

    @JvmStatic
    fun isSameDay(first: Date, second: Date): Boolean {
        val a = Calendar.getInstance().apply { time = first }
        val b = Calendar.getInstance().apply { time = second }
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
    }

    @JvmStatic
    fun isSameDate(first: Date, second: Date): Boolean = isSameDay(first, second)

    /** Shows (true) or hides the keyboard for the field. */
    @JvmStatic
    fun showSoftInput(editText: EditText, show: Boolean) {
        val manager = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (show) {
            editText.requestFocus()
            manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        } else {
            manager.hideSoftInputFromWindow(editText.windowToken, 0)
        }
    }

    /** Moves the focus to the field (cursor at its end) and opens the keyboard, or takes both away. */
    @JvmStatic
    fun setEditFocus(editText: EditText, focus: Boolean) {
        editText.isFocusable = true
        editText.isFocusableInTouchMode = true
        if (focus) editText.setSelection(editText.text.length) else editText.clearFocus()
        showSoftInput(editText, focus)
    }
}
