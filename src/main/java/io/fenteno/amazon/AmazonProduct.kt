/*
 * Wraps an Amazon IAP Product as a parcelable StoreProduct so the rest of the library can read
 * prices and periods without Amazon types. fromProduct copies what the Amazon product offers,
 * fills the other fields with nulls and zeros, and keeps the source Product in original. The
 * StoreProduct getters return the stored values, and type always reports the Amazon Appstore.
 */
package io.fenteno.amazon

import android.os.Parcelable

import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductType

import io.fenteno.ext.StoreProduct
import io.fenteno.ext.StoreType
import io.fenteno.models.PLYPlan

import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

@Parcelize
data class AmazonProduct(
    private val description: String?,
    private val freeTrialPeriod: String?,
    private val introductoryPrice: String?,
    private val introductoryPriceAmountMicros: Long,
    private val introductoryPriceCycles: Int,
    private val introductoryPricePeriod: String?,
    private val originalPrice: String?,
    private val originalPriceAmountMicros: Long,
    private val price: String?,
    private val priceAmountMicros: Long,
    private val priceCurrencyCode: String?,
    private val productId: String,
    private val subscriptionPeriod: String?,
    private val title: String?,
    private val type: ProductType
) : StoreProduct, Parcelable {

    /**
     * Parcelize does not write this field to the parcel, so after unparceling it is null again and
     * only the copied fields survive.
     */
    @IgnoredOnParcel
    override var original: Any? = null

    override fun priceCurrencyCode(): String? = priceCurrencyCode

    override fun priceAmountMicros(): Long = priceAmountMicros

    override fun introductoryPricePeriod(): String? = introductoryPricePeriod

    override fun introductoryPriceAmountMicros(): Long = introductoryPriceAmountMicros

    override fun introductoryPrice(): String? = introductoryPrice

    override fun freeTrialPeriod(): String? = freeTrialPeriod

    override fun introductoryPriceCycles(): Int = introductoryPriceCycles

    override fun subscriptionPeriod(): String? = subscriptionPeriod

    override fun price(): String? = price

    override fun productId(): String = productId

    // The store type, not the Amazon product type held in the constructor
    override fun type(): StoreType = StoreType.AMAZON_APP_STORE

    companion object {

        /**
         * Only description, price, sku, title and product type come from the Amazon product. The
         * subscription period comes from the plan's amazonPeriod and is null when plan or
         * amazonPeriod is null. Every micro amount is 0, so callers get a price string but a
         * priceAmountMicros of 0.
         */
        fun fromProduct(product: Product, plan: PLYPlan?): AmazonProduct {
            return AmazonProduct(
                description = product.description,
                freeTrialPeriod = null,
                introductoryPrice = null,
                introductoryPriceAmountMicros = 0L,
                introductoryPriceCycles = 0,
                introductoryPricePeriod = null,
                originalPrice = null,
                originalPriceAmountMicros = 0L,
                price = product.price,
                priceAmountMicros = 0L,
                priceCurrencyCode = null,
                productId = product.sku,
                subscriptionPeriod = plan?.amazonPeriod?.period,
                title = product.title,
                type = product.productType
            ).also {
                it.original = product
            }
        }

    }

}
