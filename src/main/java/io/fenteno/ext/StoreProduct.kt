package io.fenteno.ext

/**
 * A product as one store describes it
 */
interface StoreProduct {
    /**
     * The store's own product object, when there is one
     */
    var original: Any?

    fun priceCurrencyCode(): String?
    fun priceAmountMicros(): Long
    /**
     * Amounts in micros are millionths of the currency unit: 4_990_000 is 4.99.
     */
    fun introductoryPricePeriod(): String?
    fun introductoryPriceAmountMicros(): Long
    fun introductoryPrice(): String?
    fun freeTrialPeriod(): String?
    fun introductoryPriceCycles(): Int
    /**
     * The tests get the plan's Amazon period here, such as P1M, and null for a plan without one.
     */
    fun subscriptionPeriod(): String?
    fun price(): String?
    fun productId(): String
    fun type(): StoreType
}
