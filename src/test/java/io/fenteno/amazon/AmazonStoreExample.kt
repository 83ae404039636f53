/*
 * Walks the Amazon store through one app session under Robolectric: setup, availability,
 * connecting, country, products, a purchase and a restore, printing each result. Each store
 * request is answered by calling the store's amazonListener directly, in the order the requests
 * were made. Suspending calls start in async and are followed by yield, so the async body runs up
 * to its suspension before the answer is delivered. Idling the main looper then runs the
 * validator's coroutines, which are launched on Dispatchers.Main, so Backend.received is filled
 * before it is printed.
 */
package io.fenteno.amazon

import android.app.Activity
import android.os.Looper
import com.amazon.device.iap.internal.model.ProductBuilder
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder
import com.amazon.device.iap.internal.model.ReceiptBuilder
import com.amazon.device.iap.internal.model.UserDataBuilder
import com.amazon.device.iap.internal.model.UserDataResponseBuilder
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserDataResponse
import io.fenteno.billing.Backend
import io.fenteno.ext.DistributionType
import io.fenteno.managers.PLYManager
import io.fenteno.models.AmazonPeriod
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import java.util.Date
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The store as an app uses it. No Amazon Appstore app is here, so this example also answers in its
 * place, through the listener that the store registered. Run: mvn -B -q test -Dtest=AmazonStoreExample
 */
@RunWith(RobolectricTestRunner::class)
class AmazonStoreExample {

    @Test
    fun run() = runBlocking {
        // The app's part: the library gets the context and the app's products.
        val app = RuntimeEnvironment.getApplication()
        // Each plan's AmazonPeriod is what the store product later reports as subscriptionPeriod,
        // e.g. P1M for sku.month.
        val monthly = PLYPlan("monthly", "sku.month", AmazonPeriod("P1M"))
        val yearly = PLYPlan("yearly", "sku.year", AmazonPeriod("P1Y"))
        PLYManager.context = app
        // PLYProductsManager.getPlanFromStoreProductId looks plans up in these products by
        // store_product_id.
        PLYManager.storage.products = listOf(PLYProduct(listOf(monthly)), PLYProduct(listOf(yearly)))
        PLYManager.eventListener = { println("Event: $it") }
        // The availability check is asserted true with this installer name, and false with another
        // one.
        app.packageManager.setInstallerPackageName(app.packageName, "com.amazon.venezia")

        // createStore returns an AmazonStore, which the cast to reach amazonListener relies on.
        val store = PLYManager.createStore()
        println("Available: ${store.checkAvailability()}")
        store.connect { connected, error -> println("Connected: $connected, error: $error") }

        // The Appstore's part answers each request.
        val appstore = (store as AmazonStore).amazonListener
        // The marketplace set here is what storeCountry reports afterwards.
        val user = UserDataBuilder().setUserId("amazon-user").setMarketplace("US").build()
        appstore.onUserDataResponse(
            UserDataResponseBuilder().setRequestId(RequestId()).setUserData(user)
                .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).build()
        )
        println("Country: ${store.storeCountry()}")

        // getProducts suspends until a matching product data answer arrives, so it cannot simply
        // be awaited here.
        val products = async { store.getProducts(DistributionType.RENEWING_SUBSCRIPTION, listOf(monthly, yearly)) }
        yield()
        // Both products are subscriptions, the type a RENEWING_SUBSCRIPTION query keeps.
        val catalog = listOf("sku.month" to "$4.99", "sku.year" to "$39.99").associate { (sku, price) ->
            sku to ProductBuilder().setSku(sku).setProductType(ProductType.SUBSCRIPTION).setPrice(price)
                .setTitle("Premium").setDescription("All features").setSmallIconUrl("icon.png").build()
        }
        appstore.onProductDataResponse(
            ProductDataResponseBuilder().setRequestId(RequestId()).setProductData(catalog)
                .setUnavailableSkus(setOf()).setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL).build()
        )
        // The period comes from each plan's AmazonPeriod, the price from the answered Amazon
        // product.
        products.await().forEach { println("Product: ${it.productId()} ${it.price()} every ${it.subscriptionPeriod()}") }

        val bought = ReceiptBuilder().setReceiptId("receipt-1").setSku("sku.month")
            .setProductType(ProductType.SUBSCRIPTION).setPurchaseDate(Date()).build()
        // The store records currentPurchase and sends an InAppPurchasing event before any answer
        // arrives.
        store.purchase(Robolectric.buildActivity(Activity::class.java).get(), monthly, PLYProduct(listOf(monthly)))
        appstore.onPurchaseResponse(
            PurchaseResponseBuilder().setRequestId(RequestId()).setUserData(user).setReceipt(bought)
                .setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL).build()
        )
        shadowOf(Looper.getMainLooper()).idle()

        // A receipt cancelled long ago; restore skips cancelled receipts, so only bought should be
        // validated.
        val cancelled = ReceiptBuilder().setReceiptId("receipt-0").setSku("sku.year")
            .setProductType(ProductType.SUBSCRIPTION).setPurchaseDate(Date(0)).setCancelDate(Date(1)).build()
        // null means the restore is not tied to a product being bought.
        store.restorePurchases(null, false)
        appstore.onPurchaseUpdatesResponse(
            PurchaseUpdatesResponseBuilder().setRequestId(RequestId()).setUserData(user).setReceipts(listOf(cancelled, bought))
                .setHasMore(false).setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).build()
        )
        // Runs the validator coroutines queued on the main thread so their receipts reach the
        // backend.
        shadowOf(Looper.getMainLooper()).idle()
        // state stays null when the store recorded no outcome, hence the fallback text.
        println("State: ${store.state ?: "none reported"}")
        Backend.received.forEach { println("Backend received: $it") }
    }
}
