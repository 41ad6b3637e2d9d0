/*
 * Shows a broadcast's title, subtitle, extras, date and time range in a cancelable dialog. Tapping
 * anywhere opens the program detail through ActivityCore and then closes the dialog. The fields
 * are read in onCreate, from saved state if present and otherwise from the arguments built by
 * newInstance. onSaveInstanceState writes them back under the same keys, so they survive
 * recreation. onViewCreated hides each view whose value is blank or not positive.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentManager

import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.model.IDialogListener
import de.evlator.tele.util.TimeUtil
import de.jalvevia.R
import de.jalvevia.databinding.FragmentDialogProgramDetailInfoBinding

class FragmentDialogProgramDetailInfo : AbstractDialogFragment() {

    private var binding: FragmentDialogProgramDetailInfoBinding? = null

    /**
     * A broadcastId of -1 marks that no broadcast was passed. handleClick skips navigation in that
     * case, and onCreate calls doDismiss.
     */
    private var broadcastId = -1L
    private var title: String? = null
    private var subTitle: String? = null
    private var extras: String? = null
    /**
     * Date and time views appear only when these values are above zero, so the default of -1 keeps
     * them hidden.
     */
    private var time = -1
    private var timeEnd = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setCancelable(true)

        // Saved state takes priority because it holds the same keys as the arguments. On first
        // creation it is null, so the arguments are used. If both are null, every field keeps its
        // default.
        val args = savedInstanceState ?: arguments

        args?.let {
            // Missing keys fall back to the same defaults the fields start with, so a partial
            // bundle behaves like an unset field.
            broadcastId = args.getLong(ARG_BROADCAST_ID, -1)
            title = args.getString(ARG_TITLE, null)
            subTitle = args.getString(ARG_SUBTITLE, null)
            extras = args.getString(ARG_GENRE_EXTRA, null)
            time = args.getInt(ARG_TIME, -1)
            timeEnd = args.getInt(ARG_TIME_END, -1)
        }

        // Without a broadcast id there is nothing to open on click, so doDismiss is called right
        // away.
        if (-1L == broadcastId) {
            doDismiss()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Uses the same keys as newInstance, so onCreate can read either bundle the same way.
        outState.putLong(ARG_BROADCAST_ID, broadcastId)
        outState.putString(ARG_TITLE, title)
        outState.putString(ARG_SUBTITLE, subTitle)
        outState.putString(ARG_GENRE_EXTRA, extras)
        outState.putInt(ARG_TIME, time)
        outState.putInt(ARG_TIME_END, timeEnd)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        binding = FragmentDialogProgramDetailInfoBinding.inflate(inflater, container, false)

        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.dialogProgramDetailInfoTitle?.apply {
            text = title
            // isNullOrBlank also hides whitespace-only text. For example, a title of "  " leaves
            // the view GONE.
            visibility = if (title.isNullOrBlank()) View.GONE else View.VISIBLE
        }

        binding?.dialogProgramDetailInfoSubTitle?.apply {
            text = subTitle
            visibility = if (subTitle.isNullOrBlank()) View.GONE else View.VISIBLE
        }

        binding?.dialogProgramDetailInfoExtras?.text = extras
        binding?.dialogProgramDetailInfoExtras?.visibility =
            if (extras.isNullOrBlank()) View.GONE else View.VISIBLE

        binding?.dialogProgramDetailInfoDate?.apply {
            // formatDate runs even for -1, but the view is then GONE, so that text is never
            // visible.
            text = TimeUtil.formatDate(time)
            visibility = if (time > 0) View.VISIBLE else View.GONE
        }

        binding?.dialogProgramDetailInfoTimes?.apply {
            text = getString(
                R.string.dialog_program_detail_info_times_fmt,
                TimeUtil.formatTimeHourMin(time),
                TimeUtil.formatTimeHourMin(timeEnd)
            )

            // Both ends must be positive. With time 0 and timeEnd 3600, the range stays hidden.
            visibility = if (time > 0 && timeEnd > 0) View.VISIBLE else View.GONE
        }

        // The whole root acts as the click target, not a single button.
        binding?.root?.setOnClickListener { handleClick() }
    }

    private fun handleClick() {
        // Navigation needs both a real id and an ActivityCore host. doDismiss below runs in every
        // case.
        if (-1L != broadcastId && activity is ActivityCore) {
            (activity as? ActivityCore)?.onShowDetailForViewableById(broadcastId, FragmentProgramDetail.TYPE_PROGRAM)
        }

        doDismiss()
    }

    /**
     * The empty body replaces the base class's adjustWindowLayout, and super is not called.
     */
    override fun adjustWindowLayout() {
    }

    companion object {
        const val TAG = "FragmentDialogProgramDetailInfo"

        /**
         * These single-letter keys are shared by the arguments and the saved state, so each must
         * stay distinct.
         */
        private const val ARG_BROADCAST_ID = "a"
        private const val ARG_TITLE = "b"
        private const val ARG_SUBTITLE = "c"
        private const val ARG_TIME = "d"
        private const val ARG_TIME_END = "e"
        private const val ARG_GENRE_EXTRA = "f"

        fun newInstance(broadcast: Broadcast): FragmentDialogProgramDetailInfo {
            val dialogFragment = FragmentDialogProgramDetailInfo()

            dialogFragment.arguments = Bundle().apply {
                putLong(ARG_BROADCAST_ID, broadcast.id)
                putString(ARG_TITLE, broadcast.titleClean)
                // The subtitle is only put when non-null. A missing key already reads back as null
                // in onCreate.
                broadcast.subTitle?.let { putString(ARG_SUBTITLE, it) }
                putInt(ARG_TIME, broadcast.time)
                putInt(ARG_TIME_END, broadcast.timeEnd)
                putString(ARG_GENRE_EXTRA, broadcast.extra)
            }

            return dialogFragment
        }

        fun hasInstance(manager: FragmentManager?): Boolean {
            // Unlike closeInstance, this does no type check, so any fragment under TAG counts. A
            // null manager gives false.
            return null != manager?.findFragmentByTag(TAG)
        }

        fun closeInstance(manager: FragmentManager?) {
            manager?.let {
                (manager.findFragmentByTag(TAG) as? FragmentDialogProgramDetailInfo)?.doDismiss()
            }
        }

        fun show(
            fragmentManager: FragmentManager,
            broadcast: Broadcast,
            listener: IDialogListener? = null,
        ) {
            // The listener is set before show, so it is in place before the fragment is added.
            newInstance(broadcast)
                .apply { dialogListener = listener }
                .show(fragmentManager, TAG)
        }
    }
}
