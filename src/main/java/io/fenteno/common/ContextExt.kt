/*
 * Tells whether the device reports the Fire TV hardware system feature.
 */
package io.fenteno.common

import android.content.Context

fun Context.isFireTv(): Boolean = packageManager.hasSystemFeature("amazon.hardware.fire_tv")
