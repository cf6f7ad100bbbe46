/* Stand-in for react-native-screens' CustomToolbar, the native header's toolbar view. */
package com.swmansion.rnscreens

import android.content.Context
import androidx.appcompat.widget.Toolbar

class CustomToolbar(context: Context) : Toolbar(context)
