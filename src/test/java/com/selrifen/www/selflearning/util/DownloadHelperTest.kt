/*
 * Drives DownloadHelper.downloadFile against local HTTP servers and checks four outcomes: resuming
 * a partial download, starting over when the server answers a Range request with the whole body,
 * naming the saved file from Content-Disposition or from the last segment of the address, and
 * reporting an HTTP error. Each test goes through download, which turns the listener's callbacks
 * into one result it waits on. The partial file the tests plant is named with the decimal
 * url.hashCode() inside the target folder, which is where downloadFile is expected to find it.
 */
package com.selrifen.www.selflearning.util

import com.selrifen.www.selflearning.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DownloadHelperTest {

    /** Runs one download and gives back the saved file, or the error text. */
    private fun download(url: String, dir: File, progress: MutableList<Long>): Any {
        // Completes with the File on success or with the error text (null turned into an empty
        // string), so callers tell the outcomes apart by type.
        val done = CompletableFuture<Any>()
        DownloadHelper.downloadFile(url, dir.path, object : DownloadHelper.DownloadListener {
            override fun onProgress(current: Long, maxLength: Long) { progress.add(current) }
            override fun onSuccess(file: File) { done.complete(file) }
            override fun onError(error: String?) { done.complete(error ?: "") }
        })
        // Waits at most 5 seconds; if no callback comes, get throws TimeoutException and the test
        // fails instead of hanging.
        return done.get(5, TimeUnit.SECONDS)
    }

    @Test
    fun aPartDownloadIsResumedWithRangeAndNamedAfterTheUrl() {
        val url = TestBackend.start() + "alEngin/res/weike-G101.mp4"
        val whole = "micro-lesson G101 (stand-in content)"
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "download")
        dir.mkdirs()
        // an earlier, broken-off download left the first 10 bytes in the temporary file
        File(dir, url.hashCode().toString()).writeText(whole.substring(0, 10))
        val progress = ArrayList<Long>()
        val file = download(url, dir, progress) as File
        assertEquals("weike-G101.mp4", file.name)
        assertEquals(whole, file.readText())
        // only the rest was fetched: the first count is past the kept part
        assertTrue(progress.toString(), progress.first() > 9 && progress.last() == whole.length.toLong())
    }

    @Test
    fun aServerThatIgnoresTheRangeGivesTheWholeFile() {
        // the stand-in's pages are sent whole (200), whatever the Range
        val url = TestBackend.start() + "selfLearning/photoHtml/guide.html"
        val whole = URL(url).readText()
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "download")
        dir.mkdirs()
        // Had the whole 200 reply been appended to these 10 bytes, the file would begin with them
        // twice, so the equality check below shows the helper replaced them.
        File(dir, url.hashCode().toString()).writeText(whole.substring(0, 10))
        val file = download(url, dir, ArrayList()) as File
        assertEquals("guide.html", file.name)
        assertEquals(whole, file.readText())
    }

    @Test
    fun theFileIsNamedAfterContentDispositionsPlainFilename() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val plain = ex.requestURI.path.endsWith("notes.pdf")
            // Only the notes.pdf path gets a quoted plain filename, followed by an extra size
            // parameter; sheet.pdf gets only the filename* form, so its name has to come from the
            // address.
            ex.responseHeaders.set("Content-Disposition", if (plain) "attachment; filename=\"lesson 1.pdf\"; size=5" else "attachment; filename*=UTF-8''x.pdf")
            ex.sendResponseHeaders(200, 5)
            ex.responseBody.use { it.write("notes".toByteArray()) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}/files/"
            val dir = File(RuntimeEnvironment.getApplication().cacheDir, "named")
            assertEquals("lesson 1.pdf", (download(base + "notes.pdf", dir, ArrayList()) as File).name)
            // with no plain filename parameter the name comes from the address
            assertEquals("sheet.pdf", (download(base + "sheet.pdf", dir, ArrayList()) as File).name)
        } finally {
            // In finally, so a failed assertion still frees the port.
            server.stop(0)
        }
    }

    @Test
    fun aMissingFileIsReportedAsAnError() {
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "download")
        assertEquals("HTTP 404", download(TestBackend.start() + "alEngin/res/none.mp4", dir, ArrayList()))
    }
}
