/*
 * Rewrites the project's compiled classes during an Android build transform and copies every other
 * file through unchanged. transform gathers all jar and directory inputs into one list. On a full
 * build it clears the output and sends every input to fullTransform; on an incremental build it
 * sends only the changed inputs to incrementalTransform. Both paths get the destination from
 * getContentLocation and end in doTransform. doTransform walks directories, rebuilds jars entry by
 * entry and passes class files through the helpers built on
 * UltimateInflaterPluginAPI.transformClass.
 */
package com.bytedance.ultimate.inflater.plugin

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.internal.pipeline.TransformManager
import java.io.File
import java.io.InputStream
import java.util.Locale
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream

class UltimateInflaterTransform : Transform() {

    override fun getName(): String = "UltimateInflater"

    override fun getInputTypes(): MutableSet<QualifiedContent.ContentType> = TransformManager.CONTENT_CLASS

    override fun getScopes(): MutableSet<in QualifiedContent.Scope> = TransformManager.SCOPE_FULL_PROJECT

    /**
     * Gradle may now hand over incremental invocations, but transform also checks isIncremental
     * per call and can still run a full pass.
     */
    override fun isIncremental(): Boolean = true

    override fun transform(transformInvocation: TransformInvocation?) {
        // A null invocation produces no output at all.
        transformInvocation ?: return
        // Jar and directory inputs from every input are merged into one list. If that list is
        // empty, nothing runs, so even a non-incremental build leaves the old output in place.
        transformInvocation.inputs
                ?.map { input -> input.jarInputs + input.directoryInputs }
                ?.flatten()
                ?.filterNotNull()
                ?.takeIf { it.isNotEmpty() }
                ?.also { inputList ->
                    if (transformInvocation.isIncremental) {
                        incrementalTransform(transformInvocation, inputList)
                    } else {
                        // Clearing first means outputs of inputs that no longer exist cannot
                        // survive a full rebuild.
                        transformInvocation.outputProvider?.deleteAll()
                        fullTransform(transformInvocation, inputList)
                    }
                }
    }

    private fun fullTransform(transformInvocation: TransformInvocation, inputList: List<QualifiedContent>) {
        inputList.forEach {
            // An input gets no location if it is neither a jar nor a directory, or if there is no
            // outputProvider, and is then skipped.
            val outputFile = getContentLocation(transformInvocation, it) ?: return@forEach
            doTransform(it.file, outputFile)
        }
    }

    private fun incrementalTransform(transformInvocation: TransformInvocation, inputList: List<QualifiedContent>) {
        // Keeps jars whose status is anything but NOTCHANGED and directories with at least one
        // changed file. For example, an ADDED jar is kept, while a directory with an empty
        // changedFiles map is dropped.
        inputList.fold(mutableListOf<QualifiedContent>()) { mutableList, content ->
            mutableList.also {
                val isValidForTransform = when (content) {
                    is JarInput -> content.status != Status.NOTCHANGED
                    is DirectoryInput -> content.changedFiles.isNotEmpty()
                    else -> true
                }

                if (isValidForTransform) {
                    mutableList.add(content)
                }
            }
        }.forEach { content ->
            val outputFile = getContentLocation(transformInvocation, content)
            // The location may be null here, and each overload checks for that before writing.
            doIncrementalTransform(content, outputFile)
        }
    }

    private fun doIncrementalTransform(input: QualifiedContent, outputFile: File?) {
        // Content that is neither a jar nor a directory is ignored on the incremental path.
        when (input) {
            is JarInput -> doIncrementalTransform(input, outputFile)
            is DirectoryInput -> doIncrementalTransform(input, outputFile)
        }
    }

    private fun doIncrementalTransform(input: JarInput, outputFile: File?) {
        when (input.status) {
            // A removed jar only needs its old output deleted. ADDED and CHANGED jars fall through
            // and are rewritten as a whole.
            Status.REMOVED -> {
                outputFile?.delete()
                return
            }
            else -> {
            }
        }

        // With no output location, the jar is skipped.
        doTransform(input.file, outputFile ?: return)
    }

    private fun doIncrementalTransform(input: DirectoryInput, outputFile: File?) {
        val baseURI = input.file.toURI()
        val fileToChangedStatus = input.changedFiles
        // Each changed path is made relative to the input root. For example, root /in/ and file
        // /in/com/a/B.class give com/a/B.class, which is then placed under outputFile.
        fileToChangedStatus.forEach { (changedFile, status) ->
            val changedFilePath = baseURI.relativize(changedFile.toURI()).path

            when (status) {
                Status.REMOVED -> {
                    // Delete the removed file's counterpart in this input's output location
                    outputFile?.let { File(it, changedFilePath) }
                            ?.delete()

                    changedFile.delete()
                    return@forEach
                }
                else -> {
                }
            }

            // A changed file is skipped when the input has no output location.
            val changedFileOutput = File(outputFile ?: return@forEach, changedFilePath)
            doTransform(changedFile, changedFileOutput)
        }
    }

    private fun doTransform(from: File, to: File) {
        when {
            // Every file under the directory is mirrored to the same relative path under to and
            // handled again by extension, so nested class files are transformed too.
            from.isDirectory -> {
                val baseURI = from.toURI()
                from.walkTopDown().filter { it.isFile }.forEach { file ->
                    val childOutput = File(to, baseURI.relativize(file.toURI()).path)
                    doTransform(file, childOutput)
                }
            }

            else -> {
                // Lowercasing the extension means a file named Lib.JAR is still treated as a jar.
                val fromExt = from.extension.lowercase(Locale.getDefault())
                when (fromExt) {
                    "jar" -> {
                        // The output jar is written from scratch. Only each entry's name is
                        // carried over, so other entry metadata such as timestamps is not kept.
                        to.createIfNotExisted().outputStream().use { os ->
                            JarOutputStream(os).use { jos ->
                                JarFile(from).use { jarFile ->
                                    jarFile.entries().iterator().forEach { entry ->
                                        val inputStream = jarFile.getInputStream(entry)
                                        // This suffix check is case-sensitive, unlike the
                                        // extension check for loose files.
                                        val bytes = if (entry.name.endsWith(".class")) {
                                            inputStream.transform()
                                        } else {
                                            inputStream.use { it.readBytes() }
                                        }
                                        jos.putNextEntry(JarEntry(entry.name))
                                        jos.write(bytes)
                                        jos.closeEntry()
                                    }
                                }
                            }
                        }
                    }
                    "class" -> from.transform().copyTo(to)
                    else -> from.copyTo(to, overwrite = true)
                }
            }
        }
    }

    /**
     * Jars map to Format.JAR and directories to Format.DIRECTORY. The location is requested by the
     * input's name, content types, scopes and format, and the result is null for other content or
     * when outputProvider is missing.
     */
    private fun getContentLocation(transformInvocation: TransformInvocation, content: QualifiedContent) =
            when (content) {
                is JarInput -> Pair(Format.JAR, content)
                is DirectoryInput -> Pair(Format.DIRECTORY, content)
                else -> null
            }?.let { (format, input) ->
                transformInvocation.outputProvider?.getContentLocation(
                        input.name,
                        input.contentTypes,
                        input.scopes,
                        format
                )
            }

    /**
     * Used for loose class files; the InputStream overload below serves class entries read from
     * jars.
     */
    private fun File.transform(): ByteArray = transform {
        UltimateInflaterPluginAPI.transformClass(it)
    }

    private fun InputStream.transform(): ByteArray = transform {
        UltimateInflaterPluginAPI.transformClass(it)
    }
}
