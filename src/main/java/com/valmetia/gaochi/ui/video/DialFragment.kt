package com.valmetia.gaochi.ui.video

import android.widget.TextView
import com.google.gson.reflect.TypeToken
import com.valmetia.gaochi.R
import com.valmetia.gaochi.model.DataProvider
import com.valmetia.gaochi.model.Keys
import com.valmetia.gaochi.model.MeetingHistory
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.ui.video.binder.CreateVideoMeetingBinder
import com.valmetia.gaochi.ui.video.binder.JoinVideoMeetingBinder
import com.valvirex.module.call.data.CallSession
import com.valvirex.sdk.otf.NemoSDK
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Creates a meeting (dial_mode 0) or joins one (dial_mode 1, number from new_meeting_number if
 * given) through NemoSDK, and shows the call's state. A call that was connected is kept in the
 * meeting history, newest first: when Back ends it, at once, or else when the engine reports its end.
 */
class DialFragment : BackHandledFragment() {
    private lateinit var createBinder: CreateVideoMeetingBinder
    private lateinit var joinBinder: JoinVideoMeetingBinder
    private lateinit var tvCallState: TextView
    private var callStates: Disposable? = null
    private var meetingName = ""
    private var meetingNumber = ""
    private var meetingId = ""
    private var connectedAt = 0L

    override fun getLayoutId() = R.layout.fragment_dial

    override fun initData() {
        createBinder = CreateVideoMeetingBinder(root!!.findViewById(R.id.ll_create_meeting))
        joinBinder = JoinVideoMeetingBinder(root!!.findViewById(R.id.ll_join_meeting))
        tvCallState = root!!.findViewById(R.id.tv_call_state)
        if (arguments?.getInt(Keys.DIAL_MODE) == 1) createBinder.hide() else joinBinder.hide()
        activity?.intent?.getStringExtra(Keys.NEW_MEETING_NUMBER)?.let { joinBinder.setMeetingData(it, "") }
        createBinder.btnCreate.setOnClickListener {
            meetingName = createBinder.etMeetingSubject.text.toString().trim()
            NemoSDK.getInstance().createMeeting(meetingName, createBinder.etMeetingPassword.text.toString())
        }
        joinBinder.btnJoin.setOnClickListener {
            meetingName = joinBinder.etMeetingNumber.text.toString().trim()
            NemoSDK.getInstance().makeCall(meetingName, joinBinder.etCallPassword.text.toString())
        }
        // the session changes after it is posted, so its fields are read on the posting thread
        callStates = NemoSDK.getInstance().messageBus.observe(3004)
            .map { (it.`object` as CallSession).let { s -> listOf(s.state, s.remoteUri ?: "", s.meetingId ?: "") } }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { onCallState(it[0], it[1], it[2]) }
    }

    private fun onCallState(state: String, number: String, meetingId: String) {
        when (state) {
            "CALL_STATE_CONNECTING" -> tvCallState.setText(R.string.video_connecting)
            "CALL_STATE_CONNECTED" -> {
                connectedAt = System.currentTimeMillis()
                meetingNumber = number
                this.meetingId = meetingId
                tvCallState.text = getString(R.string.video_connected, number)
            }
            "CALL_STATE_DISCONNECTED" -> {
                if (connectedAt > 0) keepInHistory()
                connectedAt = 0
                tvCallState.setText(R.string.video_ended)
            }
        }
    }

    private fun keepInHistory() {
        val now = System.currentTimeMillis()
        val history = DataProvider.getModel(Keys.MEETING_HISTORY, object : TypeToken<List<MeetingHistory>>() {}) ?: emptyList()
        val entry = MeetingHistory(meetingId, connectedAt, now, now - connectedAt, UserLiveData.get().value?.name ?: "",
            meetingNumber, connectedAt, meetingName.ifEmpty { meetingNumber }, meetingNumber)
        DataProvider.putModel(Keys.MEETING_HISTORY, listOf(entry) + history)
    }

    /**
     * Back during a connected call keeps it in the history, then hangs it up and keeps this screen
     * open; the engine's report of the end adds no second entry. Back after that closes the screen.
     */
    override fun onBackPressed(): Boolean {
        if (connectedAt == 0L) return false
        keepInHistory()
        connectedAt = 0
        NemoSDK.getInstance().hangup()
        return true
    }

    override fun onDestroy() {
        callStates?.dispose()
        super.onDestroy()
    }
}
