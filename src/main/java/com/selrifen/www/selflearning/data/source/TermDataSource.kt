package com.selrifen.www.selflearning.data.source

import com.selrifen.www.selflearning.data.bean.TermData
import io.reactivex.Observable

/**
 * The open terms and the current one.
 */
interface TermDataSource {
    fun getTermData(): Observable<ArrayList<TermData.Term>>

    fun getCurrentTerm(): Observable<TermData.Term>

    fun getCurrentTermKey(): Observable<String>
}
