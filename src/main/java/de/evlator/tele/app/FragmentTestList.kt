/*
 * A test screen that drives a RecyclerAdapterTestBroadcastData in a RecyclerView through buttons.
 * One button triggers an update on the adapter, one clears its data, and one hard-resets Database.
 * The RecyclerView is held in a field separate from the binding, so the adapter can be detached
 * after the view is torn down.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.evlator.tele.database.Database
import de.evlator.tele.model.RecyclerAdapterTestBroadcastData
import de.jalvevia.databinding.FragmentTestListBinding

class FragmentTestList :
    AbstractFragment()
{
    companion object {
        const val TAG = "FragmentTest"

        fun newInstance() = FragmentTestList()
    }

    private var _binding: FragmentTestListBinding? = null
    private val binding get() = _binding!!

    /**
     * Set in onViewCreated and nulled in onDestroyView. The button actions reach the adapter
     * through this field.
     */
    private var recyclerView: RecyclerView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentTestListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.btnRequestProgramByStation.setOnClickListener {
            doRequestProgramByStation()
        }

        // The safe cast means the click does nothing when there is no view or the adapter is of
        // another type.
        binding.btnClearProgramByStation.setOnClickListener {
            (this@FragmentTestList.recyclerView?.adapter as? RecyclerAdapterTestBroadcastData)?.clearData()
        }

        binding.btnResetDatabase.setOnClickListener {
            Database.hardReset()
        }

        this@FragmentTestList.recyclerView = binding.rvProgram.apply {
            // setHasFixedSize tells RecyclerView that adapter content changes do not change the
            // list's own size.
            setHasFixedSize(true)
            adapter = RecyclerAdapterTestBroadcastData()
        }
    }

    override fun onDestroyView() {
        _binding = null

        this@FragmentTestList.recyclerView?.let {
            // The lambda captures the RecyclerView as it. The field is nulled at once, but the
            // adapter is only detached on the main looper 200 ms later.
            Handler(Looper.getMainLooper()).postDelayed({
                it.adapter = null
            }, 200)

            this@FragmentTestList.recyclerView = null
        }

        super.onDestroyView()
    }


    private fun doRequestProgramByStation() {
        (this@FragmentTestList.recyclerView?.adapter as? RecyclerAdapterTestBroadcastData)?.triggerUpdate()
    }

}
