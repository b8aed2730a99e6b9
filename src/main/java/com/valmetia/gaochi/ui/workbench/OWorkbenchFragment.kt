/*
 * Builds the workbench screen as a grid of shortcut entries that each start another screen or show
 * a toast, and gives the workbench panel a rounded, shadowed background. Each entry pairs a view
 * from the layout with a click action through FunctionMenuBinder, then binds a FunctionMenuModel
 * holding its title and icon. Four entries open BaseWebViewActivity with extras fetched from
 * H5PageLinkerManager by name. A WorkbenchViewModel is also observed for workbench data.
 */
package com.valmetia.gaochi.ui.workbench

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import com.common.widget.dp2px
import com.common.widget.shadow.ShadowConfig
import com.common.widget.shadow.ShadowHelper
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseFragment
import com.valmetia.gaochi.model.FunctionMenuModel
import com.valmetia.gaochi.model.manager.H5PageLinkerManager
import com.valmetia.gaochi.model.viewmodel.WorkbenchViewModel
import com.valmetia.gaochi.model.viewmodel.factory.ViewModelFactory
import com.valmetia.gaochi.ui.attendance.MyAttendanceActivity
import com.valmetia.gaochi.ui.binder.FunctionMenuBinder
import com.valmetia.gaochi.ui.meeting.VideoMeetingActivity
import com.valmetia.gaochi.ui.web.BaseWebViewActivity
import com.valmetia.gaochi.ui.xtoast

/**
 * @Title: 工作台
 */
class OWorkbenchFragment : BaseFragment() {
    /**
     * Lazily created on first access, scoped to this fragment and built by ViewModelFactory, so it
     * survives configuration changes of the fragment.
     */
    private val workbenchViewModel: WorkbenchViewModel by viewModels { ViewModelFactory }

    override fun getLayoutId(): Int = R.layout.fragment_workbench_old

    /**
     * Needs the fragment's view to be inflated already: each findViewById result is cast to a
     * non-null View, so a missing view or id fails here. The click lambda is passed to
     * FunctionMenuBinder's constructor, and bind then supplies the label and icon shown for that
     * entry.
     */
    override fun initData() {
        //在线考勤
        FunctionMenuBinder(view?.findViewById<View>(R.id.menu_attendance) as View) {
            startActivity(Intent(activity!!, MyAttendanceActivity::class.java))
        }.bind(FunctionMenuModel("在线考勤", R.mipmap.icon_work_attendance))

        //视频会议
        FunctionMenuBinder(view?.findViewById<View>(R.id.menu_video_meeting) as View) {
            startActivity(Intent(activity!!, VideoMeetingActivity::class.java))
        }.bind(FunctionMenuModel("视频会议", R.mipmap.icon_video_meeting))

        //工作日志
        FunctionMenuBinder(view?.findViewById<View>(R.id.menu_work_log) as View) {
            // The web-page entries differ only in the lookup name given to getLinkerBundle. That
            // name is not always the visible title: the approval entry looks up "我的审批", meeting
            // management looks up "会议室" and documents looks up "公文管理". The returned bundle's
            // entries are added to the intent with putExtras.
            val bundle: Bundle = H5PageLinkerManager.getLinkerBundle("工作日志")
            val intent = Intent(activity!!, BaseWebViewActivity::class.java)
            intent.putExtras(bundle)
            startActivity(intent)
        }.bind(FunctionMenuModel("工作日志", R.mipmap.icon_work_log))

        //工作审批
        FunctionMenuBinder(view?.findViewById<View>(R.id.menu_work_approval) as View) {
            val bundle: Bundle = H5PageLinkerManager.getLinkerBundle("我的审批")
            val intent = Intent(activity!!, BaseWebViewActivity::class.java)
            intent.putExtras(bundle)
            startActivity(intent)
        }.bind(FunctionMenuModel("工作审批", R.mipmap.icon_work_approval))

        //会议管理
        FunctionMenuBinder(view?.findViewById<View>(R.id.menu_meeting_manager) as View) {
            val bundle: Bundle = H5PageLinkerManager.getLinkerBundle("会议室")
            val intent = Intent(activity!!, BaseWebViewActivity::class.java)
            intent.putExtras(bundle)
            startActivity(intent)
        }.bind(FunctionMenuModel("会议管理", R.mipmap.icon_new_meeting))

        //规章制度
        FunctionMenuBinder(view?.findViewById<View>(R.id.menu_system) as View) {
            val bundle: Bundle = H5PageLinkerManager.getLinkerBundle("规章制度")
            val intent = Intent(activity!!, BaseWebViewActivity::class.java)
            intent.putExtras(bundle)
            startActivity(intent)
        }.bind(FunctionMenuModel("规章制度", R.mipmap.icon_system))

        //党费通
        FunctionMenuBinder(view?.findViewById<View>(R.id.menu_party_dues) as View) {
           xtoast("功能开发中,敬请期待")
        }.bind(FunctionMenuModel("党费通", R.mipmap.icon_party_dues))

        //公文
        FunctionMenuBinder(view?.findViewById<View>(R.id.menu_documents) as View) {
            val bundle: Bundle = H5PageLinkerManager.getLinkerBundle("公文管理")
            val intent = Intent(activity!!, BaseWebViewActivity::class.java)
            intent.putExtras(bundle)
            startActivity(intent)
        }.bind(FunctionMenuModel("公文", R.mipmap.icon_documents))


        // Corner radius, vertical offset and shadow radius are given in dp and converted with
        // dp2px. toInt then drops any fractional pixel. The panel fill is white and the shadow
        // uses gray_ccc.
        ShadowHelper.setShadowBgForView(
            view?.findViewById<View>(R.id.fl_workbench) as View,
            ShadowConfig.Builder()
                .setRadius(dp2px(requireContext(), 8f).toInt())
                .setColor(ContextCompat.getColor(activity!!, R.color.white))
                .setOffsetY(dp2px(requireContext(), 4f).toInt())
                .setShadowRadius(dp2px(requireContext(), 8f).toInt())
                .setShadowColor(ContextCompat.getColor(activity!!, R.color.gray_ccc))
        )

        workbenchViewModel.getWorkbench().observe(this) {

        }
    }
}
