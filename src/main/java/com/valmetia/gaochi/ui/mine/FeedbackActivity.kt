/*
 * Collects a feedback report (title, description, optional contact, free-text tags and up to six
 * picked images) and posts it to the server. The image grid's adapter list holds local paths
 * followed by one empty-string entry that acts as the add-image cell. Picking, deleting and
 * submitting images all depend on that trailing entry. Tags are inflated into the flow layout and
 * mirrored in the tags list so they can be joined on submit. On commit, any chosen images are
 * uploaded first and their returned addresses are sent with the opinion; with no images the
 * opinion is posted directly.
 */
package com.valmetia.gaochi.ui.mine

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.common.widget.FlowLayout
import com.common.widget.components.inject
import com.common.widget.hide
import com.common.widget.matisse.Matisse
import com.common.widget.recycler.SimpleRecyclerAdapter
import com.common.widget.show
import com.common.widget.utils.KeyboardUtils
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.AfterTextWatcher
import com.valmetia.gaochi.app.base.BaseActivity
import com.valmetia.gaochi.app.base.DefaultTextWatcher
import com.valmetia.gaochi.model.live.UserLiveData
import com.valmetia.gaochi.model.manager.FileManager
import com.valmetia.gaochi.network.ApiManager
import com.valmetia.gaochi.network.callback.VoidDeferredCallback
import com.valmetia.gaochi.ui.backTitle
import com.valmetia.gaochi.ui.selectPhoto
import com.valmetia.gaochi.ui.xtoast

import java.io.File

class FeedbackActivity : BaseActivity() {
    private val flowTags: FlowLayout by inject(R.id.flow_tags)
    private val vAddTag: View by inject(R.id.v_add_tag)
    private val recyclerImages: RecyclerView by inject(R.id.recycler_images)
    private val etTitle: EditText by inject(R.id.et_feedback_title)
    private val etContent: EditText by inject(R.id.et_feedback_content)
    private val tvCount: TextView by inject(R.id.tv_count)
    private val tvImageCount: TextView by inject(R.id.tv_image_count)

    private val clTag: ConstraintLayout by inject(R.id.cl_tag)
    private val btnAdd: Button by inject(R.id.btn_add)
    private val etTag: EditText by inject(R.id.et_tag)
    private val ivDelete: ImageView by inject(R.id.iv_delete)
    private val etContact: EditText by inject(R.id.et_contact)

    /**
     * Number of images picked so far, shown as "n/6"; kept apart from the adapter size because the
     * list may or may not hold the empty add entry.
     */
    private var imageCount = 0

