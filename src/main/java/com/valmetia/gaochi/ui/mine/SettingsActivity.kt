/*
 * Activity that shows the settings layout and declares an injected rounded avatar view and a
 * nullable photo file reference.
 */
package com.valmetia.gaochi.ui.mine

import com.common.widget.components.inject
import com.common.widget.round.RoundedImageView
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseActivity
import java.io.File

class SettingsActivity : BaseActivity() {
    private val rivAvatar by inject<RoundedImageView>(R.id.riv_avatar)

    private var photoFile: File? = null

    override fun getLayoutId() = R.layout.activity_settings
}
