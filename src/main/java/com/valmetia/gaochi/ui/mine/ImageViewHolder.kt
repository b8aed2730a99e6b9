/*
 * Recycler item for one image slot, where an empty string marks the add button and any other
 * string is an image to load. Taps on the image and on its delete icon both reach listener with
 * the adapter position, plus true for the image and false for delete.
 */
package com.valmetia.gaochi.ui.mine

import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.common.widget.components.inject
import com.common.widget.hide
import com.common.widget.recycler.DataViewHolder
import com.common.widget.round.RoundedImageView
import com.common.widget.show
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.load

class ImageViewHolder(itemView: View, private val listener : (Int, Boolean) -> Unit): DataViewHolder<String>(itemView),View.OnClickListener {


    private val rivImage : RoundedImageView by inject(R.id.riv_image)
    private val ivDelete : ImageView by inject(R.id.iv_delete)


    init {
        rivImage.setOnClickListener(this)
        ivDelete.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        listener(adapterPosition,v!!.id == R.id.riv_image)
    }

    override fun bind(data: String, position: Int) {
        val params = rivImage.layoutParams as ConstraintLayout.LayoutParams
        // Positions 0 to 4 unset the bottom constraint, since -1 is ConstraintLayout's UNSET, so
        // the image keeps its top anchor; position 5 onward unset the top and keep the bottom.
        if (adapterPosition < 5){
            params.bottomToBottom =  -1
        }else{
            params.topToTop =  -1
        }
        rivImage.layoutParams = params
        if (data == ""){
            rivImage.setImageResource(R.mipmap.icon_add_img)
            ivDelete.hide()
        }else{
            rivImage.load(data)
            ivDelete.show()
        }
    }
}
