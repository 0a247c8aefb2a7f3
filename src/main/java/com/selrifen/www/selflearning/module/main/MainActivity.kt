/*
 * Runs the post-login screen: a pager of four fragments switched by four tab TextViews, plus two
 * network requests started from init. Every tab click goes through selectTab, which moves the
 * pager without animation and restyles all tabs. Both requests run on the io scheduler, report
 * back on the main thread and add their disposables to compositeDisposable. downloadReceiver is
 * registered in init and unregistered in onDestroy, so the two must stay paired. checkAppVersion
 * starts a download that the receiver later turns into an install.
 */
package com.selrifen.www.selflearning.module.main

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.base.TransparentStatusBarActivity
import com.selrifen.www.selflearning.data.service.AppVersionApi
import com.selrifen.www.selflearning.data.service.SystemParameterApi
import com.selrifen.www.selflearning.module.mine.MineFragment
import com.selrifen.www.selflearning.module.report.UserReportFragment
import com.selrifen.www.selflearning.module.task.TaskFragment
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.DownloadHelper
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.UiHelper
import com.selrifen.www.selflearning.util.plusAssign
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_main.*

/**
 * Main screen after login: four tabs (home, tasks, report, me) over a pager that does not swipe.
 * On start it loads the system parameters (the slogan "soulSoothe") and, when opened from the
 * splash screen (extra "startApp"), checks for a new app version.
 */
class MainActivity : TransparentStatusBarActivity() {

    // Created once per activity instance; the order must match the tabs array in init, because tab
    // i shows fragments[i].
    private val fragments = arrayListOf<BaseFragment>(HomeFragment(), TaskFragment(), UserReportFragment(), MineFragment())

    /**
     * Installs the apk once the system download of a new version has finished.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or a missing extra gives -1L, which is passed on as is; only a
            // non-null file from DownloadHelper leads to an install.
            val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: -1L
            val apkFile = DownloadHelper.getDownloadedFile(id, this@MainActivity)
            if (apkFile != null) {
                DensityUtils.installApk(this@MainActivity, apkFile)
            }
        }
    }

    override fun setContentResId() = R.layout.activity_main

    override fun init() {
        hideTitleBar()
        hideStatusBar()
        // With four fragments the limit is 3, so once created every page stays alive and switching
        // tabs does not rebuild it.
        vp_main.offscreenPageLimit = fragments.size - 1
        // getItem hands out the instances held in fragments rather than new ones.
        vp_main.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getCount(): Int = fragments.size
            override fun getItem(position: Int): Fragment = fragments[position]
        }
        val tabs = arrayOf<TextView>(tv_main_tab_home, tv_main_tab_task, tv_main_tab_report, tv_main_tab_mine)
        for (i in tabs.indices) {
            // Each lambda captures its own i, so a tab always selects its own index.
            tabs[i].setOnClickListener { selectTab(tabs, i) }
        }
        // The home tab is selected first, which also sets the initial colours of all tabs.
        selectTab(tabs, 0)

        // From API 33 registerReceiver takes an export flag; older releases only have the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        }
        getSystemParameter()
        // A missing extra counts as false, so the version check runs only when the caller put
        // true.
        if (intent.getBooleanExtra("startApp", false)) {
            checkAppVersion()
        }
    }

    // Passing false to setCurrentItem jumps to the page without a scroll animation. The loop
    // restyles every tab, so exactly one is selected and green and the others are grey.
    private fun selectTab(tabs: Array<TextView>, index: Int) {
        vp_main.setCurrentItem(index, false)
        for (i in tabs.indices) {
            tabs[i].isSelected = i == index
            tabs[i].setTextColor(resources.getColor(if (i == index) R.color.font_green else R.color.font_gray))
        }
    }

    /**
     * The slogan shown by NewTaskFragment comes from the system parameters. Failures keep the
     * stored one.
     */
    private fun getSystemParameter() {
        compositeDisposable += HttpService.createService(SystemParameterApi::class.java)
                .getSystemParameter(HashMap())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Only a present key overwrites the preference; null data or a missing key
                    // leaves it unchanged.
                    val soulSoothe = it.data?.get("soulSoothe")
                    if (soulSoothe != null) {
                        PreferenceStore.getInstance().putString("soulSoothe", soulSoothe)
                    }
                }, {})
    }

    /**
     * A newer versionCode than the installed one offers the download; the apk is installed by
     * downloadReceiver when the download ends. A failed check is not shown.
     */
    private fun checkAppVersion() {
        compositeDisposable += HttpService.createService(AppVersionApi::class.java)
                .getNewAppInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val appVersion = it.data
                    @Suppress("DEPRECATION")
                    val installed = packageManager.getPackageInfo(packageName, 0).versionCode
                    if (appVersion != null && appVersion.versionCode > installed) {
                        // The first lambda belongs to the first button text, "立即更新", and starts
                        // the download; the second, for "以后再说", does nothing.
                        UiHelper.showConfirmDialogDefaultColors(supportFragmentManager, "发现新版本",
                                "AWay学习 ${appVersion.versionName}", "", "立即更新", "以后再说", {
                            // The server url is made absolute with DensityUtils.toFullUrl before
                            // it is downloaded.
                            DownloadHelper.downloadApk(this, DensityUtils.toFullUrl(appVersion.url), appVersion.versionName)
                        }, {})
                    }
                }, {})
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration in init, so init must have run before the activity is
        // destroyed.
        unregisterReceiver(downloadReceiver)
    }
}
