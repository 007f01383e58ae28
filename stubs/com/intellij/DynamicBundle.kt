// Stand-in for the host's message bundle: a key that the bundle lacks comes back as !key!.
package com.intellij

import java.text.MessageFormat
import java.util.MissingResourceException
import java.util.ResourceBundle

open class DynamicBundle(private val pathToBundle: String) {
  fun getMessage(key: String, vararg params: Any): String {
    val bundle = try { ResourceBundle.getBundle(pathToBundle) } catch (e: MissingResourceException) { null }
    if (bundle == null || !bundle.containsKey(key)) return "!$key!"
    return MessageFormat.format(bundle.getString(key), *params)
  }
}
