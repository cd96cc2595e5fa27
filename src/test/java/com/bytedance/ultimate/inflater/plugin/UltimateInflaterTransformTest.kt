/*
 * Drives UltimateInflaterTransform through full and incremental invocations and checks the written
 * outputs byte by byte. The same inputFiles map fills both a class folder and a jar. It holds
 * Inflating, whose two inflate calls must be redirected, plus classes and a text asset that must
 * come out unchanged. Output locations are looked up through the invocation's own output provider,
 * so the checks read exactly where the transform wrote.
 */
package com.bytedance.ultimate.inflater.plugin

import android.view.LayoutInflater
import android.view.ViewGroup
import com.android.build.api.transform.Format
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.android.build.api.transform.TransformInvocation
import com.bytedance.ultimate.inflater.UltimateInflater
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.objectweb.asm.ClassReader
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.MethodInsnNode
import java.io.File
import java.lang.reflect.Modifier
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream

/**
 * Its compiled bytecode holds one call to each matched inflate overload; the tests read it only as
 * bytes.
 */
class Inflating(private val inflater: LayoutInflater) {
    fun views(root: ViewGroup) = listOf(inflater.inflate(1, root), inflater.inflate(2, root, false))
}

private const val INFLATING = "com/bytedance/ultimate/inflater/plugin/Inflating.class"

class UltimateInflaterTransformTest {

    @get:Rule
    val temporaryFolder = TemporaryFolder()

    /**
     * Keys are jar-style paths such as com/bytedance/ultimate/inflater/plugin/Inflating.class.
     * UltimateInflater is included because it calls inflate itself, yet it must pass through
     * unchanged.
     */
    private val inputFiles = listOf(Inflating::class.java, Content::class.java, UltimateInflater::class.java).associate {
        it.name.replace('.', '/') + ".class" to it.getResourceAsStream(it.simpleName + ".class")!!.readBytes()
    } + ("assets/a.txt" to "text".toByteArray())

    private fun classFolder() = temporaryFolder.newFolder().also { root ->
        inputFiles.forEach { (path, bytes) -> bytes.copyTo(File(root, path)) }
    }

    private fun jar() = File(temporaryFolder.newFolder(), "in.jar").also { file ->
        JarOutputStream(file.outputStream()).use { jos ->
            inputFiles.forEach { (path, bytes) ->
                jos.putNextEntry(JarEntry(path))
                jos.write(bytes)
            }
        }
    }

    private fun location(invocation: TransformInvocation, content: QualifiedContent, format: Format) =
            invocation.outputProvider.getContentLocation(content.name, content.contentTypes, content.scopes, format)

    /** Both inflate calls of Inflating go to static methods of the UltimateInflater stand-in. */
    private fun assertInflateCallsRedirected(bytes: ByteArray) {
        // These are descriptors of UltimateInflater's static methods, such as
        // (Landroid/view/LayoutInflater;ILandroid/view/ViewGroup;)Landroid/view/View;.
        val standIn = UltimateInflater::class.java.methods.filter { Modifier.isStatic(it.modifiers) }.map(Type::getMethodDescriptor)
        val inflateCalls = ClassNode().also { ClassReader(bytes).accept(it, 0) }.methods
                .flatMap { it.instructions.filterIsInstance<MethodInsnNode>() }
                .filter { it.opcode == Opcodes.INVOKESTATIC && it.owner == Type.getInternalName(UltimateInflater::class.java) }
        // There is one call per inflate call in Inflating.views.
        assertEquals(2, inflateCalls.size)
        // A rewritten descriptor that names no existing static method fails here.
        assertTrue(standIn.containsAll(inflateCalls.map { it.desc }))
    }

    private fun assertTransformed(read: (String) -> ByteArray) {
        assertInflateCallsRedirected(read(INFLATING))
        // Every other entry, including the text asset and UltimateInflater, must match its input
        // byte for byte.
        inputFiles.minus(INFLATING).forEach { (path, bytes) -> assertArrayEquals(path, bytes, read(path)) }
    }

    @Test
    fun fullBuildReplacesTheOutputsWithTransformedFoldersAndJars() {
        val output = temporaryFolder.newFolder()
        // A null invocation and a full build with no inputs must both return without deleting this
        // file.
        val stale = File(output, "stale.jar").apply { writeText("old") }
        UltimateInflaterTransform().transform(null)
        UltimateInflaterTransform().transform(invocation(output, emptyList()))
        assertTrue("no invocation or no inputs leave the outputs", stale.exists())
        val folder = Folder(classFolder())
        val jar = Jar(jar())
        val invocation = invocation(output, listOf(folder, jar))

        UltimateInflaterTransform().transform(invocation)

        // A full build with inputs clears the output first.
        assertFalse(stale.exists())
        // Folder content keeps its relative paths under its DIRECTORY location, while the jar is
        // read back by entry name.
        assertTransformed { File(location(invocation, folder, Format.DIRECTORY), it).readBytes() }
        JarFile(location(invocation, jar, Format.JAR)).use { jarFile ->
            assertTransformed { jarFile.getInputStream(jarFile.getEntry(it)).readBytes() }
        }
    }

    @Test
    fun incrementalBuildWritesOnlyWhatChanged() {
        val output = temporaryFolder.newFolder()
        val classes = classFolder()
        // Only Inflating is ADDED, so only it is written; the REMOVED path exists only in the
        // output.
        val folder = Folder(classes, mapOf(File(classes, INFLATING) to Status.ADDED, File(classes, "com/x/Removed.class") to Status.REMOVED))
        // This jar never exists on disk; its REMOVED status only has to delete the matching
        // output.
        val removed = Jar(File(classes, "removed.jar"), Status.REMOVED)
        val changed = Jar(jar(), Status.CHANGED)
        val notChanged = Jar(jar(), Status.NOTCHANGED)
        val invocation = invocation(output, listOf(folder, removed, changed, notChanged), incremental = true)
        val folderOutput = location(invocation, folder, Format.DIRECTORY)
        // Each jar output is first filled with the text old, to tell whether it was rewritten,
        // deleted or left alone.
        val outputs = listOf(removed, changed, notChanged).map { location(invocation, it, Format.JAR).apply { writeText("old") } }
        // This file sits at the same relative path under a different Folder's output, and it must
        // survive the removal in this folder.
        val otherFolderFile = File(location(invocation, Folder(classFolder()), Format.DIRECTORY), "com/x/Removed.class")
        listOf(File(folderOutput, "com/x/Removed.class"), otherFolderFile).forEach { "old".toByteArray().copyTo(it) }

        UltimateInflaterTransform().transform(invocation)

        assertFalse(outputs[0].exists())
        // A CHANGED jar is rewritten in full, so it holds every inputFiles entry.
        JarFile(outputs[1]).use { assertEquals(inputFiles.size, it.size()) }
        // A NOTCHANGED jar keeps its earlier contents.
        assertEquals("old", outputs[2].readText())
        assertInflateCallsRedirected(File(folderOutput, INFLATING).readBytes())
        assertFalse(File(folderOutput, "com/x/Removed.class").exists())
        // The asset is absent from changedFiles, so an incremental run never copies it.
        assertFalse(File(folderOutput, "assets/a.txt").exists())
        assertTrue("another folder's output keeps the same path", otherFolderFile.exists())
    }

    @Test
    fun pluginRegistersOneTransformBesideTheAndroidPlugin() {
        // Applying the plugin must register exactly one transform alongside the Android plugin's
        // own.
        assertEquals(1, UltimateInflaterExample.androidTransforms().count { it is UltimateInflaterTransform })
    }
}
