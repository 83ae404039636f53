/*
 * Checks the Amazon store against scripted Appstore answers under Robolectric. setUp resets the
 * shared PLYManager and Backend objects and makes a fresh connected store for each test; builders
 * make products, receipts and responses, and the overloaded answer helpers choose the listener
 * callback by argument type. Each test starts a request, delivers its answer, then idles the main
 * looper so validator coroutines on Dispatchers.Main run before Backend.received or events are
 * asserted. Suspending calls are wrapped in async and followed by yield so they have suspended
 * before being answered.
 */
package io.fenteno.amazon

import android.app.Activity
import android.os.Looper
import android.os.Parcel
import com.amazon.device.iap.internal.model.ProductBuilder
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder
import com.amazon.device.iap.internal.model.ReceiptBuilder
import com.amazon.device.iap.internal.model.UserDataBuilder
import com.amazon.device.iap.internal.model.UserDataResponseBuilder
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserDataResponse
import io.fenteno.billing.Backend
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.State
import io.fenteno.managers.PLYManager
import io.fenteno.models.AmazonPeriod
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPurchaseReceipt
import java.util.Date
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Each test plays the Amazon Appstore: it answers through the listener that the store registered.
 */
@RunWith(RobolectricTestRunner::class)
class AmazonStoreTest {
    /**
     * A getter, so every use reads the current Robolectric application instead of one captured
     * when the test instance was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val monthly = PLYPlan("monthly", "sku.month", AmazonPeriod("P1M"))
    /**
     * lifetime has no AmazonPeriod, so an AmazonProduct built from it reports a null subscription
     * period.
     */
    private val lifetime = PLYPlan("lifetime", "sku.life")
    private val monthlyProduct = PLYProduct(listOf(monthly))
    /**
     * One minute before the test instance was made; used as every purchase date and as an already
     * passed cancel date.
     */
    private val past = Date(System.currentTimeMillis() - 60_000)
    /**
     * JUnit builds a new instance for each test, so each test starts with an empty list.
     */
    private val events = mutableListOf<PLYEvent>()
    private lateinit var store: AmazonStore

    @Before
    fun setUp() {
        PLYManager.context = app
        PLYManager.storage.products = listOf(monthlyProduct, PLYProduct(listOf(lifetime)))
        PLYManager.eventListener = { events.add(it) }
        Backend.received.clear()
        store = PLYManager.createStore() as AmazonStore
        // Connects without a callback; the connect test connects again with one.
        store.connect(null)
    }

