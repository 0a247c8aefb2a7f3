package com.selrifen.www.selflearning.data.remote

import com.selrifen.www.selflearning.data.bean.TermData
import com.selrifen.www.selflearning.data.source.TermDataSource
import com.selrifen.www.selflearning.network.HttpService
import com.selrifen.www.selflearning.network.api.ApiService
import io.reactivex.Observable

class TermRemoteDataSource : TermDataSource {
    override fun getTermData(): Observable<ArrayList<TermData.Term>> {
        val termsObservable = HttpService.createService(ApiService::class.java).getTerms()
        // Only the semester list is passed on; the rest of the response is dropped.
        return termsObservable.map { it.data?.semesterList }
    }

    /**
     * Completes without emitting, as does getCurrentTermKey.
     */
    override fun getCurrentTerm(): Observable<TermData.Term> {
        return Observable.empty()
    }


    override fun getCurrentTermKey(): Observable<String> {
        return Observable.empty()
    }


}
