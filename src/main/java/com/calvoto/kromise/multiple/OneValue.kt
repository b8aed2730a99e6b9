package com.calvoto.kromise.multiple

/** The value of one promise among several. */
interface OneValue<T>
