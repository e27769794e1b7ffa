/*
 * Lets a fragment subclass name its binding type once and get it inflated with no further code.
 * onCreateView finds T in the subclass's generic superclass and calls that type's static inflate.
 * Subclasses put their setup in onFragmentCreated, which runs once the view exists and
 * mViewBinding is set.
 */
package com.galletec.ccliulanqiusss.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import java.lang.reflect.ParameterizedType

/** Inflates the binding T named by the subclass into mViewBinding, then calls onFragmentCreated(). */
abstract class WebBaseFragment<T : ViewBinding> : Fragment() {
    lateinit var mViewBinding: T

    abstract fun onFragmentCreated()

    @Suppress("UNCHECKED_CAST")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Needs the runtime class to extend WebBaseFragment directly with a concrete type
        // argument; a class one level deeper yields no ParameterizedType here, and the cast
        // throws.
        val bindingClass = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>
        val inflate = bindingClass.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.java)
        mViewBinding = inflate.invoke(null, inflater, container, false) as T
        return mViewBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onFragmentCreated()
    }
}
