/*
 * Keeps the logged-in user as a singleton LiveData, stored by DataProvider under "login_user".
 * Construction loads the stored user, and the overridden setValue keeps the token and the stored
 * copy in step with every change.
 */
package com.valmetia.gaochi.model.live

import androidx.lifecycle.MutableLiveData
import com.valmetia.gaochi.app.GaoChiApplication
import com.valmetia.gaochi.model.DataProvider
import com.valmetia.gaochi.model.User
import com.valmetia.gaochi.ui.isMainThread

/**
 * 描述:当前登录用户数据源，本地持久化
 *
 */
class UserLiveData private constructor() : MutableLiveData<User>() {

    private lateinit var token: String

    init {
        if (!isMainThread()){
            // LiveData.setValue must run on the main thread, so the load is posted there. Until it
            // runs, the value is null and isLogin returns false.
            GaoChiApplication.handle.postDelayed({ // 非主线程时交给 handle 执行
                value = DataProvider.getModel("login_user", User::class.java)
                if (value !== null) token = value!!.token
            }, 0)
        }else{
            value = DataProvider.getModel("login_user", User::class.java)
            if (value !== null) token = value!!.token
        }
    }

    override fun setValue(value: User?) {
        // A null user gives an empty token and writes null to the store.
        token = value?.token ?: ""
        super.setValue(value)
        DataProvider.putModel("login_user", value)
    }


    fun updateLocal(){
        // Assigning the same value again notifies observers and stores the user again after its
        // fields were changed in place.
        value = value
    }

    companion object {
        private val instance: UserLiveData by lazy {
            UserLiveData()
        }

        fun get(): UserLiveData {
            return instance
        }
        fun isLogin(): Boolean {
            return instance.value !== null
        }
    }
}
