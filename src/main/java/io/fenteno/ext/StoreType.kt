/*
 * Identifies the store behind a Store; Amazon's Appstore is the one value.
 */
package io.fenteno.ext

enum class StoreType { AMAZON_APP_STORE }
