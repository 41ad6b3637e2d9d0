/*
 * Lets the user pick the remember type stored in WatchItemManager from a container of child views
 * whose view ids double as RememberType ids. onViewCreated gives the children one shared click
 * listener, and onResume highlights the child that matches the current value. A click writes the
 * new value and dismisses the dialog. The companion finds, closes and shows the dialog under a
 * single fragment tag.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.fragment.app.FragmentManager
import de.evlator.tele.model.IDialogListener
import de.evlator.tele.organizer.RememberType
import de.evlator.tele.organizer.WatchItemManager
import de.jalvevia.databinding.DialogChooseRememberTypeBinding

class DialogChooseRememberType : AbstractDialogFragment() {

    private var binding: DialogChooseRememberTypeBinding? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The dialog may be cancelled, which leaves the stored type unchanged.
        isCancelable = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DialogChooseRememberTypeBinding.inflate(inflater, container, false)

        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // One listener serves all children, and the clicked view's id is what selects the type.
        val clickListener = View.OnClickListener { onRememberTypeClicked(it.id) }

        binding?.dialogChooseRememberTypeItemContainer?.also {
            val count = it.childCount
            var child: View?
            for(n in 0 until count) {
                child = it.getChildAt(n)

                // Children without an id (View.NO_ID) get no listener, so only views that carry an
                // id can change the type.
                if(child != null && View.NO_ID != child.id) {
                    child.setOnClickListener(clickListener)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // The value is read on each resume so the highlight follows it. For example, if type.id
        // equals the second child's id, only that child ends up selected and every other child is
        // deselected.
        val type = WatchItemManager.rememberType

        binding?.dialogChooseRememberTypeItemContainer?.also {
            val count = it.childCount
            var child: View?

            for(n in 0 until count) {
                child = it.getChildAt(n)

                child?.apply {
                    isSelected = (id == type.id)
                }
            }
        }
    }

    private fun onRememberTypeClicked(@IdRes id: Int) {
        // The view id is mapped back to a RememberType before it is stored, and only then is the
        // dialog dismissed.
        WatchItemManager.rememberType = RememberType.valueById(id)

        doDismiss()
    }

    override fun adjustWindowLayout() {}


    companion object {

        const val TAG = "DialogChooseRememberType"

        fun newInstance() = DialogChooseRememberType()

        fun hasInstance(fm: FragmentManager?): Boolean = (null != fm?.findFragmentByTag(TAG))

        /**
         * Dismisses only when the fragment found under TAG is of this class; a null manager or a
         * missing fragment does nothing.
         */
        fun closeInstance(fm: FragmentManager?) {
            (fm?.findFragmentByTag(TAG) as? DialogChooseRememberType)?.doDismiss()
        }

        fun show(fragmentManager: FragmentManager, listener: IDialogListener? = null) {
            newInstance().apply {
                dialogListener = listener

                show(fragmentManager, TAG)
            }
        }
    }
}
