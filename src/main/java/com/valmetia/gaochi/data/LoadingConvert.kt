/*
 * Singleton convertor, built lazily on first access, that maps each Loading value to the callback
 * class it carries.
 */
package com.valmetia.gaochi.data

import com.common.widget.loadsir.callback.Callback
import com.common.widget.loadsir.core.Convertor
import com.valmetia.gaochi.model.Loading

class LoadingConvert private constructor() : Convertor<Loading> {

    companion object {
        val instance by lazy { LoadingConvert() }
    }

    override fun map(t: Loading): Class<out Callback> = t.callback
}
