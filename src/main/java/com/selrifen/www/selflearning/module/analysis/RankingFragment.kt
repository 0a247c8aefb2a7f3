/*
 * Shows a class ranking in a single RecyclerView, sorted by grade or by hardwork depending on the
 * "order" argument. init reads that argument, passes it to RankingAdapter and starts getData, and
 * reload runs getData again. getData first resolves the current class, then requests that class's
 * ranking for the stored current user. A non-null result is pushed into the adapter on the main
 * thread, and each subscription is added to compositeDisposable.
 */
package com.selrifen.www.selflearning.module.analysis

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.data.service.AnalysisApi
import com.selrifen.www.selflearning.repository.UserClassRepository
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.plusAssign
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class RankingFragment : BaseFragment() {

    private var adapter: RankingAdapter? = null
    private var order: Int? = null

    override fun doOnNetworkError() {
        showNetworkError()
    }

    override fun provideContentResId(): Int {
        return R.layout.one_recyclerview
    }

    override fun init() {
        // A missing "order" entry reads as 0, but with no arguments at all order stays null.
        order = arguments?.getInt("order", 0)
        requireView().findViewById<RecyclerView>(R.id.rv_one).layoutManager = LinearLayoutManager(activity)
        adapter = RankingAdapter()
        // The adapter gets the same value, with null falling back to 0.
        adapter?.order = order ?: 0
        requireView().findViewById<RecyclerView>(R.id.rv_one).adapter = adapter

        getData()
    }

    override fun reload() {
        getData()
    }

    private fun getData() {
        compositeDisposable += UserClassRepository.getInstance().getCurrentClass()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap {
                    // The observeOn above puts this block on the main thread, so showLoading runs
                    // only after the current class has arrived.
                    val userId = PreferenceStore.getInstance().getStringOrNull("currentUser")
                    showLoading(false)
                    val map = HashMap<String, String>()
                    map["userId"] = userId
                    map["classId"] = it.classId
                    // 0 sorts by "grade", and any other value, such as 1, sorts by "hardwork".
                    map["sortOrder"] = if (order == 0) "grade" else "hardwork"
                    // The ranking call is moved back to the io scheduler, and the observeOn that
                    // follows brings its result to the main thread.
                    HttpService.createService(AnalysisApi::class.java).getRanking(map)
                            .subscribeOn(Schedulers.io())
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError {
                    // Hides the loading state for a failure in either request before the error
                    // reaches onError.
                    hideLoading()
                }
                .subscribe({
                    val data = it.data
                    // A response with null data leaves the current list as it is but still clears
                    // the loading state.
                    if (data != null) {
                        adapter?.setData(data)
                        adapter?.notifyDataSetChanged()
                    }
                    hideLoading()
                }, onError)
    }
}
