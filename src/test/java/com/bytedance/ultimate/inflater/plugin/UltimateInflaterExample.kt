/*
 * Builds a TransformInvocation by hand so that UltimateInflaterTransform can run outside a real
 * Android build. Both main and the tests get the transform from a ProjectBuilder project with both
 * plugins applied. They then call transform with an invocation whose inputs are Jar and Folder
 * wrappers around plain files and whose outputs all land under one directory. Every input claims
 * class content and full-project scope, so output paths depend only on the content name and
 * format.
 */
package com.bytedance.ultimate.inflater.plugin

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.AppExtension
import com.android.build.gradle.internal.pipeline.IntermediateFolderUtils
import com.android.build.gradle.internal.pipeline.TransformInvocationBuilder
import com.android.build.gradle.internal.pipeline.TransformManager
import com.android.utils.FileUtils
import org.gradle.testfixtures.ProjectBuilder
import java.io.File
import kotlin.system.exitProcess

/** Arguments OUTPUT_DIR INPUT…: runs the plugin's transform over class folders and jars as a full build. */
object UltimateInflaterExample {

    @JvmStatic
    fun main(args: Array<String>) {
        val output = File(args[0])
        // Each argument after the first becomes a Folder if it is a directory and otherwise a Jar
        // with status ADDED. With no such arguments, a full build still runs with no inputs.
        val inputs = args.drop(1).map { File(it) }.map { if (it.isDirectory) Folder(it) else Jar(it) }
        // single throws unless exactly one registered transform is an UltimateInflaterTransform.
        androidTransforms().single { it is UltimateInflaterTransform }.transform(invocation(output, inputs))
        if (inputs.isNotEmpty()) output.walkTopDown().filter { it.isFile }.forEach(::println)
        // A Gradle thread that is not a daemon would keep the JVM alive.
        exitProcess(0)
    }

    fun androidTransforms(): List<Transform> = ProjectBuilder.builder().build().run {
        // The Android application plugin must be applied first, because the inflater plugin looks
        // up its AppExtension when it is applied.
        pluginManager.apply("com.android.application")
        pluginManager.apply("com.bytedance.ultimate.inflater")
        extensions.getByType(AppExtension::class.java).transforms
    }
}

/** The output provider writes under [output] in the Android Gradle Plugin's layout. */
fun invocation(output: File, inputs: List<QualifiedContent>, incremental: Boolean = false): TransformInvocation {
    // Turns a content name, types, scopes and format into a folder or jar path under output; the
    // transform's getContentLocation calls resolve through it.
    val folders = IntermediateFolderUtils(output, TransformManager.CONTENT_CLASS, TransformManager.SCOPE_FULL_PROJECT, false)
    val outputProvider = object : TransformOutputProvider {
        // Empties output; the full-build test relies on this to see stale files removed.
        override fun deleteAll() = FileUtils.cleanOutputDir(output)

        override fun getContentLocation(name: String, types: Set<QualifiedContent.ContentType>,
                scopes: MutableSet<in QualifiedContent.Scope>, format: Format): File =
                folders.getContentLocation(name, types, scopes, format)
    }
    val input = object : TransformInput {
        override fun getJarInputs() = inputs.filterIsInstance<JarInput>()

        override fun getDirectoryInputs() = inputs.filterIsInstance<DirectoryInput>()
    }
    // No Gradle context is given, and the only inputs are the one TransformInput above, with no
    // referenced or secondary inputs.
    return TransformInvocationBuilder(null).addInputs(listOf(input)).addOutputProvider(outputProvider)
            .setIncrementalMode(incremental).build()
}

/**
 * Every content reports class type and full-project scope, whatever the file actually holds.
 */
open class Content(private val file: File) : QualifiedContent {
    override fun getName() = file.path

    override fun getFile() = file

    override fun getContentTypes() = TransformManager.CONTENT_CLASS

    override fun getScopes() = TransformManager.SCOPE_FULL_PROJECT
}

/**
 * Status defaults to ADDED, as in a full build; incremental tests pass REMOVED, CHANGED or
 * NOTCHANGED.
 */
class Jar(file: File, private val status: Status = Status.ADDED) : Content(file), JarInput {
    override fun getStatus() = status
}

/**
 * changedFiles is empty by default; incremental tests fill it to choose which files under the
 * folder are written or deleted.
 */
class Folder(file: File, private val changedFiles: Map<File, Status> = emptyMap()) : Content(file), DirectoryInput {
    override fun getChangedFiles() = changedFiles
}
