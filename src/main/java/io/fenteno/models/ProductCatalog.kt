/*
 * Pairs a store product id with its price text.
 */
package io.fenteno.models

data class ProductCatalog(val productId: String, val price: String)
