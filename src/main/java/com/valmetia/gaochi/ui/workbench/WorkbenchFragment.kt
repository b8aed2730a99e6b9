/*
 * Builds the workbench grid from each function list the view model emits and routes taps to
 * screens. Every emission rebuilds the grid with one cell per function, its icon looked up by
 * name. A tap hands the function to open, which picks a native screen for three names and
 * otherwise shows the function's url in the web screen.
 */
package com.valmetia.gaochi.ui.workbench

import android.content.Intent
import android.view.LayoutInflater
import android.widget.GridLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import com.common.widget.components.inject
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseFragment
import com.valmetia.gaochi.model.FunctionMenuModel
import com.valmetia.gaochi.model.WorkbenchFunction
import com.valmetia.gaochi.model.manager.H5PageLinkerManager
import com.valmetia.gaochi.model.viewmodel.WorkbenchViewModel
import com.valmetia.gaochi.model.viewmodel.factory.ViewModelFactory
import com.valmetia.gaochi.ui.attendance.MyAttendanceActivity
import com.valmetia.gaochi.ui.binder.FunctionMenuBinder
import com.valmetia.gaochi.ui.meeting.VideoMeetingActivity
import com.valmetia.gaochi.ui.web.BaseWebViewActivity

/**
 * @Title: 工作台: one menu cell for each function the server gives this user; the menus of
 * OWorkbenchFragment (by title) pick the icon and the screen, the others open their url.
 */
class WorkbenchFragment : BaseFragment() {
    private val workbenchViewModel: WorkbenchViewModel by viewModels { ViewModelFactory }
    private val glWorkbench: GridLayout by inject(R.id.fl_workbench)

    private val icons = mapOf(
        "在线考勤" to R.mipmap.icon_work_attendance, "视频会议" to R.mipmap.icon_video_meeting,
        "工作日志" to R.mipmap.icon_work_log, "工作审批" to R.mipmap.icon_work_approval,
        "会议管理" to R.mipmap.icon_new_meeting, "规章制度" to R.mipmap.icon_system,
        "党费通" to R.mipmap.icon_party_dues, "公文" to R.mipmap.icon_documents
    )

    override fun getLayoutId(): Int = R.layout.fragment_workbench

    override fun initData() {
        // Clearing first means each new list replaces the grid rather than adding to it; a null
        // list leaves it empty.
        workbenchViewModel.getWorkbench().observe(this) { functions ->
            glWorkbench.removeAllViews()
            functions?.forEach { function ->
                val cell = LayoutInflater.from(requireContext()).inflate(R.layout.item_function_menu, glWorkbench, false)
                // Width 0 with column weight 1 makes the cells of a row share its width equally;
                // UNDEFINED indices let the grid place cells in order.
                cell.layoutParams = GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f)).apply { width = 0 }
                FunctionMenuBinder(cell) { open(function) }
                    .bind(FunctionMenuModel(function.name, icons[function.name] ?: R.mipmap.icon_approval))
                glWorkbench.addView(cell)
            }
        }
    }

    private fun open(function: WorkbenchFunction) {
        // Names are matched exactly, against the same strings as icons; every other name,
        // including ones with icons such as "工作日志", goes to the web screen with the url resolved
        // by H5PageLinkerManager, a null url passing as "". activity!! throws if the fragment is
        // detached.
        val intent = when (function.name) {
            "在线考勤" -> Intent(activity!!, MyAttendanceActivity::class.java)
            "视频会议" -> Intent(activity!!, VideoMeetingActivity::class.java)
            "党费通" -> Intent(activity!!, PartyFeeAdActivity::class.java)
            else -> Intent(activity!!, BaseWebViewActivity::class.java).putExtras(
                bundleOf("h5_title" to function.name, "linker" to H5PageLinkerManager.getLinker(function.url ?: ""))
            )
        }
        startActivity(intent)
    }
}
