/* Stand-in for React Native's DefaultNewArchitectureEntryPoint. */
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
    @JvmStatic
    val fabricEnabled: Boolean = true
}
