/*
 * Holds the app-wide text scale as observable data. The stored preference is read on first access,
 * and a change is saved to preferences before observers are updated.
 */
package de.evlator.tele.ui

import de.evlator.tele.model.PreferencesManager
import de.evlator.tele.model.SimpleLiveData

object GlobalScaleService {
	private var textScaleLoaded = false

	val globalTextScale = SimpleLiveData<Float>(1f)

	val textScale: Float
		get() {
			if (!textScaleLoaded) {
				globalTextScale.updateWith(PreferencesManager.getTextScale())
				textScaleLoaded = true
			}

			return globalTextScale.value ?: 1f
		}

	fun setTextScale(newTextScale: Float) {
		if (textScale != newTextScale) {
			PreferencesManager.setTextScale(newTextScale)
			globalTextScale.updateWith(newTextScale)
		}
	}
}
