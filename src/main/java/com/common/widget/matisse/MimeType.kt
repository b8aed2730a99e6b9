/*
 * Each constant carries the MIME string that SelectionCreator.forResult passes to the system
 * picker; ofImage gives all five constants.
 */
package com.common.widget.matisse

import java.util.EnumSet

/** The kinds of files the picker offers. */
enum class MimeType(val mimeTypeName: String) {
    JPEG("image/jpeg"),
    PNG("image/png"),
    GIF("image/gif"),
    BMP("image/x-ms-bmp"),
    WEBP("image/webp");

    companion object {
        @JvmStatic
        fun ofImage(): Set<MimeType> = EnumSet.of(JPEG, PNG, GIF, BMP, WEBP)
    }
}
