package com.selrifen.www.selflearning.remote.api

import com.selrifen.www.selflearning.data.bean.TermData

import io.reactivex.z

import java.util.ArrayList

interface TermApi {

    fun fetchTerms(): z<ArrayList<TermData.Term>>

    fun getCurrentTerm(): z<TermData.Term>

    /**
     * Gives only the current term's name, not the whole Term object.
     */
    fun getCurrentTermName(): z<String>
}
