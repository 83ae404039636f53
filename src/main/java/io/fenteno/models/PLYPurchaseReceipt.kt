/*
 * One store purchase as sent to the backend for validation or synchronization, with its price
 * catalog.
 */
package io.fenteno.models

data class PLYPurchaseReceipt(
    val storeProductId: String,
    val purchaseToken: String,
    val isAcknowledged: Boolean,
    val isTestTransaction: Boolean,
    val amazonUserId: String?,
    val country: String?,
    val priceCatalog: List<ProductCatalog>,
    val isRestored: Boolean
)
