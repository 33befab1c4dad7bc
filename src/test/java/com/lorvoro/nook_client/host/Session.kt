package com.lorvoro.nook_client.host

import android.content.Context
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.login.data.api.LoginApi
import com.lorvoro.nook_client.login.data.model.LoginRequest
import com.lorvoro.nook_client.login.data.model.SendSmsRequest
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.stubs.server.NookBackend
import kotlinx.coroutines.runBlocking

/**
 * Signs a person in through the app's own login API and session, as the login screen does, for
 * tests of the screens behind the login. The SMS code is read from the backend stand-in.
 */
object Session {
    fun login(context: Context, phone: String = "13800138000") {
        val api = HttpRequest.create(LoginApi::class.java)
        runBlocking {
            check(api.sendSmsCode(SendSmsRequest(phone)).isSuccess)
            val response = api.login(LoginRequest(phone, NookBackend.lastSmsCode(phone)!!))
            check(response.isSuccess) { response.message.toString() }
            UserSessionManager.saveLogin(context, response.data!!)
        }
    }
}
