/*
 * Stand-in for the library's backend, a server that is not here. It records each receipt that the
 * validator sends, in order, and answers unpaid: it grants nothing unless a test sets [grants].
 */
package io.fenteno.billing

import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPurchaseReceipt

object Backend {
    data class Received(
        val receipt: PLYPurchaseReceipt,
        val isRestore: Boolean = false,
        val isImplicit: Boolean = false,
        val isLastTransaction: Boolean = false,
        val product: PLYProduct? = null
    )

    val received = mutableListOf<Received>()
    var grants = false

    fun validate(receipt: PLYPurchaseReceipt, isRestore: Boolean, isImplicit: Boolean, isLastTransaction: Boolean): Boolean {
        received.add(Received(receipt, isRestore, isImplicit, isLastTransaction))
        return grants
    }

    fun synchronize(receipt: PLYPurchaseReceipt, product: PLYProduct): Boolean {
        received.add(Received(receipt, product = product))
        return grants
    }
}
