/*
 * Hosts the app's five-tab main screen. A bottom tab bar swaps one of five reused fragments into a
 * single container and reconfigures the shared title bar for that tab. Setup logs the current user
 * into NemoSDK, asks for location permission, and chains each location update to a weather request
 * whose result later fills the schedule tab's title text. Network-type changes either show a toast
 * or upload the locally stored recent-call ids. onResume may show an update dialog, and onInitData
 * sends the user back to login once the observed user becomes null.
 */
package com.valmetia.gaochi.ui.main

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import cn.jpush.android.api.JPushInterface
import com.valvirex.sdk.otf.ConnectNemoCallback
import com.valvirex.sdk.otf.LoginResponseData
import com.valvirex.sdk.otf.NemoSDK
import com.common.ktx.PermissionHelper
import com.common.widget.dp2px
import com.common.widget.hide
import com.common.widget.show
import com.common.widget.components.inject
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseActivity
import com.valmetia.gaochi.app.base.BaseFragment
import com.valmetia.gaochi.app.base.FragmentFactory
import com.valmetia.gaochi.model.DataProvider
import com.valmetia.gaochi.model.NetworkType
import com.valmetia.gaochi.model.live.LocationLiveData
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.model.manager.H5PageLinkerManager
import com.valmetia.gaochi.model.viewmodel.ContactViewModel
import com.valmetia.gaochi.model.viewmodel.UpdateViewModel
import com.valmetia.gaochi.model.viewmodel.UserViewModel
import com.valmetia.gaochi.model.viewmodel.WeatherModel
import com.valmetia.gaochi.model.viewmodel.factory.ViewModelFactory
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.VoidDeferredCallback
import com.valmetia.gaochi.receiver.NetWorkMonitorManager
import com.valmetia.gaochi.ui.contact.NewContactFragment
import com.valmetia.gaochi.ui.dialog.DialogFactory
import com.valmetia.gaochi.ui.login.LoginActivity
import com.valmetia.gaochi.ui.message.MessageFragment
import com.valmetia.gaochi.ui.mine.MineFragment
import com.valmetia.gaochi.ui.schedule.ScheduleFragment
import com.valmetia.gaochi.ui.search.SearchActivity
import com.valmetia.gaochi.ui.video.CallActivity
import com.valmetia.gaochi.ui.workbench.WorkbenchFragment
import com.valmetia.gaochi.ui.xtoast
import com.valmetia.gaochi.widget.BottomTabLayout
import com.valmetia.gaochi.widget.OnItemClickListener

class MainActivity : BaseActivity() {

    private val contactViewModel: ContactViewModel by viewModels { ViewModelFactory }

    internal val updateViewModel: UpdateViewModel by viewModels { ViewModelFactory }

    private val userViewMode: UserViewModel by viewModels { ViewModelFactory }

    private val weatherViewModel: WeatherModel by viewModels { ViewModelFactory }

    /**
     * Index of the tab now shown; the video menu icon only opens a call while this is 0.
     */
    private var current = 0

    private val permissionHelper = PermissionHelper.with(this)

    /**
     * Time of the last back press that showed the exit hint. init sets it to construction time, so
     * a back press within two seconds of creation finishes at once.
     */
    private var mExitTime: Long = 0

    /**
     * Titles indexed by tab position, in the same order as fragments.
     */
    private val titleStr = arrayOf("消息", "日程", "工作台", "通讯录", "我的")

    /**
     * Each fragment is created once and the same instance is passed to replace on every tab
     * switch.
     */
    private val fragments: ArrayList<BaseFragment> = arrayListOf(
        FragmentFactory.newInstance(MessageFragment::class.java),
        FragmentFactory.newInstance(ScheduleFragment::class.java),
        FragmentFactory.newInstance(WorkbenchFragment::class.java),
        FragmentFactory.newInstance(NewContactFragment::class.java),
        FragmentFactory.newInstance(MineFragment::class.java)
    )

    /**
     * Cached values that are only read when tab 1 is selected, so later updates do not change a
     * title already on screen.
     */
    private var weather = ""
    private var city = ""

    private val bottomTabs: BottomTabLayout by inject(R.id.bottom_tabs)

