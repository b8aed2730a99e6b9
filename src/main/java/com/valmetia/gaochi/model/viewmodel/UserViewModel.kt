/*
 * Runs account actions against ApiManager and publishes the results as LiveData. Each request is
 * wrapped in a DeferredCallback or VoidDeferredCallback and turned into a promise with kromise().
 * Both login paths post the returned user and save its http domain on success. On failure they
 * clear the user and the saved token, then show the error. Methods that send the user's id need a
 * logged-in user in userLiveDate first.
 */
package com.valmetia.gaochi.model.viewmodel

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valmetia.gaochi.model.DataProvider
import com.valmetia.gaochi.model.IdCard
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.DeferredCallback
import com.valmetia.gaochi.network.callback.VoidDeferredCallback
import com.valmetia.gaochi.ui.xtoast

class UserViewModel : ViewModel() {
    /**
     * Obtained lazily from UserLiveData.get(); logins, logout and every id-based request below
     * read or post through it.
     */
    val userLiveDate by lazy { UserLiveData.get() }

    val idCard: MutableLiveData<IdCard> by lazy {
        MutableLiveData<IdCard>()
    }

    fun login(username: String, password: String) {
        DeferredCallback(ApiManager.api.login(username, password))
            .kromise()
            .then {
                userLiveDate.postValue(it)
                // The domain is stored only when http is non-empty; a null or empty value leaves
                // the saved domain untouched.
                if (it.http?.isNotEmpty() == true) {
                    DataProvider.putString("domain", it.http)
                }
            }.fail {
                // On failure the user is cleared and the saved token removed; it.second carries
                // the message shown in the toast.
                userLiveDate.postValue(null)
                DataProvider.putModel("user_token", null)
                xtoast(it.second)
            }
    }

    fun sendCaptcha(phone: String) = VoidDeferredCallback(ApiManager.api.sendCaptcha(phone)).kromise()

    //验证码登录
    fun loginByCaptcha(phone: String, captcha: String) {
        DeferredCallback(ApiManager.api.loginByCaptcha(phone, captcha))
            .kromise()
            .then {
                // Same success and failure handling as the password login above.
                userLiveDate.postValue(it)
                if (it.http?.isNotEmpty() == true) {
                    DataProvider.putString("domain", it.http)
                }
            }.fail {
                userLiveDate.postValue(null)
                DataProvider.putModel("user_token", null)
                xtoast(it.second)
            }
    }

    /**
     * Needs a logged-in user, since value!! throws when userLiveDate holds null; the promise is
     * returned so the caller handles the outcome.
     */
    fun resetPassword(password: String) =
        VoidDeferredCallback(ApiManager.api.updatePassword(userLiveDate.value!!.id, password)).kromise()

    fun checkIdCard() {
        DeferredCallback(ApiManager.api.idCard(userLiveDate.value!!.id))
            .kromise()
            .then {
                idCard.postValue(it)
            }.fail {
                // A failed lookup is only logged, so idCard keeps its previous value.
                Log.i("UserViewModel", it.second)
            }
    }

    fun logout() {
        // The user is cleared locally before the server request, and the request's outcome is not
        // acted on.
        userLiveDate.postValue(null)
        VoidDeferredCallback(ApiManager.api.logout()).kromise().then {

        }.fail {

        }
    }

    fun setPassword(password: String) =
        VoidDeferredCallback(ApiManager.api.setPassword(userLiveDate.value!!.id, password)).kromise()

    var callNumber: String? = null
}
