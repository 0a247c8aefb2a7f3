/*
 * Drives the app through Robolectric, starting from its launcher intent. The splash shows an
 * agreement dialog. Accepting it stores the "authorize" flag and leads to LoginActivity, and
 * logging in there leads to MainActivity. The helpers chain screens: next() takes the intent the
 * previous activity started and builds the expected class from it. Other tests cover the splash's
 * branches on a stored agreement, a token and needInit, the two links in the agreement text, and
 * the RxJava error handler turning a TokenThrowable into a logout plus a login deep link.
 */
package com.selrifen.www.selflearning.module

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.text.Spanned
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.selrifen.www.selflearning.MyApplication
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.Screens.waitFor
import com.selrifen.www.selflearning.TestBackend
import com.selrifen.www.selflearning.UrlClickableSpan
import com.selrifen.www.selflearning.module.login.LoginActivity
import com.selrifen.www.selflearning.module.main.MainActivity
import com.selrifen.www.selflearning.module.web.WebActivity
import com.selrifen.www.selflearning.throwable.TokenThrowable
import com.selrifen.www.selflearning.util.PreferenceStore
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException

/** The app as a person starts it: the manifest's launcher, then splash, login and the main screen. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /**
     * Runs before each test, so the app's base host points at the backend and the per-test caches
     * are reset before any activity sends a request.
     */
    @Before
    fun backend() { TestBackend.start() }

    /**
     * Read on every access rather than kept, since each test gets its own application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Waits for [from] to start the next activity and starts it. */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        var intent: Intent? = null
        // nextStartedActivity removes and returns the next started intent, or null. Polling covers
        // a start that has not happened yet when next() is called.
        waitFor { intent = shadowOf(from).nextStartedActivity; intent != null }
        // A wrong successor fails here instead of silently building the wrong screen.
        assertEquals(cls.name, intent!!.component!!.className)
        // The started intent itself is passed on, so its extras (startApp, for one) reach the new
        // activity.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun launch(): SplashActivity {
        // The launcher intent comes from the manifest, and !! fails the test if there is none. The
        // activity built is always SplashActivity, whatever component the intent names.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
    }

    /**
     * The cast fails if the splash has not added a fragment tagged "agreementDialog" by the end of
     * setup.
     */
    private fun agreement(splash: SplashActivity) =
            splash.supportFragmentManager.findFragmentByTag("agreementDialog") as DialogFragment

    private fun snapshot(root: View, name: String) {
        // The view is measured and laid out at exactly 720x1280 before drawing, so it has a size
        // even if no window has laid it out.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 720, 1280)
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The folder is relative to the working directory and is created before writing. PNG is
        // lossless, so the quality 100 has no effect.
        File("target/app-start").mkdirs()
        File("target/app-start/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The README's "start the app" command: launcher -> agreement -> login as student1 -> main screen, each drawn to target/app-start/. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun launcherLeadsThroughAgreementAndLoginToTheMainScreen() {
        assertTrue(app is MyApplication)
        val splash = launch()
        snapshot(splash.window.decorView, "1-splash")
        snapshot(agreement(splash).dialog!!.window!!.decorView, "2-agreement")
        // The right-hand button accepts. Draining the main looper runs whatever the click posted
        // before the flag is read.
        agreement(splash).requireView().findViewById<TextView>(R.id.tv_my_dialog_right).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(PreferenceStore.getInstance().getBoolean("authorize", false))

        // No login is stored in this test's preferences, so the splash goes on to login.
        val login = next(splash, LoginActivity::class.java)
        login.findViewById<EditText>(R.id.et_login_name).setText("student1")
        login.findViewById<EditText>(R.id.et_login_password).setText("123456")
        snapshot(login.window.decorView, "3-login")
        login.findViewById<View>(R.id.tv_login_button).performClick()

        val main = next(login, MainActivity::class.java)
        // Login must close itself once the main screen has started.
        assertTrue(login.isFinishing)
        val growth = main.findViewById<TextView>(R.id.tv_all_question_count)
        // The count starts as "0". Waiting for another value means the main screen's data has
        // arrived before the screen is drawn.
        waitFor { growth.text.toString() != "0" }
        snapshot(main.window.decorView, "4-main")
        assertTrue(File("target/app-start/4-main.png").length() > 0)
    }

    @Test
    fun splashGoesOnByAgreementTokenAndNeedInit() {
        // Refusing the agreement ends the app and stores nothing.
        var splash = launch()
        // The left-hand button refuses.
        agreement(splash).requireView().findViewById<TextView>(R.id.tv_my_dialog_left).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(splash.isFinishing)
        assertTrue(!PreferenceStore.getInstance().getBoolean("authorize", false))

        // Agreed before and a token stored: straight to the main screen, which then checks for updates.
        PreferenceStore.getInstance().putBoolean("authorize", true)
        // loginAs stores the token and the current class as a real login would, which is what the
        // splash checks next.
        TestBackend.loginAs("student1")
        splash = launch()
        assertTrue(next(splash, MainActivity::class.java).intent.getBooleanExtra("startApp", false))
        assertTrue(splash.isFinishing)

        // An unfinished first login (needInit) goes back to login despite the token.
        PreferenceStore.getInstance().putBoolean("needInit", true)
        // Here next() asserts that the target is LoginActivity, although the token is still
        // stored.
        next(launch(), LoginActivity::class.java)
    }

    @Test
    fun agreementLinksOpenTheirPages() {
        val text = agreement(launch()).requireView().findViewById<TextView>(R.id.tv_my_dialog_message)
        val spans = (text.text as Spanned).getSpans(0, text.text.length, UrlClickableSpan::class.java)
        // Both links must be clickable UrlClickableSpans. Only the first is tapped.
        assertEquals(2, spans.size)
        spans[0].onClick(text)
        val page = shadowOf(app).nextStartedActivity
        assertEquals(WebActivity::class.java.name, page.component!!.className)
        // start() returns the same base URL on every call, so the expected address is that base
        // plus the page path.
        assertEquals(TestBackend.start() + "selfLearning/photoHtml/user_agreement.html", page.getStringExtra("url"))
    }

    @Test
    fun anExpiredTokenSeenByRxLeadsBackToLogin() {
        launch()
        // A stale token is stored so that its removal can be seen.
        PreferenceStore.getInstance().putString("token", "old")
        // Network failures nobody listens for are dropped.
        RxJavaPlugins.onError(IOException("reset"))
        assertEquals("old", PreferenceStore.getInstance().getStringOrNull("token"))

        // A TokenThrowable is handled, unlike the IOException: after the looper drains, the token
        // is gone, a toast is shown and a login deep link is started.
        RxJavaPlugins.onError(TokenThrowable())
        ShadowLooper.idleMainLooper()
        assertNull(PreferenceStore.getInstance().getStringOrNull("token"))
        assertEquals("登录已过期，请重新登录", (ShadowToast.getLatestToast().view as TextView).text.toString())
        val intent = shadowOf(app).nextStartedActivity
        // %2F is the encoded slash of the path "/login".
        assertEquals(Uri.parse("away://com.selrifen.www.selflearning/%2Flogin"), intent.data)
        // The intent carries only data, so it is resolved through the manifest's intent filters to
        // prove it reaches LoginActivity.
        assertEquals(LoginActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
    }
}
