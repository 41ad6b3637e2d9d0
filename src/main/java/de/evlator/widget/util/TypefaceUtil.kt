package de.evlator.widget.util

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Build

import androidx.core.content.res.ResourcesCompat

import java.util.Locale

/**
 * Typefaces by font name and style, cached for the life of the process.
 *
 * The name is one of the app's fonts (res/font, e.g. "verdana"), else a system family such as
 * "sans-serif". A style of 0 to 3 is Typeface.NORMAL, BOLD, ITALIC or BOLD_ITALIC; larger values
 * are a weight (1 to 1000) plus [ITALIC_FLAG] for italic, e.g. 700 is bold and 1424 is italic at
 * weight 400.
 */
object TypefaceUtil
{
    const val ITALIC_FLAG = 0x400

    private val families = HashMap<String, Typeface>()
    private val styled = HashMap<String, Typeface>()

    @JvmStatic
    fun getTypeface(context: Context, name: String, style: Int): Typeface
    {
        val key = name.lowercase(Locale.ENGLISH)
        synchronized(this) {
            styled["$key/$style"]?.let { return it }
            val family = families[key] ?: loadFamily(context, key).also { families[key] = it }
            return create(family, style).also { styled["$key/$style"] = it }
        }
    }

    /**
     * The given family in the given style (see the class comment); a null family stands for the
     * default one.
     */
    @JvmStatic
    fun create(family: Typeface?, style: Int): Typeface
    {
        if (style in 0..3) return Typeface.create(family, style)
        val weight = (style and (ITALIC_FLAG - 1)).coerceIn(1, 1000)
        val italic = (style and ITALIC_FLAG) != 0
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Typeface.create(family, weight, italic)
               else Typeface.create(family, (if (weight >= 600) Typeface.BOLD else 0) or (if (italic) Typeface.ITALIC else 0))
    }

    private fun loadFamily(context: Context, key: String): Typeface
    {
        // A font resource of the app wins over a system family of the same name.
        val id = context.resources.getIdentifier(key, "font", context.packageName)
        if (id != 0) {
            try {
                ResourcesCompat.getFont(context, id)?.let { return it }
            } catch (e: Resources.NotFoundException) {
                // not loadable: the system family below
            }
        }
        return Typeface.create(key, Typeface.NORMAL)
    }
}
