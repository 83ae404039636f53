/*
 * Outcomes the store records through updateState; each carries an optional error that toString
 * appends in parentheses, e.g. PurchaseFailed(PaymentCancelled).
 */
package io.fenteno.ext

import io.fenteno.models.PLYError

sealed class State {
    var error: PLYError? = null

    object PurchaseFailed : State()
    object AlreadyPurchased : State()
    object NotAvailable : State()
    object RestorationNoProducts : State()
    class RestorationFailed(val restoreAll: Boolean) : State()

    override fun toString() = javaClass.simpleName + (error?.let { "($it)" } ?: "")
}
