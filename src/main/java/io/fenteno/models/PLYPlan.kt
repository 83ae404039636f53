package io.fenteno.models

/**
 * A plan whose store_product_id is null matches no store product id.
 */
data class PLYPlan(
    val vendorId: String,
    val store_product_id: String?,
    val amazonPeriod: AmazonPeriod? = null
)

/**
 * The billing period of a plan on Amazon, such as P1M
 */
data class AmazonPeriod(val period: String)