    /**
     * Runs every queued main-looper task, including coroutines the validator launches on
     * Dispatchers.Main.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun userData(userId: String = "user") =
        UserDataBuilder().setUserId(userId).setMarketplace("US").build()

    /**
     * The purchase test passes buyer here to show that the receipt's amazonUserId comes from this
     * answer, while the purchase response carries user.
     */
    private fun answerUser(userId: String = "user") = store.amazonListener.onUserDataResponse(
        UserDataResponseBuilder().setRequestId(RequestId()).setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL)
            .setUserData(userData(userId)).build()
    )

    /**
     * Every product costs $1.99 and is described as About <sku>, as the AmazonProduct test
     * expects.
     */
    private fun product(sku: String, type: ProductType) = ProductBuilder().setSku(sku).setProductType(type)
        .setDescription("About $sku").setPrice("$1.99").setSmallIconUrl("icon").setTitle("Title $sku").build()

    private fun answer(vararg products: Product) = store.amazonListener.onProductDataResponse(
        ProductDataResponseBuilder().setRequestId(RequestId()).setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
            .setProductData(products.associateBy { it.sku }).setUnavailableSkus(setOf()).build()
    )

    /**
     * Receipts are ENTITLED, with id receipt-<sku> and purchase date past; a null cancelDate means
     * the purchase is still active.
     */
    private fun receipt(sku: String, cancelDate: Date? = null) = ReceiptBuilder().setReceiptId("receipt-$sku")
        .setSku(sku).setProductType(ProductType.ENTITLED).setPurchaseDate(past).setCancelDate(cancelDate).build()

    /**
     * Purchase-updates answer; hasMore true makes the store wait for another page before the last
     * receipt is flagged.
     */
    private fun answer(
        vararg receipts: Receipt,
        hasMore: Boolean = false,
        status: PurchaseUpdatesResponse.RequestStatus = PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL
    ) = store.amazonListener.onPurchaseUpdatesResponse(
        PurchaseUpdatesResponseBuilder().setRequestId(RequestId()).setRequestStatus(status).setUserData(userData())
            .setReceipts(receipts.toList()).setHasMore(hasMore).build()
    )

    /**
     * Purchase answer; the receipt defaults to null for statuses that carry none.
     */
    private fun answer(status: PurchaseResponse.RequestStatus, receipt: Receipt? = null) =
        store.amazonListener.onPurchaseResponse(
            PurchaseResponseBuilder().setRequestId(RequestId()).setRequestStatus(status).setUserData(userData())
                .setReceipt(receipt).build()
        )

    /**
     * Passes monthlyProduct as the product even when the plan is lifetime, and builds a bare
     * Activity for each purchase.
     */
    private fun purchase(plan: PLYPlan = monthly) =
        store.purchase(Robolectric.buildActivity(Activity::class.java).get(), plan, monthlyProduct)

    @Test
    fun availableOnFireTvOrWhenInstalledFromAmazon() = runBlocking {
        val packages = app.packageManager
        // A fresh Robolectric install has no installer and no Fire TV feature, so the store is
        // unavailable.
        assertFalse(store.checkAvailability())
        packages.setInstallerPackageName(app.packageName, "com.android.vending")
        assertFalse(store.checkAvailability() || store.isReady())
        packages.setInstallerPackageName(app.packageName, "com.amazon.venezia")
        // With com.amazon.venezia as installer, availability and readiness are both true.
        assertTrue(store.checkAvailability() && store.isReady())
        packages.setInstallerPackageName(app.packageName, null)
        // With no installer, the Fire TV system feature alone makes the store available, the same
        // feature Context.isFireTv checks.
        shadowOf(packages).setSystemFeature("amazon.hardware.fire_tv", true)
        assertTrue(store.checkAvailability())
    }

    @Test
    fun connectCallsBackAndTakesTheCountryFromUserData() {
        var connected: Pair<Boolean, PLYError?>? = null
        store.connect { ok, error -> connected = ok to error }
        // After this answer the callback has reported (true, null), and storeCountry gives the
        // answer's marketplace.
        answerUser()
        assertEquals(true to null, connected)
        assertEquals("US", store.storeCountry())
    }

    @Test
    fun getProductsReturnsTheAnsweredProductsWithTheirPlansPeriods() = runBlocking {
        val products = async { store.getProducts(DistributionType.RENEWING_SUBSCRIPTION, listOf(monthly)) }
        yield()
        answer(product("sku.month", ProductType.SUBSCRIPTION))
        val product = products.await().single()
        // P1M comes from the plan and $1.99 from the answer; the store also keeps sku to price in
        // catalog.
        assertEquals(listOf("sku.month", "P1M", "$1.99"), listOf(product.productId(), product.subscriptionPeriod(), product.price()))
        assertEquals(mapOf("sku.month" to "$1.99"), store.catalog)
    }

    @Test
    fun getProductsIgnoresAnotherTypeAndAnswersNoPlansAtOnce() = runBlocking {
        val products = async { store.getProducts(DistributionType.NON_CONSUMABLE, listOf(lifetime)) }
        yield()
        // Subscription and consumable answers leave a NON_CONSUMABLE query waiting until an
        // ENTITLED product arrives.
        answer(product("sku.month", ProductType.SUBSCRIPTION))
        answer(product("sku.coins", ProductType.CONSUMABLE))
        assertTrue(products.isActive)
        answer(product("sku.life", ProductType.ENTITLED))
        assertEquals(listOf("sku.life"), products.await().map { it.productId() })
        // With no plans, getProducts returns an empty result without waiting for an answer, so it
        // needs no async.
        assertTrue(store.getProducts(DistributionType.CONSUMABLE, listOf()).isEmpty())
    }

    @Test
    fun getHistoryReturnsThePlansOfPastCancellations() = runBlocking {
        val history = async { store.getHistory(DistributionType.NON_CONSUMABLE) }
        yield()
        val future = Date(System.currentTimeMillis() + 60_000)
        // Only receipts cancelled in the past count: the two sku.month receipts give the monthly
        // plan once, while future-cancelled and uncancelled sku.life receipts are left out.
        answer(receipt("sku.month", past), receipt("sku.month", past), receipt("sku.life", future), receipt("sku.life"))
        assertEquals(listOf(monthly), history.await())

        val failed = async { runCatching { store.getHistory(DistributionType.NON_CONSUMABLE) } }
        yield()
        // A FAILED answer makes getHistory throw, with the status name as the exception message.
        answer(status = PurchaseUpdatesResponse.RequestStatus.FAILED)
        assertEquals("FAILED", failed.await().exceptionOrNull()?.message)
    }

    @Test
    fun restoreValidatesEachReceiptPageByPage() {
        store.restorePurchases("sku.month", isSilent = true)
        // sku.month is the product the restore was started for, so it gives InAppRestored;
        // sku.gone was cancelled and is skipped; sku.life gives RestoreSucceeded.
        answer(receipt("sku.month"), receipt("sku.gone", past), receipt("sku.life"), hasMore = true)
        idle()
        // The second page's sku.other matches no stored plan, so its event carries a null vendor
        // id.
        answer(receipt("sku.other"))
        idle()
        assertEquals(
            listOf(PLYEvent.InAppRestored("monthly"), PLYEvent.RestoreSucceeded("lifetime"), PLYEvent.RestoreSucceeded(null)),
            events
        )
        assertEquals(listOf("sku.month", "sku.life", "sku.other"), Backend.received.map { it.receipt.storeProductId })
        // Only the last receipt of the last page is flagged as the last transaction.
        assertEquals(listOf(false, false, true), Backend.received.map { it.isLastTransaction })
        // Restored receipts are sent as restore and implicit, with isRestored set on the receipt.
        assertTrue(Backend.received.all { it.isRestore && it.isImplicit && it.receipt.isRestored })
    }

    @Test
    fun restoreReportsNoProductsOrAFailedAnswer() {
        store.restorePurchases(null, isSilent = false)
        // The only receipt is cancelled, so nothing is left to restore: NoProductsToRestore, and
        // state RestorationNoProducts.
        answer(receipt("sku.month", past))
        idle()
        assertEquals(PLYEvent.RestoreFailed(PLYError.NoProductsToRestore, null), events.last())
        assertEquals(State.RestorationNoProducts, store.state)

        store.restorePurchases(null, isSilent = true)
        // A FAILED answer reports AbsentReceipt with state RestorationFailed(restoreAll true), and
        // nothing reaches the backend.
        answer(status = PurchaseUpdatesResponse.RequestStatus.FAILED)
        assertEquals(PLYEvent.RestoreFailed(PLYError.AbsentReceipt, null), events.last())
        val state = store.state as State.RestorationFailed
        assertEquals(true to PLYError.AbsentReceipt, state.restoreAll to state.error)
        assertTrue(Backend.received.isEmpty())
    }

    @Test
    fun synchronizeSendsTheReceiptsOfStoredPlans() {
        store.synchronizePurchases()
        // Only sku.month is sent: sku.life was cancelled and sku.unknown matches no stored plan;
        // the product sent is the PLYProduct holding the plan.
        answer(receipt("sku.month"), receipt("sku.life", past), receipt("sku.unknown"))
        idle()
        assertEquals(listOf("sku.month" to monthlyProduct), Backend.received.map { it.receipt.storeProductId to it.product })
    }

    @Test
    fun purchaseWaitsForTheUserAndValidatesTheReceipt() {
        purchase()
        // The event is sent at once, before any answer.
        assertEquals(listOf(PLYEvent.InAppPurchasing("monthly")), events)
        answerUser("buyer")
        answer(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("sku.month"))
        idle()
        val sent = Backend.received.single()
        assertEquals(listOf("sku.month", "buyer"), listOf(sent.receipt.storeProductId, sent.receipt.amazonUserId))
        // A direct purchase is neither restore nor implicit, and its sku is recorded in
        // purchasedStoreProductIds.
        assertFalse(sent.isRestore || sent.isImplicit)
        assertEquals(listOf("sku.month"), store.purchasedStoreProductIds)
    }

    @Test
    fun purchaseReportsEachFailure() {
        // FAILED maps to PaymentCancelled and INVALID_SKU to StoreProductNotAvailable, both under
        // state PurchaseFailed.
        listOf(
            PurchaseResponse.RequestStatus.FAILED to PLYError.PaymentCancelled,
            PurchaseResponse.RequestStatus.INVALID_SKU to PLYError.StoreProductNotAvailable
        ).forEach { (status, error) ->
            purchase()
            answer(status)
            assertEquals(State.PurchaseFailed to error, store.state to store.state?.error)
        }
        purchase()
        answer(PurchaseResponse.RequestStatus.NOT_SUPPORTED)
        // NOT_SUPPORTED gives NotAvailable.
        assertEquals(State.NotAvailable, store.state)

        purchase(lifetime)
        answer(PurchaseResponse.RequestStatus.ALREADY_PURCHASED)
        assertEquals(State.AlreadyPurchased, store.state)
        // After ALREADY_PURCHASED, a purchase-updates answer is processed with lifetime as the
        // product being bought: lifetime gets InAppRestored and monthly gets RestoreSucceeded.
        answer(receipt("sku.month"), receipt("sku.life"))
        idle()
        assertEquals(listOf(PLYEvent.RestoreSucceeded("monthly"), PLYEvent.InAppRestored("lifetime")), events.takeLast(2))
    }

    @Test
    fun consumeNotifiesTheFulfilment() = runBlocking {
        // Arguments in order: sku, purchase token, acknowledged, test transaction, Amazon user id,
        // country, price catalog, restored.
        val receipt = PLYPurchaseReceipt("sku.month", "receipt", true, false, "user", "US", listOf(), false)
        assertTrue(store.consume(receipt))
    }

    @Test
    fun amazonProductKeepsTheAmazonDataAndParcels() {
        val amazon = product("sku.month", ProductType.SUBSCRIPTION)
        // fromProduct takes description, price, sku, title and type from the Amazon product and
        // the period from the plan; the other fields stay null or 0.
        val product = AmazonProduct.fromProduct(amazon, monthly)
        assertEquals(
            AmazonProduct("About sku.month", null, null, 0, 0, null, null, 0, "$1.99", 0, null, "sku.month", "P1M", "Title sku.month", ProductType.SUBSCRIPTION),
            product
        )
        // A plan without an AmazonPeriod gives a null period.
        assertNull(AmazonProduct.fromProduct(amazon, lifetime).subscriptionPeriod())
        val parcel = Parcel.obtain()
        parcel.writeParcelable(product, 0)
        parcel.setDataPosition(0)
        // The read copy equals the one written even though its original field is null, so original
        // is left out of both parcelling and equality.
        val unparcelled = parcel.readParcelable(AmazonProduct::class.java.classLoader, AmazonProduct::class.java)
        assertEquals(product, unparcelled)
        assertTrue(product.original === amazon && unparcelled?.original == null)
    }
}
