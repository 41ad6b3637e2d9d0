/*
 * An item identified by an integer id, with the image type constants that ImageType accepts.
 */
package de.evlator.tele.model

import androidx.annotation.IntDef

internal interface IImageItem {

    companion object {

        const val IMAGE_TYPE_NORMAL : Int = 0x0000
        const val IMAGE_TYPE_ALT : Int = 0x0001
        /**
         * There are two types, so this is one past IMAGE_TYPE_ALT.
         */
        const val IMAGE_TYPE_COUNT : Int = 0x0002

    }

    val id : Int

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(IMAGE_TYPE_NORMAL, IMAGE_TYPE_ALT)
    private annotation class ImageType
}
