/*
 * Lets ViewModelProvider build a LoginViewModel holding the given UserRepository, which a
 * no-argument constructor could not supply.
 */
package com.selrifen.www.selflearning.viewmodel.factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.selrifen.www.selflearning.repository.UserRepository
import com.selrifen.www.selflearning.viewmodel.LoginViewModel

class LoginViewModelFactory(private val userRepository: UserRepository) : ViewModelProvider.Factory {
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(LoginViewModel::class.java)) {
            return LoginViewModel(this.userRepository) as T
        }
        // Any requested class that a LoginViewModel cannot be assigned to fails here rather than
        // returning null.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
