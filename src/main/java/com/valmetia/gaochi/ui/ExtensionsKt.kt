/*
 * Extension helpers for Android screens: title-bar setup, image picking through Matisse, launching
 * the camera into a new file, a date/time picker that reports through a DeferredObject, and
 * app-wide toasts, connectivity checks, broadcasts and phone calls. The photo helpers only start
 * another screen, so the caller must handle onActivityResult with request code 101 for the picker
 * and 100 for the camera. The caller must also keep the File that takePhoto returns in order to
 * read the picture. Toasts and broadcasts go through GlobalConfig.application, which must already
 * be set when they run.
 */
package com.valmetia.gaochi.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.os.StrictMode
import android.provider.MediaStore
import android.view.Gravity
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.calvoto.kromise.impl.DeferredObject
import com.common.ktx.PermissionHelper
import com.common.widget.matisse.Matisse
import com.common.widget.matisse.MimeType
import com.common.widget.matisse.engine.impl.GlideEngine
import com.common.widget.matisse.internal.entity.CaptureStrategy
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseActivity
import com.valmetia.gaochi.app.base.BaseFragment
import com.valmetia.gaochi.app.core.DirContext
import com.valmetia.gaochi.model.GlobalConfig

import java.io.File
import java.util.Calendar
import java.util.Date

import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast

/**
 * Style 0 title with a back arrow that calls onBackPressed and a hidden bottom line; blueTitle
 * does the same with style 1.
 */
fun BaseActivity.backTitle(title: String) {
    mTitle?.setStyle(0)
    mTitle?.title = title
    mTitle?.setOnBackClickListener {
        onBackPressed()
    }
    mTitle?.setBottomLineVisible(false)
}

fun BaseActivity.blueTitle(title: String) {
    mTitle?.title = title
    mTitle?.setOnBackClickListener {
        onBackPressed()
    }
    mTitle?.setStyle(1)
    mTitle?.setBottomLineVisible(false)
}


/**
 * Images only, one by default, with a camera tile whose captures go through the same FileProvider
 * authority as takePhoto; results arrive under request code 101.
 */
fun BaseActivity.selectPhoto(maxSelectable: Int = 1) {
    // 选择器
    Matisse.from(this)
        .choose(MimeType.ofImage(), true)
        .countable(false)
        .maxSelectable(maxSelectable)
        .capture(true)
        .captureStrategy(
            CaptureStrategy(true, "com.valmetia.gaochi.fileprovider")
        )
        .gridExpectedSize(
            resources.getDimensionPixelSize(R.dimen.grid_expected_size)
        )
        .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        .imageEngine(GlideEngine())
        .forResult(101)
}


fun BaseFragment.selectPhoto(maxSelectable: Int = 1) {
    // 选择器
    Matisse.from(this)
        .choose(MimeType.ofImage(), true)
        .countable(false)
        .maxSelectable(maxSelectable)
        .capture(true)
        .captureStrategy(
            CaptureStrategy(true, "com.valmetia.gaochi.fileprovider")
        )
        .gridExpectedSize(
            resources.getDimensionPixelSize(R.dimen.grid_expected_size)
        )
        .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        .imageEngine(GlideEngine())
        .forResult(101)
}


fun Activity.takePhoto(): File {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // An empty builder replaces the whole VM policy, so no VM checks such as file URI exposure
        // detection stay in effect afterwards.
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
    }
    // The name comes from the current millisecond, e.g. 1234567890123.png, so two calls in the
    // same millisecond target the same path.
    val fileName: String = System.currentTimeMillis().toString() + ".png"
    val cameraFile = File(DirContext.getImageDir(), fileName)
    // 文件已经存在删除文件
    if (cameraFile.exists()) {
        cameraFile.delete()
    }
    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    val uri: Uri
    // From API 23 a content URI is built from the FileProvider authority, which must match the
    // provider declared in the manifest; older versions pass a plain file URI.
    if (Build.VERSION.SDK_INT >= 23) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        uri = FileProvider.getUriForFile(this, "com.valmetia.gaochi.fileprovider", cameraFile)
    } else {
        uri = Uri.fromFile(cameraFile)
    }
    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
    startActivityForResult(intent, 100)
    // The file is returned before the camera writes anything; it exists only once result code 100
    // comes back successfully.
    return cameraFile
}


fun BaseFragment.takePhoto(): File {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
    }
    val fileName: String = System.currentTimeMillis().toString() + ".png"
    val cameraFile = File(DirContext.getImageDir(), fileName)
    // 文件已经存在删除文件
    if (cameraFile.exists()) {
        cameraFile.delete()
    }
    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    val uri: Uri
    if (Build.VERSION.SDK_INT >= 23) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // activity!! throws if the fragment is not attached.
        uri = FileProvider.getUriForFile(activity!!, "com.valmetia.gaochi.fileprovider", cameraFile)
    } else {
        uri = Uri.fromFile(cameraFile)
    }
    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
    startActivityForResult(intent, 100)
    return cameraFile
}


