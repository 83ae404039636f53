package io.fenteno.managers

import android.content.Context
import io.fenteno.amazon.AmazonStore
import io.fenteno.billing.Store
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYProduct

/**
 * A process-wide object, so its storage and listener outlive each test unless reset.
 */
object PLYManager {
    /**
     * The application context, set by the app before it uses the store
     */
    lateinit var context: Context

    /**
     * Read when store product ids are mapped back to plans; set products before the store reports
     * purchases.
     */
    val storage = Storage()

    /**
     * Receives every event the library sends
     */
    var eventListener: ((PLYEvent) -> Unit)? = null

    /**
     * Creates the store the library buys through
     */
    fun createStore(): Store = AmazonStore()

    /**
     * The event is logged even when no listener is set; it is then dropped.
     */
    fun newEvent(event: PLYEvent) {
        PLYLogger.d("Event: $event")
        eventListener?.invoke(event)
    }

    class Storage {
        /**
         * The app's products, each with its plans
         */
        var products: List<PLYProduct> = listOf()
    }
}
