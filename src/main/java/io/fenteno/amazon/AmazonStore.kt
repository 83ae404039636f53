/*
 * Connects the billing layer to the Amazon Appstore through PurchasingService, whose answers come
 * back as callbacks on the shared amazonListener. Each flow (user data, product lookup, history,
 * restore, sync, purchase) installs its own handler object with setListener before sending its
 * request, and most clear it with setListener(null) once their answer is handled. The suspend
 * calls wrap these callbacks in cancellable coroutines bounded by withTimeout. User id,
 * marketplace country and the SKU-to-price catalog are cached in fields and copied into every
 * PLYPurchaseReceipt handed to the validator. connect must run first, because every other method
 * uses the lateinit amazonListener it creates.
 */
package io.fenteno.amazon

import android.app.Activity
import com.amazon.device.drm.LicensingService
import com.amazon.device.drm.model.AppstoreSDKModes
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.UserDataResponse
import io.fenteno.billing.Store
import io.fenteno.common.isFireTv
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.State
import io.fenteno.ext.StoreProduct
import io.fenteno.ext.StoreType
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPurchaseReceipt
import io.fenteno.models.ProductCatalog
import java.util.Date
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * Store implementation for the Amazon Appstore; its state lives in the fields below and is filled
 * in by the callbacks.
 */
internal class AmazonStore : Store() {
    override var type = StoreType.AMAZON_APP_STORE
    override val promoCodeUrl: String? = null
    override val versionCode = "33300"

    /**
     * Created in connect; any flow that touches it before connect throws
     * UninitializedPropertyAccessException because it is lateinit.
     */
    lateinit var amazonListener : AmazonListener

    /**
     * Filled from user data responses and sent as amazonUserId; purchase and getProducts first
     * request user data while it is still null.
     */
    private var userId: String? = null
    /**
     * Taken from the user data marketplace and used as the fallback country when a response
     * carries no user data.
     */
    private var userCountry: String? = null
    private val tag = "[AmazonStore]"

    /**
     * Whether the Appstore SDK runs in sandbox mode, as with the App Tester
     */
    private val isSandboxMode get() = LicensingService.getAppstoreSDKMode() == AppstoreSDKModes.SANDBOX.name

    /**
     * Prices of the products we obtained, keyed by SKU
     */
    val catalog = hashMapOf<String, String>()

    /**
     * Whether the Amazon store was found available on this device
     */
    private var isAvailable: Boolean = false

    /**
     * Establish connection with the Amazon store
     */
    override fun connect(callback: ((Boolean, PLYError?) -> Unit)?) {
        // Creates the listener, starts it, then asks for user details, in that order, so the user
        // data handler can be installed on a live listener.
        amazonListener = AmazonListener()
        amazonListener.start()
        getUserDetails()
        // Success is reported at once, before the user data response arrives, so storeCountry can
        // still return null right after connecting.
        callback?.invoke(true, null)
    }

    override fun disconnect() {
    }

    /**
    * Whether the Amazon store was found available
    */
    override fun isReady(): Boolean {
        // Stays false until checkAvailability has run and found one of its three conditions true.
        return isAvailable
    }

    /**
    * Amazon is available on Fire TVs, in sandbox mode, or when installed from an Amazon app store
    */
    override suspend fun checkAvailability(): Boolean {
        val context = PLYManager.context
        val installer = context.packageManager.getInstallerPackageName(context.packageName)
        // For example, a side-loaded APK has a null installer, so isFireStore is false and
        // availability then depends only on the Fire TV check or sandbox mode.
        val isFireStore = installer != null && installer.startsWith("com.amazon")
        // isFireStore => false indicates it comes from Play Store, manual APK, or side-load
        isAvailable = context.isFireTv() || isSandboxMode || isFireStore

        return isAvailable
    }

    /**
     * The country of the user according to their Amazon account
     */
    override fun storeCountry(): String? {
        return userCountry
    }

