/*
 * Kinds of sale that the store's product and history queries take.
 */
package io.fenteno.ext

enum class DistributionType { CONSUMABLE, NON_CONSUMABLE, RENEWING_SUBSCRIPTION }
