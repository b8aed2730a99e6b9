/*
 * Advert record whose advert_type string decides its kind: "1" marks an image and "2" a video, and
 * any other value is neither. Source and URL may be null.
 */
package com.valmetia.gaochi.model

data class Ad(
    val advert_name: String,
    val advert_source: String?,
    val advert_time: String,
    val advert_type: String,
    val advert_url: String?
) {
    val isVideo: Boolean
        get() {
            return advert_type == "2"
        }
    val isImage: Boolean
        get() {
            return advert_type == "1"
        }
}