    /**
     * Get products for a list of plans
     * @param type type of plans
     * @param plans list of open plans currently active
     * @return a collection of the platform implementation of a StoreProduct (basically information provided by the store)
     */
    override suspend fun getProducts(
        type: DistributionType,
        plans: List<PLYPlan>
    ): Collection<StoreProduct> {
        // If no matching product data arrives within 10 seconds, TimeoutCancellationException is
        // thrown to the caller.
        return withTimeout(10_000) {
            suspendCancellableCoroutine { continuation ->
                if (!continuation.isActive) return@suspendCancellableCoroutine
                // The handler resumes the continuation only when the response's product type fits
                // the requested distribution type.
                amazonListener.setListener(object : AmazonListener() {
                    override fun onProductDataResponse(response: ProductDataResponse?) {
                        // Only the first product's type is checked, and a response with no product
                        // data gives a null type, which passes as true.
                        val plansType = response?.productData?.values?.firstOrNull()?.productType
                        // Example: a first product of type SUBSCRIPTION with type CONSUMABLE
                        // requested gives false, so the response is ignored and the handler stays
                        // installed for a later response until the timeout.
                        val typeOk = when {
                            plansType == ProductType.CONSUMABLE && type != DistributionType.CONSUMABLE -> false
                            plansType == ProductType.SUBSCRIPTION && type != DistributionType.RENEWING_SUBSCRIPTION -> false
                            plansType == ProductType.ENTITLED && type != DistributionType.NON_CONSUMABLE -> false
                            else -> true
                        }
                        if (!typeOk) {
                            return
                        }
                        amazonListener.setListener(null)
                        val products: ArrayList<StoreProduct> = arrayListOf()
                        response?.productData?.values?.forEach { product ->
                            catalog[product.sku] = product.price
                            // Each Amazon product is paired with the plan whose store_product_id
                            // matches its SKU, or with null when no plan matches.
                            val plan = plans.firstOrNull { plan -> plan.store_product_id == product.sku}
                            products.add(AmazonProduct.fromProduct(product, plan))
                        }
                        continuation.resume(products)
                    }

                    // Overridden here so the user id is still recorded when getUserData is sent
                    // while this product handler is installed.
                    override fun onUserDataResponse(response: UserDataResponse?) {
                        super.onUserDataResponse(response)
                        userId = response?.userData?.userId
                    }
                })

                if (userId == null) {
                    // fetch the user data if we don't have it yet
                    PurchasingService.getUserData()
                }

                // Plans without a store id are dropped: three plans, one with a null id, give a
                // request for two SKUs.
                val productIds = plans.mapNotNull { plan -> plan.store_product_id }
                when {
                    // An empty plan list resumes at once with an empty list and sends no request
                    // to Amazon.
                    plans.isNotEmpty() -> {
                        PLYLogger.d("$tag Fetching store products: $productIds")
                        PurchasingService.getProductData(HashSet(productIds))
                    }
                    else -> continuation.resume(listOf())
                }
            }
        }
    }

