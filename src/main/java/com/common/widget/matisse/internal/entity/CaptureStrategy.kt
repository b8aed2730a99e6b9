package com.common.widget.matisse.internal.entity

/** Where a photo taken from the picker goes: public storage or not, and the FileProvider authority. */
class CaptureStrategy(val isPublic: Boolean, val authority: String)
