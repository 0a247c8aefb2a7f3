/*
 * Application class that keeps an ordered list of live BaseActivity instances and sets up
 * networking, leak detection, log recording, analytics, social login and push at start-up.
 * addActivity and removeActivity maintain the list, and the last element added is treated as the
 * top activity. A global RxJava error handler reports each undeliverable error. It hands
 * programming errors to the thread's crash handler. A TokenThrowable becomes a logout that
 * finishes every tracked activity and opens the login screen through a view intent. The static
 * mApplication gives other code this instance.
 */
package com.selrifen.www.selflearning

import android.content.Intent
import android.net.Uri
import androidx.multidex.MultiDexApplication
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.PushAgent
import com.umeng.socialize.PlatformConfig
import com.selrifen.www.selflearning.base.BaseActivity
import com.selrifen.www.selflearning.module.login.LoginActivity
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.throwable.TokenThrowable
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.LogcatRecorder
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.ThreadUtils
import com.selrifen.www.selflearning.util.UiHelper
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.functions.Consumer
import io.reactivex.plugins.RxJavaPlugins
import java.io.IOException
import java.net.SocketException

class MyApplication : MultiDexApplication() {

  /**
   * Kept in the order of addActivity calls, oldest first, so the last element is the top activity.
   */
  private val activities = ArrayList<BaseActivity>()

  val list: ArrayList<BaseActivity>
    get() = activities

  val topActivity: BaseActivity?
    get() = activities.lastOrNull()

  fun addActivity(activity: BaseActivity) {
    activities.add(activity)
  }

  /**
   * Finishes the first i tracked activities, oldest first, while iterating a snapshot of the list.
   * With three tracked and i = 2, the two oldest finish; an i larger than the count finishes
   * nothing.
   */
  fun closeActivity(i: Int) {
    val activities = activities.toList()
    if (i <= activities.size) {
      for (j in 0 until i) {
        activities[j].finish()
      }
    }
  }

  fun closeAllActivity() {
    for (activity in activities) {
      activity.finish()
    }
  }

  fun removeActivity(activity: BaseActivity) {
    activities.remove(activity)
  }

  override fun onCreate() {
    // Set before anything else so that code run during start-up can already reach this instance
    // through mApplication.
    mApplication = this
    super.onCreate()
    HttpService.init(this)
    // In LeakCanary's separate analyzer process, only the HTTP setup above runs and the rest is
    // skipped.
    if (com.squareup.leakcanary.LeakCanary.isInAnalyzerProcess(this)) {
      return
    }
    com.squareup.leakcanary.LeakCanary.install(this)
    LogcatRecorder.getInstance(this, DensityUtils.getRootPath() + "/log").start()
    //umeng初始化
    UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "Umeng", UMConfigure.DEVICE_TYPE_PHONE,
        "YOUR_UMENG_PUSH_SECRET")
    //友盟社会化组件初始化
    //微信,微信第三方登录、分享的appKey和AppSecret
    PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET")
    //qq分享、第三方登录的appkey和appSecret
    PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY")
    MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
    PushAgent.getInstance(this).register(PushRegisterCallback())
    
    // Every error reaching this handler is reported to analytics first, then filtered by type.
    RxJavaPlugins.setErrorHandler(object : Consumer<Throwable> {
      override fun accept(t: Throwable) {
        var e: Throwable? = t
        // Unwrapped so that the type checks below see the real cause.
        if (e is UndeliverableException) {
          e = e.cause
        }
        MobclickAgent.reportError(applicationContext, e)
        if (e is IOException || e is SocketException) {
          // network errors are ignored
          return
        }
        if (e is InterruptedException) {
          return
        }
        // These errors are passed on as the original throwable t, which may still be the
        // UndeliverableException wrapper, not the unwrapped cause.
        if (e is NullPointerException || e is java.lang.IllegalArgumentException) {
          // forwarded to the thread's uncaught exception handler
          Thread.currentThread().uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), t)
          return
        }
        if (e is IllegalStateException) {
          Thread.currentThread().uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), t)
          return
        }
        // Any type not matched above other than TokenThrowable is only reported, then dropped at
        // the final return.
        if (e is TokenThrowable) {
          val tokenThrowable = e
          // token expired: clear it and go back to the login screen
          ThreadUtils.runOnUiThread(Runnable {
            try {
              // Skips the logout when the login screen is already on top, so repeated token errors
              // don't restart it.
              if (topActivity is LoginActivity) {
                return@Runnable
              }
              PreferenceStore.getInstance().putString("token", "")
              UiHelper.showToast(this@MyApplication, tokenThrowable.message)
              closeAllActivity()
              val uri = Uri.Builder().scheme("away")
                  .authority("com.selrifen.www.selflearning").appendPath("/login").build()
              val intent = Intent(Intent.ACTION_VIEW, uri)
              // Required because startActivity is called on the application context, not on an
              // activity.
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
              
              startActivity(intent)
            } catch (e: Exception) {
              MobclickAgent.reportError(applicationContext, e)
            }
            
          })
        }
        return
      }
    })

  }

  companion object {

    @JvmField
    var mApplication: MyApplication? = null

    /**
     * Runs once when the class is loaded, registering the default header and footer creators for
     * every SmartRefreshLayout.
     */
    init {
      SmartRefreshLayout.setDefaultRefreshHeaderCreator(DefaultRefreshHeaderCreator)
      SmartRefreshLayout.setDefaultRefreshFooterCreator(DefaultRefreshFooterCreator)
    }
  }
}