    init {
        mExitTime = System.currentTimeMillis()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun onInitView() {
        super.onInitView()

        mTitle?.mode = 3
        mTitle?.title = titleStr[0]
        mTitle?.setMenuIconResource(R.mipmap.icon_video)
        val searchView = ImageView(this)
        mTitle?.addImageMenu(searchView, 0)
        // Size and margin are set after addImageMenu, on whatever layout params the view has then;
        // the cast throws unless they are LinearLayout.LayoutParams.
        searchView.apply {
            setImageResource(R.mipmap.icon_g_search)
            layoutParams.width = dp2px(24F).toInt()
            layoutParams.height = dp2px(24F).toInt()
            (layoutParams as LinearLayout.LayoutParams).marginEnd = dp2px(20F).toInt()
        }.setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }
        // The same icon stays in place on tab 1, where the right menu shows weather text, so a
        // call is only started on tab 0.
        mTitle?.ivMenu?.setOnClickListener {
            if(current == 0)
                startActivity(Intent(this, CallActivity::class.java).apply { putExtras(bundleOf("dial_mode" to 0)) })
        }
        mTitle?.setBottomLineVisible(false)
        mTitle?.setTitleGravity(Gravity.START)
        mTitle?.rightText?.setTextColor(ContextCompat.getColor(this, R.color.gray_666))

        // The double-bang throws if the base class has not created immersionBar before this point.
        immersionBar!!
                .fitsSystemWindows(false)
                .statusBarColor(
                        R.color.transparent,
                        R.color.transparent,
                        1.0F
                )
                .init()

        // Tabs 2 and 4 hide the title bar, and the others show it with their own title. The right
        // menu is visible only on tabs 0 and 1. For example, position 1 shows "日程" with right text
        // "$city $weather".
        bottomTabs.mItemClickListener = object : OnItemClickListener {
            override fun onItemClicked(position: Int) {
                if(position == 4 || position == 2){
                    mTitle?.hide()
                }else{
                    mTitle?.show()
                    mTitle?.title = titleStr[position]
                }
                mTitle?.setRightMenuVisible(position == 0 || position == 1)
                when(position){
                    0 -> mTitle?.setMenuIconResource(R.mipmap.icon_video)
                    1 -> mTitle?.setRightText("$city $weather")
                }
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.fl_container, fragments[position]).commit()
                current = position
            }
        }
        // The first tab is shown directly without going through the listener; current is still 0,
        // matching the title set above.
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fl_container, fragments[0]).commit()

        val filter = IntentFilter()
        filter.addAction("relogin")
        filter.addAction("logout")
        filter.addAction("refresh_finish")
        // This receiver is unregistered in onDestroy, and the lazy delegate makes both calls use
        // the same instance.
        registerReceiver(commonBroadcastReceiver, filter)

        // Needs a loaded user; any exception is swallowed inside loginXYLinker.
        loginXYLinker()

        // Granting permission only starts the location fetch; the result arrives through the
        // LocationLiveData observer below, which then asks for weather.
        permissionHelper
                .check(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                .onSuccess { LocationLiveData.get().getCurrentLocation() }  // 定位权限
                .onDenied {
                }
                .run()

        weatherViewModel.weatherData.observe(this, Observer { w ->
            Log.i("MainActivity", "weather: $w")
            weather = w
        })

        // A null location is ignored, so city and weather keep their previous values.
        LocationLiveData.get().observe(this, Observer { location ->
            location?.let {
                city = location.city
                weatherViewModel.requestWeatherData(location.city)
            }
        })

        // Both the WIFI branch and the else branch upload recent calls, so any connected type
        // flushes the stored ids.
        NetWorkMonitorManager.getNetworkTypeData().observe(this, Observer {
            it?.let { type ->
                when (type) {
                    NetworkType.NETWORK_UNKNOWN -> {
                        xtoast("未知网络")
                    }
                    NetworkType.NETWORK_NO -> {
                        xtoast("暂无网络")
                    }
                    NetworkType.NETWORK_WIFI -> {
                        updateRecentCall()
                    }
                    else -> {
                        updateRecentCall()
                    }
                }
            }
        })
    }

    /**
     * Each stored id is sent as its own request, and every successful request refreshes contacts.
     * With three ids, that means up to three refreshes. The set is cleared as soon as the requests
     * are issued, without waiting for their results.
     */
    private fun updateRecentCall() {
        DataProvider.getStringSet("recent_call")?.let {
            // An empty set skips both the requests and the clearing write.
            if (!it.isNullOrEmpty()) {
                it.forEach { s ->
                    VoidDeferredCallback(ApiManager.api.contactRecentCall(UserLiveData.get().value!!.id, s))
                        .kromise()
                        .then {
                            contactViewModel.doRefresh()
                        }
                }
                DataProvider.putStringSet("recent_call", setOf())
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The status bar is drawn transparent with fitsSystemWindows(false), so the title is
        // pushed down by the bar's height on each resume. The cast throws if mTitle is null.
        val params = mTitle?.layoutParams as LinearLayout.LayoutParams
        params.topMargin = getStatusBarHeight()
        mTitle?.layoutParams = params

        // Runs on every resume, attaching an observer to the LiveData returned for the installed
        // versionName; needShow decides whether the dialog appears.
        updateViewModel.getVersion(packageManager.getPackageInfo(packageName, 0).versionName)
            .observe(this, Observer { version ->
                version?.let {
                    if (updateViewModel.needShow()) {
                        DialogFactory.update()
                            .setContent(it.version_note)
                            .setPositiveButton("") { di, _ ->
                                val intent = Intent()
                                intent.action = Intent.ACTION_VIEW
                                val url = Uri.parse(it.version_url)
                                intent.data = url
                                startActivity(intent)
                                di.dismiss()
                            }
                            .isForce(it.version_type == "3")
                            .show(
                                supportFragmentManager,
                                "update"
                            )
                        updateViewModel.isShow = true
                    }
                }
            })
    }

    override fun onInitData() {
        super.onInitData()

        H5PageLinkerManager.updateH5PageLinker()

        // A non-null user needs nothing here. A null user logs out of NemoSDK, shows a toast,
        // opens LoginActivity and closes this screen.
        userViewMode.userLiveDate.observe(this, Observer {
            it?.let {

            } ?: run {
                NemoSDK.getInstance().logout()

                xtoast("登录信息失效,请重新登录")
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
        })

        // The push registration and the id card check are skipped when no user is loaded.
        val registrationId = JPushInterface.getRegistrationID(this)
        userViewMode.userLiveDate.value?.let { user ->
            VoidDeferredCallback(ApiManager.api.register(user.id, registrationId)).kromise()
            // Runs only after the registration request has been issued, and only for a loaded
            // user.
            userViewMode.checkIdCard()
        }
    }

    /**
     * Receives every intent matching the three actions registered in onInitView, passed on by
     * commonBroadcastReceiver.
     */
    private fun onReceiveBroadcast(intent: Intent) {
        when (intent.action) {
            "relogin" -> {

            }
            "logout" -> {

            }
            "refresh_finish" -> {

            }
        }
    }

    private fun loginXYLinker() {
        try {
            // The name is force-unwrapped, so with no user loaded this throws and the catch below
            // skips the login. A null phone is replaced by the current time in milliseconds as a
            // string.
            NemoSDK.getInstance().loginExternalAccount(userViewMode.userLiveDate.value!!.name, userViewMode.userLiveDate.value?.phone?:System.currentTimeMillis().toString(), object: ConnectNemoCallback {
                override fun onSuccess(data: LoginResponseData?, isDetectingNetworkTopology: Boolean) {
                    // The call number from a successful login is kept on the user view model for
                    // use elsewhere.
                    userViewMode.callNumber = data?.callNumber
                    Log.i("NemoSDK", "callNumber: ${data?.callNumber}")
                }

                override fun onFailed(code: Int) {
                }

                override fun onNetworkTopologyDetectionFinished(data: LoginResponseData?) {
                }
            })
        }catch (e: Exception){
        }
    }

    /**
     * Looks up the platform's status_bar_height dimension and returns it in pixels; if the
     * identifier is not found, it returns 0.
     */
    fun getStatusBarHeight(): Int {
        var result = 0
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelOffset(resourceId)
        }

        return result
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding the result lets the helper run the onSuccess or onDenied callbacks set in
        // onInitView.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(commonBroadcastReceiver)

        // Releases the permission helper's subscription together with the receiver.
        permissionHelper.unsubscribe()
    }

    private val commonBroadcastReceiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The intent is force-unwrapped, so a null intent throws here.
                this@MainActivity.onReceiveBroadcast(intent!!)
            }
        }
    }

    /**
     * 处理回退事件
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The first press shows the hint and opens a 2000 ms window; a second press inside it
            // finishes. For example, with the last hint at t=0, a press at 1500 finishes, while a
            // press at 2500 shows the hint again.
            if (System.currentTimeMillis() - mExitTime > 2000) {
                xtoast("再按一次退出程序")
                mExitTime = System.currentTimeMillis()
            } else {
                finish()
            }

            // Returns without calling super for the back key, so the default back handling never
            // runs.
            return false
        }
        return super.onKeyDown(keyCode, event)
    }


}
