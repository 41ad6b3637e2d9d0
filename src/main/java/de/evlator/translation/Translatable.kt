package de.evlator.translation

import androidx.annotation.StringRes

/**
 * A view whose text comes from a translation key (the name of a string resource) or a string
 * resource id.
 */
interface Translatable
{
	var translationKey: String?

	var translationRes: Int

	fun setTranslation(key: String?, @StringRes res: Int)
}
