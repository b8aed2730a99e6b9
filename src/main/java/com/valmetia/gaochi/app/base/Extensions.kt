/*
 * Kotlin extensions for screen navigation, fragment access, delayed work and image loading. The
 * start and startForResult helpers use a reified type to build an explicit Intent, optionally
 * carrying a Bundle. The fragment helpers wrap arguments, activity and view lookups. The delay
 * helper posts to the application's handler, and the ImageView helpers configure GlideApp requests
 * with different scaling and placeholders.
 */
package com.valmetia.gaochi.app.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.common.widget.loader.GlideApp
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.GaoChiApplication
import com.valmetia.gaochi.model.DataProvider

import org.jetbrains.anko.bundleOf

/**
 * Because T is reified, T::class.java is known at the call site, so callers write
 * start<SomeActivity>() instead of passing a class.
 */
inline fun <reified T : Any> Activity.start() {
    startActivity(Intent(this, T::class.java))
}

inline fun <reified T : Any> Fragment.start() {
    // activity!! throws if the fragment is not attached, so call only between attach and detach.
    startActivity(Intent(activity!!, T::class.java))
}

inline fun <reified T : Any> Activity.start(arguments: Bundle) {
    startActivity(Intent(this, T::class.java).putExtras(arguments))
}

inline fun <reified T : Any> Fragment.start(arguments: Bundle) {
    startActivity(Intent(activity!!, T::class.java).putExtras(arguments))
}

inline fun <reified T : Any> Activity.startForResult(code: Int) {
    startActivityForResult(Intent(this, T::class.java), code)
}

inline fun <reified T : Any> Activity.startForResult(code: Int, arguments: Bundle) {
    startActivityForResult(Intent(this, T::class.java).putExtras(arguments), code)
}

inline fun <reified T : Any> Fragment.startForResult(code: Int) {
    startActivityForResult(Intent(context, T::class.java), code)
}

inline fun <reified T : Any> Fragment.startForResult(code: Int, arguments: Bundle) {
    startActivityForResult(Intent(activity, T::class.java).putExtras(arguments), code)
}

/**
 * If arguments is null or the key is absent, the value is null, and the reified cast throws when T
 * is non-null; a stored value of another type throws ClassCastException.
 */
inline fun <reified T : Any?> Fragment.extraWithKey(key: String) = arguments?.get(key) as T

val Fragment.defaultSharedPreferences: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(activity)

/**
 * Like ctx below, this throws when the fragment is detached.
 */
val Fragment.act: Activity get() = activity!!

val Fragment.ctx: Context get() = activity!!

inline fun <reified T : View> Fragment.find(id: Int): T {
    // Before onCreateView or after the view is destroyed, view is null and the cast to a non-null
    // T throws.
    return view?.findViewById<View>(id) as T
}

fun <T : Fragment> T.withArguments(vararg params: Pair<String, Any?>): T {
    // Replaces any existing arguments Bundle instead of merging into it.
    arguments = bundleOf(*params)
    return this
}

fun delay(milliseconds: Long = 0L, action: () -> Unit) {
    // Even with the default of 0 the action is posted, so it runs after the current message rather
    // than inline.
    GaoChiApplication.getHandle().postDelayed({ action() }, milliseconds)
}

fun ImageView.load(resId: Int) {
    // Showing the view first makes the placeholder or image visible even if the view was hidden.
    if (this.visibility != View.VISIBLE) {
        this.visibility = View.VISIBLE
    }
    GlideApp.with(this.context)
            .load(resId)
            .centerCrop()
            .into(this)
}

fun ImageView.load(url: String, placeholder: Int = R.mipmap.icon_approval, error: Int = R.mipmap.icon_approval) {
    if (this.visibility != View.VISIBLE) {
        this.visibility = View.VISIBLE
    }
    GlideApp.with(this.context)
            .load(url)
            .placeholder(placeholder)
            .centerCrop()
            .error(error)
            .into(this)
}

/**
 * A one-argument call such as load(url) resolves here rather than to the defaulted overload, so
 * visibility is left as is, there is no placeholder, and the image is fit-centered.
 */
fun ImageView.load(url: String) {
    GlideApp.with(this.context)
            .load(url)
            .fitCenter()
            .into(this)
}

fun ImageView.crop(url: String) {
    GlideApp.with(this.context)
            .load(url)
            .centerCrop()
            .into(this)
}

fun ImageView.crop(resId: Int) {
    GlideApp.with(this.context)
            .load(resId)
            .centerCrop()
            .into(this)
}

fun ImageView.loadAvatar(url: String?, placeholder: Int = R.mipmap.avatar, error: Int = R.mipmap.avatar) {
    var avatarUrl = url ?: ""
    // relative paths are resolved against the configured domain
    if (avatarUrl.isNotEmpty() && !avatarUrl.startsWith("http")) {
        // For example, "img/a.png" becomes the domain value followed by "/img/a.png"; a null url
        // becomes "" and skips this branch.
        avatarUrl = "${DataProvider.getString("domain")}/${url}"
    }
    // Goes through the three-argument load, so the view is made visible and the avatar placeholder
    // and error images apply.
    load(avatarUrl, placeholder, error)
}
