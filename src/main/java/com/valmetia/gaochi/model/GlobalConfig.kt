package com.valmetia.gaochi.model

import android.app.Application

/**
 * Process-wide settings; GaoChiApplication sets application first thing in onCreate.
 */
object GlobalConfig {
    /**
     * Reading this before GaoChiApplication.onCreate sets it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var application: Application
}
