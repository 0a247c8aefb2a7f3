/*
 * Runs the launch screen: it hides the bars and then routes the user to the login or main screen,
 * first asking for agreement consent when needed. On API 23 and above it goes straight to
 * authorize. Below that it first starts the X5 web core. It calls authorize once the X5 view init
 * reports the X5 core, or when the listener reports the core download finished. authorize shows
 * the agreement dialog until the user has confirmed it once. It then calls toNextPage, which opens
 * the chosen screen after a short delay and finishes this one.
 */
package com.selrifen.www.selflearning.module

import android.content.Intent
import android.os.Build
import android.text.TextUtils

import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.TbsListener
import com.selrifen.www.selflearning.MyApplication
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.TransparentStatusBarActivity
import com.selrifen.www.selflearning.module.fragment.AgreementDialog
import com.selrifen.www.selflearning.module.login.LoginActivity
import com.selrifen.www.selflearning.module.main.MainActivity
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.ThreadUtils
import com.selrifen.www.selflearning.util.plusAssign

import io.reactivex.Observable
import io.reactivex.functions.Consumer

import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class SplashActivity : TransparentStatusBarActivity() {
    /**
     * Holds the activity only weakly, so SDK callbacks that arrive after the activity is collected
     * do nothing.
     */
    private var tbsListener = TbsDownloadListener(this)

    override fun init() {
        this.hideTitleBar()
        this.hideStatusBar()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            authorize()
        } else {
            // Lets the SDK download the core over a non-Wi-Fi connection.
            QbSdk.setDownloadWithoutWifi(true)
            QbSdk.initX5Environment(MyApplication.mApplication, object : QbSdk.PreInitCallback {
                override fun onCoreInitFinished() {
                }

                override fun onViewInitFinished(isX5Core: Boolean) {
                    if (isX5Core) {
                        authorize()
                    } else {
                        // When the X5 core is not used, the parent of the storage path is passed
                        // to clearDirectory with the current time, and nothing in this branch
                        // moves on to authorize or toNextPage.
                        val parentFile = File(DensityUtils.getStoragePath(this@SplashActivity)).parentFile
                        DensityUtils.clearDirectory(parentFile, System.currentTimeMillis())
                    }
                }

            })
            // Registered after init starts, so a finished core download also leads to authorize.
            QbSdk.setTbsListener(tbsListener)
        }
    }

    private fun toNextPage() {
        var intent: Intent
        val token = PreferenceStore.getInstance().getStringOrNull("token")
        // TextUtils.isEmpty is true for both null and "", so a missing or blank token, or a set
        // needInit flag, sends the user to login.
        if (PreferenceStore.getInstance().getBoolean("needInit", false) || TextUtils.isEmpty(token)) {
            intent = Intent(this, LoginActivity::class.java)
        } else {
            intent = Intent(this, MainActivity::class.java)
            intent.putExtra("startApp", true)
        }
        // Navigation fires 500 ms later, and the subscription is handed to compositeDisposable
        // through plusAssign. The empty error consumer swallows any error.
        plusAssign(compositeDisposable, Observable.just(0)
                .delay(500, TimeUnit.MILLISECONDS)
                .subscribe(Consumer {
                    startActivity(intent)
                    // Finishing removes the splash screen from the back stack, so Back does not
                    // return to it.
                    finish()
                }, Consumer<Throwable> {}))
    }

    override fun setContentResId(): Int {
        return R.layout.activity_splash
    }

    fun authorize() {
        // The persisted authorize flag makes the dialog appear on every launch until it is
        // confirmed once.
        if (!PreferenceStore.getInstance().getBoolean("authorize", false)) {
            val agreementDialog = AgreementDialog()
            // Back or an outside touch cannot dismiss it, so only the two buttons decide.
            agreementDialog.isCancelable = false
            // Cancel closes the splash without storing the flag, so the dialog shows again on the
            // next launch.
            agreementDialog.setOnCancelClickListener { finish() }
            agreementDialog.setOnConfirmClickListener {
                PreferenceStore.getInstance().putBoolean("authorize", true)
                toNextPage()
            }
            agreementDialog.show(supportFragmentManager, "agreementDialog")
        } else {
            toNextPage()
        }
    }

    class TbsDownloadListener(splashActivity: SplashActivity) : TbsListener {
        var weakReference = WeakReference<SplashActivity>(splashActivity)

        override fun onInstallFinish(code: Int) {
        }

        /**
         * Captures a strong reference to the activity when posted, and shows the given percentage
         * in the loading text.
         */
        class ShowDownloadProgressTask(private val activity: SplashActivity, private val progress: Int) : Runnable {
            override fun run() {
                activity.showLoading("下载内核${progress}%", false)
            }

        }

        class HideLoadingTask(private val activity: SplashActivity) : Runnable {
            override fun run() {
                activity.hideLoading()
            }

        }

        override fun onDownloadFinish(code: Int) {
            // Null once the activity has been collected, and in that case the finish event is
            // ignored.
            val splashActivity = weakReference.get()
            if (splashActivity != null) {
                // Hiding the loader is posted through runOnUiThread, while authorize is called
                // directly on the callback's thread.
                ThreadUtils.runOnUiThread(HideLoadingTask(splashActivity))
                splashActivity.authorize()
            }
        }

        override fun onDownloadProgress(progress: Int) {
            val splashActivity = weakReference.get()
            if (splashActivity != null) {
                // Each progress update posts a fresh task carrying that update's percentage.
                ThreadUtils.runOnUiThread(ShowDownloadProgressTask(splashActivity, progress))
            }
        }
    }
}
