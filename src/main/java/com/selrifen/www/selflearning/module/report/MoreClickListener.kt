/*
 * Two public constructors adapt either UserReportActivity or UserReportFragment into one set of
 * callbacks for the private constructor. init hooks the shared ShareFragment, so the path that
 * picks a share target ends in this class. onClick only opens the popup. Saving goes straight to a
 * permission request with saveCode. Sharing first opens ShareFragment, then shares or asks for the
 * permission with shareCode.
 */
package com.selrifen.www.selflearning.module.report

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.selrifen.www.selflearning.base.BaseActivity
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.module.fragment.ShareFragment
import com.selrifen.www.selflearning.util.UiHelper

/**
 * The report's "more" menu (下载 / 分享). Both need storage: saving asks for the permission and
 * the owner saves the screenshot in onRequestPermissionsResult; sharing first lets the user pick a
 * target in ShareFragment.
 */
class MoreClickListener private constructor(
        private val context: Context,
        private val items: ArrayList<Pair<Int, String>>,
        private val requestPermission: (Int) -> Unit,
        private val shareFragment: ShareFragment,
        private val showShareFragment: () -> Unit,
        private val share: (Int) -> Unit,
        private val saveCode: Int,
        private val shareCode: Int
) : View.OnClickListener {

    /**
     * ActivityCompat routes the permission result to the activity's onRequestPermissionsResult.
     */
    constructor(activity: UserReportActivity, items: ArrayList<Pair<Int, String>>) : this(activity, items,
            { code -> ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), code) },
            activity.shareFragment, { activity.showFragment(activity.shareFragment) }, { activity.socializeShare(it) },
            activity.permission_write_to_save, activity.permission_write_to_share)

    /**
     * fragment.requestPermissions routes the result to the fragment's own
     * onRequestPermissionsResult. requireContext throws if the fragment is not attached, so it
     * must be built after attach. If the host is not a BaseActivity, the share fragment is not
     * shown.
     */
    constructor(fragment: UserReportFragment, items: ArrayList<Pair<Int, String>>) : this(fragment.requireContext(), items,
            { code -> fragment.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), code) },
            fragment.shareFragment, { (fragment.activity as? BaseActivity)?.showFragment(fragment.shareFragment) }, { fragment.socializeShare(it) },
            fragment.permission_write_to_save, fragment.permission_write_to_share)

    init {
        // ShareFragment hands back the chosen target (none when it was closed without a choice).
        shareFragment.setResultListener(object : BaseFragment.OnFragmentResultListener {
            override fun onFragmentResult(resultData: Bundle?) {
                // With no bundle or no "target" key nothing happens.
                if (resultData == null || !resultData.containsKey("target")) return
                // If the permission is already granted, the chosen target is shared at once;
                // otherwise only a request with shareCode is made, and the target is not kept
                // here.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    share(resultData.getInt("target"))
                } else {
                    requestPermission(shareCode)
                }
            }
        })
    }

    override fun onClick(v: View) {
        // Position 0, the first entry of items, saves; any other position opens the share picker.
        UiHelper.showPopupList(context, v, items) { position ->
            if (position == 0) requestPermission(saveCode) else showShareFragment()
        }
    }
}
