/*
 * Binds one Version to a list row: the version number prefixed with V, the update time formatted
 * as a yyyy-MM-dd date, and the release note as given.
 */
package com.valmetia.gaochi.ui.about

import android.view.View
import android.widget.TextView
import com.common.ktx.dateFormat
import com.common.widget.components.inject
import com.common.widget.recycler.DataViewHolder
import com.valmetia.gaochi.R
import com.valmetia.gaochi.model.Version

class VersionViewHolder(itemView: View) : DataViewHolder<Version>(itemView) {

    private val tvVersionName by inject<TextView>(R.id.tv_app_version)
    private val tvUpdateTime by inject<TextView>(R.id.tv_update_time)
    private val tvUpdateNote by inject<TextView>(R.id.tv_update_note)

    override fun onClick(v: View) {

    }

    override fun bind(data: Version, position: Int) {

        // Rows are reused, so each bind writes all three views and no text from a previous item
        // remains.
        tvVersionName.text = "V${data.version_num}"
        tvUpdateTime.text = (data.version_update.toLong()).dateFormat("yyyy-MM-dd")
        tvUpdateNote.text = data.version_note

    }

}
