/*
 * Tests the caching of the app-wide repositories against a ReplyServer, using its per-path call
 * counts to tell cache hits from fetches. Terms and the class list stay in memory until
 * needRefresh is called. Chapters are served from the database first once stored, and then from
 * the server. Chapter statistics are kept per class, and users are stored and updated through the
 * database. The repositories outlive each test, so tests call needRefresh or reset an instance
 * before use, and stop clears what a test left.
 */
package com.selrifen.www.selflearning.repository

import com.selrifen.www.selflearning.data.entity.User
import com.selrifen.www.selflearning.db.MyDatabase
import com.selrifen.www.selflearning.net.ReplyServer
import com.selrifen.www.selflearning.util.PreferenceStore
import org.junit.After
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RepositoryCacheTest {
    private val server = ReplyServer()

    @After
    fun stop() {
        // The server is stopped first; the clearing below then makes the next fetch go to the
        // restored host.
        server.stop()
        // The repositories are app-wide: leave them to fetch again from the real server.
        TermDataRepository.getInstance().needRefresh()
        UserClassRepository.getInstance().needRefresh()
        ChapterRepository.getInstance(RuntimeEnvironment.getApplication()).clearStatisticsCache()
    }

    @Test
    fun termsAreFetchedOnceThenServedFromCacheUntilMarkedForRefresh() {
        // Two terms; only "2020-2" has isDefault 1.
        server.replies["getSemesterList"] = "{\"status\":1,\"data\":{\"semesterList\":[" +
                "{\"semesterKey\":\"2020-1\",\"isDefault\":0},{\"semesterKey\":\"2020-2\",\"isDefault\":1}]}}"
        val terms = TermDataRepository.getInstance()
        // Clears whatever an earlier test cached in the shared instance, so the first request must
        // reach the server.
        terms.needRefresh()
        // The current term key is the one flagged isDefault 1.
        terms.getCurrentTermKey().test().assertValue("2020-2")
        terms.getCurrentTermKey().test().assertValue("2020-2")
        // Two requests, one server call: the second key came from the cache.
        assertEquals(1, server.calls["getSemesterList"])
        terms.needRefresh()
        // After needRefresh, the terms are fetched again and both entries are returned.
        terms.getTermData().test().assertValue { it.size == 2 }
        assertEquals(2, server.calls["getSemesterList"])
    }

    @Test
    fun classListIsFetchedOnceThenServedFromCacheUntilMarkedForRefresh() {
        server.replies["getUserClasses"] = "{\"status\":1,\"data\":[{\"schoolId\":\"S9\",\"defaultSchool\":\"0\"," +
                "\"classInfo\":[{\"classId\":\"C9\",\"className\":\"九年级(9)班\"}]}]}"
        PreferenceStore.getInstance().putString("currentUser", "U1")
        val classes = UserClassRepository.getInstance()
        classes.needRefresh()
        // The fetch finishes on another thread, so the observer waits up to 5 seconds.
        classes.getUserClassList().test().awaitDone(5, TimeUnit.SECONDS).assertValue { it[0].classInfo[0].classId == "C9" }
        // No wait needed: a cached list is delivered at once, and the call count below stays at 1.
        classes.getUserClassList().test().assertValueCount(1)
        assertEquals(1, server.calls["getUserClasses"])
        classes.needRefresh()
        classes.getUserClassList().test().awaitDone(5, TimeUnit.SECONDS).assertValueCount(1)
        assertEquals(2, server.calls["getUserClasses"])
    }

    @Test
    fun chaptersComeFromTheServerUntilStoredThenFromTheDatabaseFirst() {
        server.replies["getTextbookMastery"] = "{\"status\":1,\"data\":{\"resultData\":[" +
                "{\"textBookCode\":\"SX7A01\",\"textBookName\":\"七年级数学上册\"}]}}"
        val chapters = ChapterRepository.getInstance(RuntimeEnvironment.getApplication())
        // toList collects every emission. On the first call only the server's list arrives,
        // because nothing is stored yet for this user and class.
        val first = chapters.getChapterList("cache-user", "cache-class").toList().blockingGet()
        assertEquals(listOf(1), first.map { it.resultData!!.size })
        val second = chapters.getChapterList("cache-user", "cache-class").toList().blockingGet()
        // Once stored, the list is emitted twice, first from the database and then from the
        // server.
        assertEquals(listOf("七年级数学上册", "七年级数学上册"), second.map { it.resultData!![0].textBookName })
        // The server is still asked on each call, even when the database already answered.
        assertEquals(2, server.calls["getTextbookMastery"])
    }

    @Test
    fun chapterListWithoutResultDataIsStillDelivered() {
        // The reply's data has no resultData field at all.
        server.replies["getTextbookMastery"] = "{\"status\":1,\"data\":{}}"
        val chapters = ChapterRepository.getInstance(RuntimeEnvironment.getApplication())
        val reply = chapters.getRemoteChapterList("cache-user", "empty-class").test().awaitDone(5, TimeUnit.SECONDS)
        reply.assertNoErrors().assertValueCount(1)
        // A missing resultData arrives as null rather than as an error.
        assertNull(reply.values()[0].resultData)
    }

    @Test
    fun chapterStatisticsOfAnotherClassAreItsOwn() {
        val chapters = ChapterRepository.getInstance(RuntimeEnvironment.getApplication())
        server.replies["getChapterStatistics"] = "{\"status\":1,\"data\":{\"SX7A01\":{\"P2_1\":\"3\"}}}"
        // blockingLast waits until class C1's statistics are fetched and kept.
        chapters.getChapterStatistics("C1", "2020-09-01", "2021-01-31", "SX7A01").blockingLast()
        server.replies["getChapterStatistics"] = "{\"status\":1,\"data\":{\"SX7A01\":{\"P2_1\":\"7\"}}}"
        // Same dates and textbook but class C2: the new reply's "7" must come back, not C1's
        // cached "3".
        assertEquals("7", chapters.getChapterStatistics("C2", "2020-09-01", "2021-01-31", "SX7A01").blockingFirst()["SX7A01"]!!["P2_1"])
    }

    @Test
    fun usersAreListedInFullAndServedAsUpdated() {
        server.replies["updateUserInfo"] = "{\"status\":1}"
        val app = RuntimeEnvironment.getApplication()
        // Drops the singleton so a fresh repository is built on the next getInstance.
        UserRepository.getInstance(app).destroyInstance()
        val users = UserRepository.getInstance(app)
        fun user(id: String, name: String) = User().apply { userId = id; loginName = id; realname = name }
        // Room refuses database work on the main thread by default, so the inserts run on the io
        // scheduler.
        Completable.fromAction {
            // One user goes straight into the DAO, the other through the repository, so both write
            // paths are listed.
            MyDatabase.getDatabase(app).userDao().insertUser(user("cache-U1", "张三"))
            users.saveUser(user("cache-U2", "李四"))
        }.subscribeOn(Schedulers.io()).blockingAwait()
        val listed = users.getUsers().blockingFirst().map { it.userId }
        // containsAll, since the database may hold users from other tests.
        assertTrue(listed.toString(), listed.containsAll(listOf("cache-U1", "cache-U2")))

        // updateUser posts to updateUserInfo, whose reply here is status 1.
        users.updateUser(user("cache-U2", "李四四")).blockingFirst()
        assertEquals("李四四", users.getUser("cache-U2").blockingFirst()!!.realname)
    }
}
