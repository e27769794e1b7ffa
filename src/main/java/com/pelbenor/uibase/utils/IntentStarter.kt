/*
 * Opens any fragment class full-screen in FragmentHostActivity and passes the class name as an
 * intent extra. Callers create an IntentStarter on a Fragment or an activity, may add a result
 * callback, and then call startFragment. Without a callback, the activity is simply started.
 * FragmentHostActivity reads the name back and instantiates the fragment through the fragment
 * factory.
 */
package com.pelbenor.uibase.utils

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.atomic.AtomicInteger

/** Starts a fragment in its own activity, from a Fragment or an Activity, for a result where a callback is set. */
class IntentStarter private constructor(private val any: Any) {
    private var callback: ((ActivityResult) -> Unit)? = null

    fun withActivityResultCallback(callback: (ActivityResult) -> Unit): IntentStarter {
        this.callback = callback
        return this
    }

    fun startFragment(fragmentClass: Class<out Fragment>) {
        // Anything other than a Fragment must be a ComponentActivity, or this cast throws.
        val activity = if (any is Fragment) any.requireActivity() else any as ComponentActivity
        val intent = Intent(activity, FragmentHostActivity::class.java).putExtra(EXTRA_FRAGMENT, fragmentClass.name)
        val callback = callback ?: return activity.startActivity(intent)
        // Registered on the registry, not on the lifecycle, because this runs after onCreate.
        lateinit var launcher: ActivityResultLauncher<Intent>
        // Each launch takes a fresh key from nextKey, so pending launches never share a registry
        // entry; lateinit lets the callback refer to its own launcher.
        launcher = activity.activityResultRegistry.register(
            "IntentStarter#" + nextKey.getAndIncrement(), ActivityResultContracts.StartActivityForResult()
        ) {
            // Unregisters on the first result, so each registration serves one launch.
            launcher.unregister()
            callback(it)
        }
        launcher.launch(intent)
    }

    companion object {
        const val EXTRA_FRAGMENT = "fragment"
        private val nextKey = AtomicInteger()

        fun create(any: Any) = IntentStarter(any)
    }
}

/** Hosts the fragment that IntentStarter names. */
class FragmentHostActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation: after recreation the manager restores the fragment, and
        // replacing it again would build a second instance.
        if (savedInstanceState == null) {
            val fragment = supportFragmentManager.fragmentFactory
                .instantiate(classLoader, intent.getStringExtra(IntentStarter.EXTRA_FRAGMENT)!!)
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
        }
    }
}