    /**
     * Gets user's previous purchases
     */
    override suspend fun getHistory(type: DistributionType): Collection<PLYPlan>? {
        // Bounded to 5 seconds; a timeout reaches the caller as TimeoutCancellationException.
        return withTimeout(5_000) {
            suspendCancellableCoroutine { continuation ->
                amazonListener.setListener(object : AmazonListener() {
                    override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse?) {
                        if (response != null && response.requestStatus == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
                            // Keeps only receipts cancelled before now, maps each SKU to a known
                            // plan, drops SKUs with no plan and removes duplicate plans.
                            val purchases = response.receipts?.filter {receipt ->
                                receipt.isCanceled && receipt.cancelDate < Date()
                            }?.mapNotNull { receipt ->
                                PLYProductsManager.getPlanFromStoreProductId(receipt.sku)
                            }?.distinct() ?: arrayListOf()
                            continuation.resume(purchases)
                        } else {
                            amazonListener.setListener(null)
                            // The exception message is the Amazon status name, or a fixed text
                            // when there is no response at all.
                            continuation.resumeWithException(IllegalStateException(response?.requestStatus?.name ?: "Amazon Request error"))
                        }
                    }
                })
                // Passing true asks Amazon for the full purchase history instead of only the
                // updates since the last call.
                PurchasingService.getPurchaseUpdates(true)
            }
        }
    }

    /**
     * Ongoing purchases are not retrieved for Amazon, an empty list is returned
     */
    override suspend fun getPurchases(): Collection<PLYPlan>? {
        return listOf()
    }

    override suspend fun handlePendingPurchases() {
        // No pending purchases are handled for Amazon
        return
    }


    /**
     * Every receipt page goes to processReceipt; a failed or missing response ends the restore
     * with AbsentReceipt.
     */
    override fun restorePurchases(triedToPurchaseProductId: String?, isSilent: Boolean) {
        amazonListener.setListener(object : AmazonListener() {
            override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse?) {
                if (response != null && response.requestStatus == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
                    processReceipt(response, triedToPurchaseProductId, isSilent)
                } else {
                    PLYManager.newEvent(
                        event = PLYEvent.RestoreFailed(
                            error = PLYError.AbsentReceipt,
                            plan = null
                        )
                    )
                    // restoreAll carries the isSilent flag, so a silent restore is reported as a
                    // restore-all failure.
                    updateState(State.RestorationFailed(restoreAll = isSilent).apply { error = PLYError.AbsentReceipt })
                    amazonListener.setListener(null)
                }
            }
        })
        // Starts from the full history; processReceipt asks for later pages itself.
        PurchasingService.getPurchaseUpdates(true)
    }

    /**
     * Installs a handler that caches user id and marketplace, then sends the request that triggers
     * it.
     */
    private fun getUserDetails() {
        amazonListener.setListener(object : AmazonListener() {
            override fun onUserDataResponse(response: UserDataResponse?) {
                super.onUserDataResponse(response)
                userId = response?.userData?.userId
                userCountry = response?.userData?.marketplace
            }
        })
        PurchasingService.getUserData()
    }

    /**
     * Get the user receipt and needed details from the response of Amazon to start the product entitlements validation
     */
    private fun processReceipt(
        response: PurchaseUpdatesResponse,
        triedToPurchaseProductId: String?,
        silent: Boolean
    ) = launch {
        // Local to this call, so it describes only the current page of receipts.
        var noProductsToRestore = true

        response.receipts?.forEachIndexed { index, receipt ->
            if (receipt.isCanceled) {
                PLYLogger.d("$tag Receipt found but was cancelled so we skip it. $receipt ")
                // Cancelled receipts are skipped entirely: no event, no validation, and they do
                // not count as something to restore.
                return@forEachIndexed
            }

            noProductsToRestore = false

            PLYLogger.d("$tag Receipt to restore $receipt")

            // A receipt whose SKU equals the product the caller tried to buy is reported as an
            // in-app restore; any other receipt counts as a general restore success.
            val event = when (triedToPurchaseProductId) {
                receipt.sku -> {
                    PLYEvent.InAppRestored(
                        planVendorId = PLYProductsManager.getPlanFromStoreProductId(receipt.sku)?.vendorId
                    )
                }
                else -> {
                    PLYEvent.RestoreSucceeded(
                        planVendorId = PLYProductsManager.getPlanFromStoreProductId(receipt.sku)?.vendorId
                    )
                }
            }
            PLYManager.newEvent(event)

            // Response user data is preferred over the cached values for id and country, and the
            // whole cached price catalog goes with every receipt.
            val purchaseInfo = PLYPurchaseReceipt(
                storeProductId = receipt.sku,
                purchaseToken = receipt.receiptId,
                isAcknowledged = true,
                isTestTransaction = isSandboxMode,
                amazonUserId = response.userData?.userId ?: userId,
                country = response.userData?.marketplace ?: userCountry,
                priceCatalog = catalog.map { ProductCatalog(productId = it.key, price = it.value) },
                isRestored = true,
            )

            // join makes receipts validate one at a time, and the next page is only requested
            // after every receipt on this page is done.
            validator.validate(
                validationInfo = purchaseInfo,
                isRestore = true,
                isImplicit = silent,
                isLastTransaction = response.receipts?.lastIndex == index && !response.hasMore()
            ).join()
        }

        // Amazon pages purchase updates; when more remain, the same listener stays installed and
        // processReceipt runs again for the next page.
        if (response.hasMore()) {
            PLYLogger.internalLog("$tag Calling again purchases")
            PurchasingService.getPurchaseUpdates(false)
        } else {
            PLYLogger.internalLog("$tag Restore ended")
            amazonListener.setListener(null)
        }

        // Runs after the paging decision, so a page holding only cancelled receipts reports
        // NoProductsToRestore even if more pages follow.
        if (noProductsToRestore) {
            PLYManager.newEvent(
                event = PLYEvent.RestoreFailed(
                    error = PLYError.NoProductsToRestore,
                    plan = null
                )
            )
            updateState(State.RestorationNoProducts)
        }
    }


    /**
     * Sync all purchases, does not do anything with the response of validation but syncs between Fenteno BE and Amazon
     */
    override fun synchronizePurchases() {
        // The next page is requested before the current receipts are processed, and the handler is
        // cleared once the last page has arrived.
        amazonListener.setListener(object : AmazonListener() {
            override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse?) {
                if (response?.hasMore() == true) {
                    PurchasingService.getPurchaseUpdates(false)
                } else {
                    amazonListener.setListener(null)
                }

                // Runs in the store's coroutine scope because validator.synchronize is joined and
                // the listener callback cannot suspend.
                this@AmazonStore.launch {
                    response?.receipts?.forEach { receipt ->
                        if (!receipt.isCanceled) {
                            // Unlike restore, the user id comes only from the cached field, and
                            // the receipt is marked as not restored.
                            val purchaseInfo = PLYPurchaseReceipt(
                                storeProductId = receipt.sku,
                                purchaseToken = receipt.receiptId,
                                isAcknowledged = true,
                                isTestTransaction = isSandboxMode,
                                amazonUserId = userId,
                                country = response.userData?.marketplace ?: this@AmazonStore.userCountry,
                                priceCatalog = catalog.map { ProductCatalog(productId = it.key, price = it.value) },
                                isRestored = false,
                            )

                            // A receipt is synced only when a stored product has a plan with its
                            // SKU; receipts with no match are skipped.
                            PLYManager.storage.products.firstOrNull { product ->
                                product.plans.any{it.store_product_id == receipt.sku}
                            }?.let {product ->
                                validator.synchronize(
                                    validationInfo = purchaseInfo,
                                    product = product
                                ).join()
                            }
                        }
                    }
                }

            }
        })
        // Passing false asks only for updates since the last call rather than the full history.
        PurchasingService.getPurchaseUpdates(false)
    }

    override fun cancel(activity: Activity, plan: PLYPlan?) {
    }


    /**
     * Sends the purchase right away when the user id is known; otherwise it first fetches user
     * data, and the user data handler starts the purchase.
     */
    override fun purchase(activity: Activity, plan: PLYPlan, product: PLYProduct) {
        super.purchase(activity, plan, product)
        amazonListener.setListener(object : AmazonListener() {
            override fun onPurchaseResponse(response: PurchaseResponse?) {
                // The handler is removed before the result is handled, so only the first purchase
                // response is processed here.
                amazonListener.setListener(null)
                when (response?.requestStatus) {
                    null -> {
                        updateState(State.PurchaseFailed.apply { error = PLYError.Unknown() })
                    }

                    PurchaseResponse.RequestStatus.SUCCESSFUL -> {
                        val receipt = response.receipt
                        if (receipt == null) {
                            updateState(State.PurchaseFailed.apply { error = PLYError.AbsentReceipt })
                            return
                        }
                        // The plan's store id is preferred and the receipt SKU is the fallback,
                        // and the same id is passed to purchasedFromStore.
                        val purchaseInfo = PLYPurchaseReceipt(
                            storeProductId = plan.store_product_id ?: receipt.sku,
                            purchaseToken = receipt.receiptId,
                            isAcknowledged = true,
                            isTestTransaction = isSandboxMode,
                            amazonUserId = userId,
                            country = response.userData?.marketplace ?: this@AmazonStore.userCountry,
                            priceCatalog = catalog.map { ProductCatalog(
                                productId = it.key,
                                price = it.value
                            ) },
                            isRestored = true,
                        )
                        purchasedFromStore(plan.store_product_id ?: receipt.sku)
                        // Not joined: this callback cannot suspend, so validation runs on without
                        // waiting.
                        validator.validate(
                            validationInfo = purchaseInfo,
                            isRestore = false,
                            isImplicit = false,
                            isLastTransaction = true
                        )
                    }

                    PurchaseResponse.RequestStatus.FAILED -> {
                        // Amazon's generic FAILED status is reported to the app as a payment
                        // cancellation.
                        updateState(State.PurchaseFailed.apply { error = PLYError.PaymentCancelled })
                    }

                    PurchaseResponse.RequestStatus.INVALID_SKU -> {
                        updateState(State.PurchaseFailed.apply { error = PLYError.StoreProductNotAvailable })
                    }

                    PurchaseResponse.RequestStatus.ALREADY_PURCHASED -> {
                        updateState(State.AlreadyPurchased)
                        // Restores non-silently with the current purchase's product id, so a
                        // receipt for that SKU is reported as an in-app restore.
                        restorePurchases(currentPurchase?.plan?.store_product_id, false)
                    }

                    PurchaseResponse.RequestStatus.NOT_SUPPORTED -> {
                        updateState(State.NotAvailable)
                    }
                    else -> {}
                }
            }

            override fun onUserDataResponse(response: UserDataResponse?) {
                super.onUserDataResponse(response)
                // The purchase starts only on the user data response that first fills userId;
                // later responses change nothing.
                if (userId == null) {
                    userId = response?.userData?.userId
                    PurchasingService.purchase(plan.store_product_id)
                }
            }
        })

        // The purchasing event goes out before the request to Amazon is sent.
        PLYManager.newEvent(event = PLYEvent.InAppPurchasing(planVendorId = plan.vendorId))


        if (userId == null) {
            PurchasingService.getUserData()
        } else {
            PurchasingService.purchase(plan.store_product_id)
        }
    }

    /**
     * Notify Amazon that the purchase was fulfilled
     */
    override suspend fun consume(purchaseReceipt: PLYPurchaseReceipt): Boolean {
        // purchaseToken holds the Amazon receipt id, as the receipts built in this class set it;
        // the method returns true without checking the outcome.
        PurchasingService.notifyFulfillment(purchaseReceipt.purchaseToken, FulfillmentResult.FULFILLED)
        return true
    }

}
