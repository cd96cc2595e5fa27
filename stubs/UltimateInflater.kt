// Stand-in for UltimateInflater of the runtime library that apps ship beside this plugin (not
// served): the two static inflate methods, handing on to the given LayoutInflater. Tests only.
package com.bytedance.ultimate.inflater

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

object UltimateInflater {

    @JvmStatic
    fun inflate(inflater: LayoutInflater, resource: Int, root: ViewGroup?): View =
            inflater.inflate(resource, root)

    @JvmStatic
    fun inflate(inflater: LayoutInflater, resource: Int, root: ViewGroup?, attachToRoot: Boolean): View =
            inflater.inflate(resource, root, attachToRoot)
}
