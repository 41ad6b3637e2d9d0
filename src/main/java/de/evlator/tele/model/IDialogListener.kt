/*
 * Callbacks for a DialogFragment's positive, negative and neutral buttons and for its dismissal,
 * each receiving that dialog.
 */
package de.evlator.tele.model

import androidx.fragment.app.DialogFragment

interface IDialogListener {

    fun onPositiveButtonClicked(dialog: DialogFragment)

    fun onNegativeButtonClicked(dialog: DialogFragment)

    fun onNeutralButtonClicked(dialog: DialogFragment)

    fun onDismiss(dialog: DialogFragment)
}
