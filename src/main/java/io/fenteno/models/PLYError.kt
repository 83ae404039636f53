/*
 * Failures reported in events and states; toString gives the simple class name, such as
 * PaymentCancelled.
 */
package io.fenteno.models

sealed class PLYError {
    object AbsentReceipt : PLYError()
    object NoProductsToRestore : PLYError()
    object PaymentCancelled : PLYError()
    object StoreProductNotAvailable : PLYError()
    class Unknown : PLYError()

    override fun toString(): String = javaClass.simpleName
}