/**
 * startDate and endDate both default to now, so without explicit dates the selectable range is a
 * single moment.
 */
fun Activity.showTimePicker(typeArray: BooleanArray,
                            startDate: Date = Date(),
                            endDate: Date = Date(),
                            selectedDate: Calendar = Calendar.getInstance()
): DeferredObject<Date, View> {
    // The deferred is returned at once; it is resolved with the chosen Date on confirm and
    // rejected with the clicked View on cancel.
    val df = DeferredObject<Date, View>()
    // The defaults show only the year. The first six flags of typeArray then overwrite them in
    // year, month, day, hour, minute, second order, e.g. [true, true, true] shows the date only.
    // Extra flags are ignored, and a shorter array leaves the remaining defaults in place.
    val array = BooleanArray(6)
    array[0] = true
    array[1] = false
    array[2] = false
    array[3] = false
    array[4] = false
    array[5] = false
    typeArray.take(6).forEachIndexed { i, it ->
        array[i] = it
    }
    //时间选择器
    val pvTime = TimePickerBuilder(this, OnTimeSelectListener { date, v ->
        df.resolve(date)
    })
        .setType(array)
        .setOutSideCancelable(false)
        .isCyclic(true)
        .setBgColor(Color.WHITE)
        .isCenterLabel(true)
        .setGravity(Gravity.CENTER)
        .setRangDate(Calendar.getInstance().apply { time = startDate }, Calendar.getInstance().apply { time = endDate })
        .setDate(selectedDate)
        .setLabel("年", "月", "日", "时", "分", "秒")
        .isCenterLabel(false)
        .isDialog(false)
        .setOutSideCancelable(false)
        .setTextColorCenter(ContextCompat.getColor(this, R.color.blue_2e79ff))
        .addOnCancelClickListener {
            df.reject(it)
        }
        .build()
    pvTime.show()

    return df
}

fun Fragment.showTimePicker(typeArray: BooleanArray,
                            startDate: Date = Date(),
                            endDate: Date = Date(),
                            selectedDate: Calendar = Calendar.getInstance()
): DeferredObject<Date, View> {
    // Delegates to the Activity version; activity!! throws when the fragment is detached.
    return activity!!.showTimePicker(
        typeArray,
        startDate,
        endDate,
        selectedDate
    )
}

/**
 * 判断是否主线程
 */
fun isMainThread(): Boolean {
    // True only when the calling thread is the thread owned by the main Looper.
    return (Thread.currentThread() == Looper.getMainLooper().thread)
}

/**
 *   吐司
 */
fun xtoast(msg: String?) {
    // A null message shows nothing.
    if (msg == null) { return }
    if (isMainThread()) {
        GlobalConfig.application.toast(msg)
    } else {
        // Off the main thread, the toast is posted to the UI thread through Anko, because toasts
        // must be shown from the main thread.
        GlobalConfig.application.runOnUiThread {
            toast(msg)
        }
    }
}

/**
 * The rename is needed because this extension and xtoast(String?) would otherwise compile to the
 * same static JVM signature.
 */
@JvmName("xtoastText")
fun String?.xtoast() = xtoast(this)

/**
 * 吐司
 */
fun xtoast(msg: Int) {
    if (isMainThread()) {
        GlobalConfig.application.toast(msg)
    } else {
        GlobalConfig.application.runOnUiThread {
            toast(msg)
        }
    }
}

fun isConnected(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // activeNetworkInfo is null when there is no default network, which yields false.
    val info = cm.activeNetworkInfo
    return info != null && info.isConnected
}

fun broadcast(action:String) {
    val intent = Intent()
    intent.action = action
    // Sends an intent carrying only the action, with no extras or target component.
    GlobalConfig.application.sendBroadcast(intent)
}


//拨打电话
fun Activity.callPhone(phone: String) {
    // ACTION_CALL needs CALL_PHONE, so the dial starts only after the permission check succeeds;
    // both a denial and a never-ask-again denial show a failure toast.
    PermissionHelper.with(this)
        .check(android.Manifest.permission.CALL_PHONE)
        .onSuccess {
            val intent = Intent(Intent.ACTION_CALL)
            val data = Uri.parse("tel:$phone")
            intent.data = data
            startActivity(intent)
        }
        .onDenied { xtoast("呼叫失败") }
        .onNeverAskAgain { xtoast("呼叫失败") }
        .run()
}

fun Fragment.callPhone(phone: String) {
    // Unlike the Activity version, this starts ACTION_CALL directly without going through
    // PermissionHelper.
    val intent = Intent(Intent.ACTION_CALL)
    val data = Uri.parse("tel:$phone")
    intent.data = data
    startActivity(intent)
}
