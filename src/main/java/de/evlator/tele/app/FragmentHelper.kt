/*
 * Stateless helpers around a FragmentManager: finding the activity's manager from any Context,
 * checking and popping back-stack entries by name or position, and looking up the fragment in the
 * main container. The pop helpers return only whether there was something to pop, not whether the
 * pop has already run. All of them except popAllBackStackEntriesImmediate use the asynchronous
 * popBackStack.
 */
package de.evlator.tele.app

import android.content.Context
import android.content.ContextWrapper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import de.jalvevia.R

object FragmentHelper {
    /**
     * Walks up the context wrappers until a FragmentActivity is found.
     */
    @Suppress("RedundantVisibilityModifier")
    public fun getSupportFragmentManager(context: Context): FragmentManager? {
        var clx: Context = context

        while (true) {
            // FragmentActivity is itself a ContextWrapper, so it must be tested first; a context
            // that is neither ends the walk with null.
            when (clx) {
                is FragmentActivity -> {
                    return clx.supportFragmentManager
                }

                is ContextWrapper -> {
                    clx = clx.baseContext
                }

                else -> {
                    return null
                }
            }
        }
    }

    public fun hasBackStackEntry(manager: FragmentManager, name: String): Boolean {
        // The scan runs from the top of the stack to the bottom, and an empty stack returns false.
        for (index in manager.backStackEntryCount - 1 downTo 0) {
            val entry = manager.getBackStackEntryAt(index)

            if (name == entry.name) {
                return true
            }
        }

        return false
    }

    public fun isTopBackStackEntry(manager: FragmentManager, name: String): Boolean {
        return manager.backStackEntryCount > 0 && name == manager.getBackStackEntryAt(manager.backStackEntryCount - 1).name
    }

    public fun popBackStackEntry(manager: FragmentManager, name: String, inclusive: Boolean): Boolean {
        if (hasBackStackEntry(manager, name)) {
            // A non-inclusive pop of the top entry would remove nothing, so it returns false.
            // Example: with stack A,B,C, name B pops C and returns true, while name C returns
            // false.
            if (inclusive || !isTopBackStackEntry(manager, name)) {
                manager.popBackStack(name, if (inclusive) FragmentManager.POP_BACK_STACK_INCLUSIVE else 0)

                return true
            }
        }

        return false
    }

    public fun popAllBackStackEntries(manager: FragmentManager): Boolean {
        if (manager.backStackEntryCount > 0) {
            // Popping the bottom entry (index 0) inclusive clears the whole stack.
            manager.popBackStack(manager.getBackStackEntryAt(0).id, FragmentManager.POP_BACK_STACK_INCLUSIVE)

            return true
        } else {
            return false
        }
    }

    public fun popBackStackEntriesToFirst(manager: FragmentManager): Boolean {
        if (manager.backStackEntryCount > 1) {
            // Only the bottom entry is kept: for stack A,B,C it pops from B inclusive, which
            // leaves A.
            manager.popBackStack(manager.getBackStackEntryAt(1).id, FragmentManager.POP_BACK_STACK_INCLUSIVE)

            return true
        }

        return false
    }

    public fun popAllBackStackEntriesImmediate(manager: FragmentManager): Boolean {
        if (manager.backStackEntryCount > 0) {
            manager.popBackStackImmediate(manager.getBackStackEntryAt(0).id, FragmentManager.POP_BACK_STACK_INCLUSIVE)

            return true
        } else {
            return false
        }
    }

    /**
     * Geht nur mit unserem 'main' Container.
     */
    public fun getCurrentFragmentMain(fragmentManager: FragmentManager): Fragment? {
        // No lookup is done once the state is saved, and callers get null instead.
        return when (fragmentManager.isStateSaved) {
            true -> null
            else -> fragmentManager.findFragmentById(R.id.main)
        }
    }
}
