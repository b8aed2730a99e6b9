package com.calvoto.kromise.multiple

/** The result of one promise among several. */
interface OneResult<T>
