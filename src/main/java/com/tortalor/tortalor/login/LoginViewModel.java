package com.tortalor.tortalor.login;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Holds the e-mail address a social login found.
 */
public class LoginViewModel extends ViewModel {

    public final MutableLiveData<String> email = new MutableLiveData<>();

    /**
     * May be called from a background thread.
     */
    public void setEmail(String email) {
        this.email.postValue(email);
    }
}
