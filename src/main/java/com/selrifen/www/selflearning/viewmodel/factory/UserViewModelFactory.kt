package com.selrifen.www.selflearning.viewmodel.factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.selrifen.www.selflearning.repository.UserRepository
import com.selrifen.www.selflearning.viewmodel.UserViewModel

class UserViewModelFactory(private val userRepository: UserRepository) : ViewModelProvider.Factory {
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        // Builds UserViewModel from the given repository. A class that is not a supertype of it
        // throws.
        if (modelClass.isAssignableFrom(UserViewModel::class.java)) {
            return UserViewModel(this.userRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
