// Stand-in for Android's device font lookup: DeviceFontFamilyName fonts hand on to Compose for
// desktop's system font lookup by family name.
package androidx.compose.ui.text.font

import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.platform.SystemFont

/**
 * The name is not checked here, whereas the library's constructor requires it to be non-empty.
 */
@JvmInline
value class DeviceFontFamilyName(val name: String)

@OptIn(ExperimentalTextApi::class)
fun Font(familyName: DeviceFontFamilyName, weight: FontWeight = FontWeight.Normal, style: FontStyle = FontStyle.Normal): Font =
    SystemFont(familyName.name, weight, style)
