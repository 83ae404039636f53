/*
 * An app product, given as the list of plans it sells.
 */
package io.fenteno.models

data class PLYProduct(val plans: List<PLYPlan>)
