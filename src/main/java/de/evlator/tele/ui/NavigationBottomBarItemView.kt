/*
 * Builds a bottom bar entry by inflating its binding layout into itself. It then reads an icon and
 * a text resource id from XML attributes and applies them to the first two children once inflation
 * ends. Ids left at 0 leave that child unchanged.
 */
package de.evlator.tele.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import de.evlator.widget.TextView
import de.jalvevia.R
import de.jalvevia.databinding.NavigationBottomBarItemViewBinding

class NavigationBottomBarItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
		defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr)
{
	private var _binding: NavigationBottomBarItemViewBinding? = null

	val binding: NavigationBottomBarItemViewBinding
		get() = _binding!!

	var iconId: Int = 0

	var textId: Int = 0

	init
	{
		_binding = NavigationBottomBarItemViewBinding.inflate(LayoutInflater.from(context), this)

		context.obtainStyledAttributes(attrs, R.styleable.NavigationBottomBarItemView, defStyleAttr, 0).apply {

			// getIndex walks only the attributes actually present, so unset ones keep the default
			// 0.
			for (idx in 0 until indexCount)
			{
				// styleable index 0 is the icon, index 1 the text
				when (val attr: Int = getIndex(idx))
				{
					R.styleable.NavigationBottomBarItemView_bottomBarIcon -> this@NavigationBottomBarItemView.iconId = getResourceId(attr, 0)

					R.styleable.NavigationBottomBarItemView_bottomBarText -> this@NavigationBottomBarItemView.textId = getResourceId(attr, 0)
				}
			}

			// recycle releases the TypedArray, so it must not be read afterwards.
			recycle()
		}

	}

	override fun onFinishInflate()
	{
		super.onFinishInflate()

		// This runs only after XML inflation, so an iconId or textId set later in code is not
		// applied here.
		if (iconId > 0) (getChildAt(0) as? ImageView)?.let { imageView ->

			imageView.setImageDrawable(ResourcesCompat.getDrawable(resources, iconId, null))
		}

		if (textId > 0) (getChildAt(1) as? TextView)?.let { textView ->

			textView.text = resources.getString(textId)
		}
	}
}
