/*
 * A placeholder screen for a user who has no class. The title bar's right button opens or closes a
 * SelectClassDialogFragment inside this fragment's content frame. The green button logs out: it
 * clears the stored token, closes all activities and opens the login screen through a view intent.
 * A "changeClass" local broadcast makes the fragment remove itself.
 */
package com.selrifen.www.selflearning.module.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.jakewharton.rxbinding2.view.RxView
import com.selrifen.www.selflearning.MyApplication
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.BaseActivity
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.module.fragment.SelectClassDialogFragment
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.UiHelper
import com.selrifen.www.selflearning.util.plusAssign
import com.selrifen.www.selflearning.view.TitleBar
import java.util.concurrent.TimeUnit

class NoClassFragment : BaseFragment() {
    private val dialogFragment = SelectClassDialogFragment()

    override fun init() {
        showTitleBar()
        requireView().findViewById<TitleBar>(R.id.title_bar).setTitle("暂无班级")
        requireView().findViewById<TitleBar>(R.id.title_bar).hideBackButton()
        requireView().findViewById<TitleBar>(R.id.title_bar).showRightButton()
        requireView().findViewById<TitleBar>(R.id.title_bar).setOnRightClickListener {
            // Adding a fragment that is already added throws IllegalStateException, so a second
            // tap calls exit() on the dialog instead.
            if (dialogFragment.isAdded) {
                dialogFragment.exit()
            } else {
                // This fragment's arguments are passed through to the dialog.
                dialogFragment.arguments = arguments
                // The back-stack entry lets the back key pop the dialog.
                childFragmentManager.beginTransaction().add(R.id.fl_fragment_content, dialogFragment).addToBackStack("main").commit()
            }
        }
        addOnBackKeyClickListener(object : BaseActivity.OnBackKeyClickListener {
            override fun onBackKeyClick() {

            }

        })
        val filter = IntentFilter("changeClass")
        activity?.let {
            LocalBroadcastManager.getInstance(it).registerReceiver(receiver, filter)
        }
        UiHelper.setRoundedColorBackground(requireView().findViewById<TextView>(R.id.tv_no_class_button),resources.getColor(R.color.button_green),DensityUtils.dp2pxF(activity,25.0f))
        // throttleFirst passes only the first click in each 500 ms window: taps at 0, 200 and 600
        // ms give two logouts, at 0 and 600.
        val clickDisposable = (RxView.clicks(requireView().findViewById<TextView>(R.id.tv_no_class_button))
            .throttleFirst(500,TimeUnit.MILLISECONDS)
            .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe{
                // The token is overwritten before the activities close, so the login screen starts
                // without the old session.
                PreferenceStore.getInstance().putString("token","")
                MyApplication.mApplication?.closeAllActivity()
                val uri = Uri.Builder()
                    .scheme("away")
                    .authority("com.selrifen.www.selflearning")
                    .appendPath("/login")
                    .build()
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            })
        // The click subscription goes into the shared compositeDisposable, so it is disposed
        // together with the fragment's other subscriptions.
        plusAssign(compositeDisposable,clickDisposable)
    }

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // fragmentManager is null once the fragment is detached, hence the safe calls;
            // commitAllowingStateLoss still commits after the state has been saved.
            fragmentManager?.beginTransaction()?.remove(this@NoClassFragment)?.commitAllowingStateLoss()
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
        activity?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(receiver)
        }
    }
    override fun provideContentResId(): Int = R.layout.fragment_no_class
}
