/*
 * Registers one UltimateInflaterTransform on the Android application extension, which getByType
 * requires to exist already.
 */
package com.bytedance.ultimate.inflater.plugin

import com.android.build.gradle.AppExtension
import org.gradle.api.Plugin
import org.gradle.api.Project

class UltimateInflaterPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        project.extensions.getByType(AppExtension::class.java).registerTransform(UltimateInflaterTransform())
    }
}
