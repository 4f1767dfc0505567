/*
 * Holds the program's version string as a compile-time constant.
 */
package org.nortador.core

object BuildConfig {
    const val VERSION: String = "10.6.0"
}
