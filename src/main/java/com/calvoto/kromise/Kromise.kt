package com.calvoto.kromise

/**
 * A promise that settles once, with a value of type D (done) or of type F (failed).
 * Each callback runs once: at once if the promise has already settled, else on the thread
 * that settles it. then/fail take a plain callback, or one type argument that narrows the
 * value the callback sees (`then<Page<Contact>> { }`); an abstract class, so the two forms
 * can share a name on the JVM.
 */
abstract class Kromise<D, F> {

    abstract infix fun then(callback: (D) -> Unit): Kromise<D, F>

    abstract infix fun fail(callback: (F) -> Unit): Kromise<D, F>

    /**
     * The cast is unchecked, so a value that isn't a T fails only when the callback runs. JvmName
     * keeps apart two forms that erase alike.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmName("thenAs")
    infix fun <T : D> then(callback: (T) -> Unit): Kromise<D, F> = then(callback as (D) -> Unit)

    @Suppress("UNCHECKED_CAST")
    @JvmName("failAs")
    infix fun <T : F> fail(callback: (T) -> Unit): Kromise<D, F> = fail(callback as (F) -> Unit)
}
