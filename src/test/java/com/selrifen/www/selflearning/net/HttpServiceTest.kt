/*
 * Checks how services built by HttpService turn the server's status field into values or typed
 * errors. The server is a loopback ReplyServer that answers by the last path segment and counts
 * calls. askTerms stores a canned reply, calls getSemesterList and returns the recording
 * TestObserver. Status 1 and 2 pass through, and 100, 201, 404 and 0 map to distinct throwables. A
 * local multipart interface checks that uploads reach the server.
 */
package com.selrifen.www.selflearning.net

import com.selrifen.www.selflearning.data.bean.BaseResponse
import com.selrifen.www.selflearning.data.service.AnalysisApi
import com.selrifen.www.selflearning.throwable.MessageThrowable
import com.selrifen.www.selflearning.throwable.NoDataThrowable
import com.selrifen.www.selflearning.throwable.NotInClassThrowable
import com.selrifen.www.selflearning.throwable.TokenThrowable
import io.reactivex.Observable
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

@RunWith(RobolectricTestRunner::class)
class HttpServiceTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own server on a fresh
     * port.
     */
    private val server = ReplyServer()

    /**
     * Stopping restores the BASE_HOST saved when the server was made, so later tests are not
     * pointed at a closed port.
     */
    @After
    fun stop() = server.stop()

    /**
     * Replies are keyed by the last path segment, which is what ReplyServer matches on.
     */
    private fun askTerms(reply: String) = server.run {
        replies["getSemesterList"] = reply
        HttpService.createService(AnalysisApi::class.java).getSemesterList().test()
    }

    @Test
    fun statusOneAndTwoPassTheReplyThrough() {
        val term = "{\"semesterList\":[{\"semesterKey\":\"2020-2\",\"isDefault\":1}]}"
        askTerms("{\"status\":1,\"data\":$term}").assertValue { it.data!!.semesterList[0].semesterKey == "2020-2" }
        // Status 2 is not an error; the whole reply is delivered with its status kept.
        askTerms("{\"status\":2,\"data\":$term}").assertValue { it.status == 2 }
    }

    @Test
    fun otherStatusesBecomeTheErrorsTheScreensHandle() {
        askTerms("{\"status\":100}").assertError(TokenThrowable::class.java)
        askTerms("{\"status\":201}").assertError(NotInClassThrowable::class.java)
        // A 404 becomes NoDataThrowable; its url records which request got no data.
        val noData = askTerms("{\"status\":404}").errors()[0] as NoDataThrowable
        assertEquals("没有数据", noData.message)
        assertTrue(noData.url.endsWith("selfLearning/alApi/getSemesterList"))
        // Status 0 carries the server's message into MessageThrowable, with the request address in
        // extra.
        val failed = askTerms("{\"status\":0,\"message\":\"密码错误\"}").errors()[0] as MessageThrowable
        assertEquals("密码错误", failed.message)
        assertEquals(noData.url, failed.extra)
    }

    /**
     * Declared only for this test, to show createService builds any Retrofit interface, multipart
     * ones included.
     */
    interface UploadApi {
        @Multipart
        @POST("selfLearning/alApi/uploadFile")
        fun upload(@Part file: MultipartBody.Part): Observable<BaseResponse<Any?>>
    }

    @Test
    fun multipartUploadsGoThrough() {
        server.replies["uploadFile"] = "{\"status\":1,\"data\":{\"path\":\"a.png\"}}"
        val file = MultipartBody.Part.createFormData("file", "a.png", RequestBody.create(MediaType.parse("image/png"), byteArrayOf(1, 2)))
        HttpService.createService(UploadApi::class.java).upload(file).test().assertValue { it.status == 1 }
        // Exactly one request reached the upload path.
        assertEquals(1, server.calls["uploadFile"])
    }
}
