/*
 * Events sent through PLYManager.newEvent to the app's listener; as data classes, events with
 * equal fields are equal, which the tests' list comparisons rely on.
 */
package io.fenteno.ext

import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan

sealed class PLYEvent {
    data class RestoreFailed(val error: PLYError, val plan: PLYPlan?) : PLYEvent()
    data class InAppRestored(val planVendorId: String?) : PLYEvent()
    data class RestoreSucceeded(val planVendorId: String?) : PLYEvent()
    data class InAppPurchasing(val planVendorId: String?) : PLYEvent()
}