    /**
     * Tag texts in the order added, kept in step with the tag views inside flowTags.
     */
    private val tags = arrayListOf<String>()
    private val adapter: SimpleRecyclerAdapter<String, ImageViewHolder> by lazy {
        SimpleRecyclerAdapter<String, ImageViewHolder>(
            { parent: ViewGroup, _: Int ->
                LayoutInflater.from(parent.context).inflate(R.layout.item_feedback_image, parent, false).run {
                    ImageViewHolder(this) { position, isClick ->
                        //点击图片或者删除图片 或者新增
                        if (isClick) {
                            // Only the empty entry opens the picker; the limit is six minus the
                            // paths already held, e.g. two images plus the empty entry give
                            // itemCount 3 and allow 4 more.
                            if (adapter.data[position] == "")
                                this@FeedbackActivity.selectPhoto(6 - (adapter.itemCount - 1))
                        } else {
                            adapter.removeAt(position)
                            // When the list was full with six images and no empty entry, removing
                            // one brings the add cell back at the end.
                            if (adapter.data.last() != "") adapter.add("")
                            imageCount--
                            tvImageCount.text = "$imageCount/6"
                        }
                    }
                }
            })
    }
    override fun onInitView() {
        super.onInitView()
        backTitle("意见反馈")
        immersionBar!!.keyboardEnable(true).init()
        recyclerImages.apply {
            adapter = this@FeedbackActivity.adapter
            // Five columns with vertical scrolling turned off, so the grid sizes to its content
            // inside the page.
            layoutManager = object : GridLayoutManager(this@FeedbackActivity, 5) {
                override fun canScrollVertically(): Boolean {
                    return false
                }
            }
            isNestedScrollingEnabled = false
            setHasFixedSize(true)
        }
        // Seeds the add cell; with no images the list holds only this entry.
        adapter.add("")


        vAddTag.setOnClickListener {
            clTag.show()
            KeyboardUtils.popInputMethod(etTag)
        }
        etContent.addTextChangedListener(DefaultTextWatcher(after = object : AfterTextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Shows the description length against the 300 limit, e.g. "12/300".
                tvCount.text = "${s!!.toString().length}/300"
            }
        }))
        btnAdd.setOnClickListener {
            // Blank input is discarded, but the panel is cleared and hidden either way.
            etTag.text.toString().trim().let {
                if (it.isNotEmpty()) {
                    createTag(it)
                }
            }
            etTag.setText("")
            KeyboardUtils.hideKeyboard(this)
            clTag.hide()
        }
        ivDelete.setOnClickListener {
            etTag.setText("")
            KeyboardUtils.hideKeyboard(this)
            clTag.hide()
        }
        findViewById<View>(R.id.btn_commit).setOnClickListener {
            postOpinion()
        }
    }

    override fun getLayoutId() = R.layout.activity_feedback

    private fun createTag(text: String) {
        val vTag = LayoutInflater.from(this).inflate(R.layout.view_tag, flowTags, false)
        val tvTag = vTag.findViewById<TextView>(R.id.tv_tag)
        tvTag.text = text
        val ivDelete = vTag.findViewById<View>(R.id.iv_delete)
        ivDelete.setOnClickListener {
            tags.remove(text)
            flowTags.removeView(vTag)
            // Removing a tag shifts the ones after it, so the selected state is reapplied by
            // position to keep the even/odd alternation.
            flowTags.children.forEachIndexed { index, view ->
                view.isSelected = index % 2 == 0
            }
        }
        tags.add(text)
        // childCount before adding equals the new tag's index, so the first, third and so on are
        // selected, alternating their look.
        vTag.isSelected = flowTags.childCount % 2 == 0
        flowTags.addView(vTag)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            Matisse.obtainPathResult(data!!).forEach {
                // Counted for every returned path, including one that replaces the add cell.
                imageCount++
                if (adapter.data.size < 6) {
                    adapter.add(it)
                    //如果添加的数量没满6张，把本地地址插在“”前面 保证空项在后面
                    adapter.swap(adapter.data.size - 1, adapter.data.size - 2)
                } else {
                    // At size 6 the list is five paths plus the empty entry at index 5, so the new
                    // path takes that slot and the add cell disappears.
                    adapter.replace(it, 5)
                }
            }
            tvImageCount.text = "$imageCount/6"
        }
    }

    /**
     * 发表意见
     */
    private fun postOpinion() {
        val title = etTitle.text.toString().trim()
        if (title.isEmpty()) {
            xtoast("请输入标题")
            return
        }
        val content = etContent.text.toString().trim()
        if (content.isEmpty()) {
            xtoast("请输入描述内容")
            return
        }
        loading.show()

        // More than one entry means at least one path besides the empty entry.
        if (adapter.data.size > 1) {
            // The empty entry is filtered out so only real files are uploaded.
            FileManager.uploadFileList(adapter.data.filter { it != "" }.map { File(it) })
                .then {
                    // Each uploaded file becomes "http/url" and the results are joined with commas
                    // into one field.
                    val imgs = it.joinToString(",") { "${it.http}/${it.url}" }
                    VoidDeferredCallback(ApiManager.api.postOpinion(
                        title,
                        UserLiveData.get().value!!.id,
                        content,
                        etContact.text.toString().trim(),
                        if (tags.isEmpty()) "" else tags.joinToString(","),
                        imgs
                    )).kromise().then {
                        loading.dismiss()
                        xtoast("提交成功")
                        finish()
                    }.fail {
                        loading.dismiss()
                        // The failure pair's second element carries the message shown to the user.
                        xtoast(it.second)
                    }
                }.fail {
                    loading.dismiss()
                    xtoast(it.second)
                }
        } else {
            // No images were picked, so the opinion is sent straight away with an empty images
            // field.
            VoidDeferredCallback(ApiManager.api.postOpinion(
                title,
                UserLiveData.get().value!!.id,
                content,
                etContact.text.toString().trim(),
                if (tags.isEmpty()) "" else tags.joinToString(","),
                ""
            )).kromise().then {
                loading.dismiss()
                xtoast("提交成功")
                finish()
            }.fail {
                loading.dismiss()
                xtoast(it.second)
            }
        }

    }

}
