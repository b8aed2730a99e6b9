/*
 * Settings screen that shows the signed-in user's name, avatar and app version, and lets the user
 * change the avatar, open the about or username screens, or log out. It observes UserLiveData:
 * each change refreshes the name and avatar, and a null value finishes the screen. An avatar
 * change runs from a bottom choice dialog to the camera or gallery, returns through
 * onActivityResult, and ends in uploadAvatar. uploadAvatar uploads the file, writes the new
 * address into the cached user, then reports it to the server.
 */
package com.valmetia.gaochi.ui.mine

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.common.widget.components.inject
import com.common.widget.matisse.Matisse
import com.common.widget.round.RoundedImageView
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseActivity
import com.valmetia.gaochi.app.base.loadAvatar
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.model.manager.FileManager
import com.valmetia.gaochi.model.viewmodel.UserViewModel
import com.valmetia.gaochi.model.viewmodel.factory.ViewModelFactory
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.VoidDeferredCallback
import com.valmetia.gaochi.ui.backTitle
import com.valmetia.gaochi.ui.selectPhoto
import com.valmetia.gaochi.ui.takePhoto
import com.valmetia.gaochi.ui.xtoast
import com.valmetia.gaochi.ui.about.AboutActivity
import com.valmetia.gaochi.ui.dialog.DialogFactory
import java.io.File

/**
 * @Description  设置
 */
class BaseInfoSettingsActivity : BaseActivity() {

    private val rivAvatar : RoundedImageView by inject(R.id.riv_avatar)
    private val tvUsername : TextView by inject(R.id.tv_username)
    private val btnLogout : Button by inject(R.id.btn_logout)
    private val tvVersion : TextView by inject(R.id.tv_version)

    override fun getLayoutId(): Int {
        return R.layout.activity_base_info_settings
    }

    /**
     * Holds the file returned by takePhoto until the result with request code 100 reads it; it
     * stays null until a photo is taken.
     */
    private var photoFile : File ?= null

    private val userViewMode by viewModels<UserViewModel> {
        ViewModelFactory
    }
    override fun onInitView() {
        super.onInitView()
        backTitle("设置")

        findViewById<View>(R.id.lml_modify_avatar).setOnClickListener {
            // 修改头像
            DialogFactory.newSingleChoiceDialog()
                .setItems(arrayListOf("拍照","从相册中选"))
                .setItemSelectedListener {
                    // Index 0 is the first item (take a photo) and index 1 opens the gallery
                    // picker. Only the camera branch stores a file, because the gallery result
                    // carries its own path.
                    when(it){
                        0->{
                            photoFile = takePhoto()
                        }
                        1->{
                            selectPhoto()
                        }
                    }
                }.isBottomDialog(true)
                .show(supportFragmentManager,"photo")
        }

        // The observer is tied to this activity's lifecycle, so updates stop once the screen is
        // destroyed.
        UserLiveData.get().observe(this, Observer {
            if (it != null){
                tvUsername.text = it.name
                rivAvatar.loadAvatar(it.pic)
            }else{
                finish()
            }
        })

        findViewById<View>(R.id.lml_about).setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }
        findViewById<View>(R.id.lml_modify_username).setOnClickListener {
            startActivityForResult(Intent(this, ModifyUsernameActivity::class.java), 0)
        }

        btnLogout.setOnClickListener {
            xtoast("退出登录")
            userViewMode.logout()
        }
    }

    override fun onInitData() {
        super.onInitData()

        // 获取当前版本
        val packInfo = packageManager.getPackageInfo(
            packageName,
            0
        )
        // Flags 0 request only the basic package info, which already includes versionName.
        tvVersion.text = "版本" + packInfo.versionName

    }


    private fun uploadAvatar(file : File){
        loading.show("头像上传中...")
        // The cached user is changed and pushed to observers before the server call, so the new
        // avatar shows even if updateAvatar later fails; that failure only raises a toast.
        FileManager.uploadFile(file).then {
            loading.dismiss()
            val user = userViewMode.userLiveDate.value!!
            // Joins the returned host part and relative path with a slash, e.g. http "h" and url
            // "p" give "h/p".
            user.pic = "${it.http}/${it.url}"
            userViewMode.userLiveDate.updateLocal()
            VoidDeferredCallback(ApiManager.api.updateAvatar(user.id, user.pic)).kromise().fail { xtoast(it.second) }
        }.fail {
            loading.dismiss()
            xtoast(it.second)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results that are not RESULT_OK are ignored; request code 0 from the username screen has
        // no branch here.
        if (resultCode == RESULT_OK){
            when (requestCode){
                100 -> {
                    uploadAvatar(photoFile!!)
                }
                101 -> {
                    // 上传这张图片。
                    val path = Matisse.obtainPathResult(data!!)
                    // Only the first selected path is uploaded, and an empty selection does
                    // nothing.
                    if (path.isNotEmpty()){
                        uploadAvatar(File(path[0]))
                    }
                }
            }
        }
    }
}
