package io.fenteno.billing

import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPurchaseReceipt
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Sends the store's receipts to the library's backend; each call returns the job that ends once the
 * backend has answered.
 */
class Validator(private val store: Store) {

    /**
     * Runs in the store's scope on the main thread; the backend's grant is only logged, so callers
     * get only the Job to wait on.
     */
    fun validate(
        validationInfo: PLYPurchaseReceipt,
        isRestore: Boolean,
        isImplicit: Boolean,
        isLastTransaction: Boolean
    ): Job = store.launch {
        val granted = Backend.validate(validationInfo, isRestore, isImplicit, isLastTransaction)
        PLYLogger.d("Validated ${validationInfo.storeProductId}: granted $granted")
    }

    /**
     * Same as validate, but the backend also gets the product the receipt belongs to.
     */
    fun synchronize(validationInfo: PLYPurchaseReceipt, product: PLYProduct): Job = store.launch {
        val granted = Backend.synchronize(validationInfo, product)
        PLYLogger.d("Synchronized ${validationInfo.storeProductId}: granted $granted")
    }
}
