/*
 * Forwards Amazon in-app purchasing callbacks to another AmazonListener chosen at runtime. start
 * registers this object with PurchasingService using the context held by PLYManager. Each of the
 * four response callbacks then passes its response unchanged to that delegate, or drops it when
 * none is set.
 */
package io.fenteno.amazon

import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.UserDataResponse

import io.fenteno.managers.PLYManager

internal open class AmazonListener : PurchasingListener {

    /**
     * Delegate for every callback. It stays null until setListener is called, and responses that
     * arrive while it is null are discarded.
     */
    private var listener: AmazonListener? = null

    internal fun setListener(listener: AmazonListener?) {
        this.listener = listener
    }

    internal fun start() {
        PurchasingService.registerListener(PLYManager.context, this)
    }

    override fun onUserDataResponse(response: UserDataResponse?) {
        listener?.onUserDataResponse(response)
    }

    override fun onProductDataResponse(response: ProductDataResponse?) {
        listener?.onProductDataResponse(response)
    }

    override fun onPurchaseResponse(response: PurchaseResponse?) {
        listener?.onPurchaseResponse(response)
    }

    override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse?) {
        listener?.onPurchaseUpdatesResponse(response)
    }

}
