/*
 * Supplies ViewModelProvider with a SchoolViewModel built on the repository given to this factory,
 * and rejects any other requested class.
 */
package com.selrifen.www.selflearning.viewmodel.factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.selrifen.www.selflearning.repository.SchoolRepository
import com.selrifen.www.selflearning.viewmodel.SchoolViewModel

internal class SchoolViewModelFactory(private val schoolRepository: SchoolRepository) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // True for SchoolViewModel or any of its supertypes, so a request for ViewModel itself
        // also receives a SchoolViewModel.
        if (modelClass.isAssignableFrom(SchoolViewModel::class.java)) {
            return SchoolViewModel(this.schoolRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }

}
