/*
 * Declares term queries, each returned as an Observable: the term list, the current term, and its
 * name.
 */
package com.selrifen.www.selflearning.remote.api

import com.selrifen.www.selflearning.data.bean.TermData

import io.reactivex.Observable

import java.util.ArrayList

interface TermApi {

    fun fetchTerms(): Observable<ArrayList<TermData.Term>>

    fun getCurrentTerm(): Observable<TermData.Term>

    fun getCurrentTermName(): Observable<String>
}
