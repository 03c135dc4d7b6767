/*
 * Gives fragments a lifecycle tied to their view and a delegate that caches views looked up by id.
 * Each fragment callback below calls super and then forwards the matching event to lifecycleOwner,
 * so this lifecycle runs from onViewCreated to onDestroyView. Each ViewHolder subscribes to that
 * lifecycle when it is constructed and drops its cached view on ON_DESTROY. The next read then
 * looks the view up again in whatever view the fragment has at that time.
 */
package com.zenrivel.mobile.ui.base

import android.os.Bundle
import android.view.View
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.OnLifecycleEvent
import kotlin.reflect.KProperty

open class UIFragment : Fragment() {
    /**
     * This is built in the superclass initializer, so it already exists when subclass property
     * initializers create ViewHolder instances that register with it.
     */
    protected val lifecycleOwner = FragmentLifecycleOwner()

    override fun onStart() {
        super.onStart()
        lifecycleOwner.markStart()
    }

    override fun onPause() {
        super.onPause()
        lifecycleOwner.markPause()
    }

    override fun onResume() {
        super.onResume()
        lifecycleOwner.markResume()
    }

    override fun onStop() {
        super.onStop()
        lifecycleOwner.markStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        lifecycleOwner.markDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleOwner.markCreate()
    }

    inner class ViewHolder<T : View>(@IdRes private val viewId: Int) : LifecycleObserver {
        private var cachedView: T? = null

        init {
            lifecycleOwner.lifecycle.addObserver(this)
        }

        /**
         * Only a found view is cached. While the fragment has no view, or the id is not in it,
         * this returns null and looks again on the next read.
         */
        operator fun getValue(thisRef: Any?, property: KProperty<*>): T? {
            if (cachedView == null) {
                cachedView = this@UIFragment.view?.findViewById(viewId)
            }
            return cachedView
        }

        /**
         * markDestroy fires this from onDestroyView, so a cached view never outlives the view
         * hierarchy it came from.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun reset() {
            cachedView = null
        }
    }

    // Lifecycle that follows the fragment's view, from onViewCreated to onDestroyView
    class FragmentLifecycleOwner : LifecycleOwner {
        private val lifecycleRegistry = LifecycleRegistry(this)

        override fun getLifecycle(): Lifecycle {
            return lifecycleRegistry
        }

        fun markDestroy() {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        }

        fun markPause() {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        }

        fun markResume() {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        }

        fun markStart() {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        }

        fun markStop() {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        }

        fun markCreate() {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        }
    }
}
