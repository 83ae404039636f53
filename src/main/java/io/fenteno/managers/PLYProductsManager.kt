package io.fenteno.managers

import io.fenteno.models.PLYPlan

/**
 * Null when no plan uses the id; when plans share an id, the earliest product's plan wins.
 */
object PLYProductsManager {

    /**
     * The first plan of the stored products sold under this store product id
     */
    fun getPlanFromStoreProductId(storeProductId: String): PLYPlan? =
        PLYManager.storage.products.flatMap { it.plans }.firstOrNull { it.store_product_id == storeProductId }
}
