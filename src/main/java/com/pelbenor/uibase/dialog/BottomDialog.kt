/*
 * Collects a bottom dialog's binding class, dim amount and outside-touch setting through setters
 * called inside a configuration block, and returns the filled config.
 */
package com.pelbenor.uibase.dialog

/** Holds a bottom dialog's settings; the block that configures it also shows the dialog. */
class BottomDialogConfig {
    var bindingClass: Class<*>? = null
        private set
    var dimAmount = 0.5f
        private set
    var canceledOnTouchOutside = true
        private set

    fun setBindingClass(bindingClass: Class<*>) {
        this.bindingClass = bindingClass
    }

    fun setDimAmount(dimAmount: Float) {
        this.dimAmount = dimAmount
    }

    fun setCanceledOnTouchOutside(canceled: Boolean) {
        canceledOnTouchOutside = canceled
    }
}

fun bottomDialog(block: BottomDialogConfig.() -> Unit): BottomDialogConfig {
    // Anything the block leaves unset keeps its default: no binding class, 0.5 dim, and cancel on
    // outside touch.
    return BottomDialogConfig().apply(block)
}
