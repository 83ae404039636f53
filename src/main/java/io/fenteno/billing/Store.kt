package io.fenteno.billing

import android.app.Activity
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.State
import io.fenteno.ext.StoreProduct
import io.fenteno.ext.StoreType
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPurchaseReceipt
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * A store the library buys through; its coroutines run on the main thread, where the store calls
 * back.
 */
abstract class Store : CoroutineScope {
    /**
     * SupervisorJob keeps one failed coroutine, such as a validation, from cancelling the scope or
     * its sibling jobs.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main

    abstract val type: StoreType
    abstract val promoCodeUrl: String?
    abstract val versionCode: String

    /**
     * Sends the store's receipts to the library's backend
     */
    val validator = Validator(this)

    /**
     * The last state the store reached, for the app to read
     */
    var state: State? = null
        /**
         * Only Store writes this; subclasses change it through updateState, which also logs each
         * change.
         */
        private set

    /**
     * The purchase started last, recorded by [purchase]
     */
    var currentPurchase: Purchase? = null
        /**
         * Only the base purchase sets this, so an override that skips super never records its
         * purchase.
         */
        private set

    /**
     * Store product ids that the store reported as bought in this session, in order
     */
    val purchasedStoreProductIds = mutableListOf<String>()

    /**
     * The callback may be null, as in the tests; the store then reports the connection to no one.
     */
    abstract fun connect(callback: ((Boolean, PLYError?) -> Unit)?)
    abstract fun disconnect()
    abstract fun isReady(): Boolean
    abstract suspend fun checkAvailability(): Boolean
    abstract fun storeCountry(): String?
    abstract suspend fun getProducts(type: DistributionType, plans: List<PLYPlan>): Collection<StoreProduct>
    abstract suspend fun getHistory(type: DistributionType): Collection<PLYPlan>?
    abstract suspend fun getPurchases(): Collection<PLYPlan>?
    abstract suspend fun handlePendingPurchases()
    abstract fun restorePurchases(triedToPurchaseProductId: String?, isSilent: Boolean)
    abstract fun synchronizePurchases()
    abstract fun cancel(activity: Activity, plan: PLYPlan?)
    abstract suspend fun consume(purchaseReceipt: PLYPurchaseReceipt): Boolean

    /**
     * Overrides call this first so currentPurchase names the plan before the store answers.
     */
    open fun purchase(activity: Activity, plan: PLYPlan, product: PLYProduct) {
        currentPurchase = Purchase(plan, product)
    }

    protected fun updateState(state: State) {
        this.state = state
        PLYLogger.d("State: $state")
    }

    /**
     * Duplicates are kept: buying the same id twice adds it twice.
     */
    protected fun purchasedFromStore(storeProductId: String) {
        purchasedStoreProductIds.add(storeProductId)
    }

    data class Purchase(val plan: PLYPlan, val product: PLYProduct)
}
