/*
 * Options are collected through chained setters that each return this builder, and forResult turns
 * them into an ACTION_GET_CONTENT intent that the Matisse host starts, from its Fragment when it
 * has one, otherwise from its Activity. forResult also writes maxSelectable into a companion field
 * shared by all Matisse instances, so the last forResult call decides how many paths
 * obtainPathResult returns.
 */
package com.common.widget.matisse

import android.content.Intent
import com.common.widget.matisse.engine.impl.GlideEngine
import com.common.widget.matisse.internal.entity.CaptureStrategy

/** Gathers the picker's options; forResult starts it. */
class SelectionCreator internal constructor(private val matisse: Matisse, private val mimeTypes: Set<MimeType>) {

    /**
     * The default of 1 turns multiple selection off in the intent.
     */
    private var maxSelectable = 1
    private var countable = false
    private var capture = false
    private var captureStrategy: CaptureStrategy? = null
    private var gridExpectedSize = 0
    private var orientation = 0
    private var imageEngine: GlideEngine? = null

    fun countable(countable: Boolean) = apply { this.countable = countable }

    fun maxSelectable(maxSelectable: Int) = apply { this.maxSelectable = maxSelectable }

    fun capture(enable: Boolean) = apply { capture = enable }

    fun captureStrategy(captureStrategy: CaptureStrategy) = apply { this.captureStrategy = captureStrategy }

    fun gridExpectedSize(size: Int) = apply { gridExpectedSize = size }

    fun restrictOrientation(orientation: Int) = apply { this.orientation = orientation }

    fun imageEngine(imageEngine: GlideEngine) = apply { this.imageEngine = imageEngine }

    /** Opens the system picker for the chosen kinds; several files may be picked when maxSelectable > 1. */
    fun forResult(requestCode: Int) {
        val names = mimeTypes.map { it.mimeTypeName }.toTypedArray()
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(if (names.all { it.startsWith("image/") }) "image/*" else "*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, names)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectable > 1)
        // For example, maxSelectable(3) with five files picked makes obtainPathResult return only
        // the first three paths.
        Matisse.maxSelectable = maxSelectable
        matisse.startForResult(intent, requestCode)
    }
}
