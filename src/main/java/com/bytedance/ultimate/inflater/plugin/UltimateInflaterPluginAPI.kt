/*
 * Rewrites class bytes with ASM so that LayoutInflater.inflate calls go to a static method that
 * takes the inflater as its first argument.
 */
package com.bytedance.ultimate.inflater.plugin

import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.MethodInsnNode

object UltimateInflaterPluginAPI {

    private const val LAYOUT_INFLATER = "android/view/LayoutInflater"

    private const val ULTIMATE_INFLATER = "com/bytedance/ultimate/inflater/UltimateInflater"

    /**
     * These are the (int, ViewGroup) and (int, ViewGroup, boolean) overloads; calls to any other
     * inflate overload are left as they are.
     */
    private val INFLATE_DESCRIPTORS = setOf(
            "(ILandroid/view/ViewGroup;)Landroid/view/View;",
            "(ILandroid/view/ViewGroup;Z)Landroid/view/View;"
    )

    /**
     * Sends the class's LayoutInflater.inflate calls to the static UltimateInflater.inflate, inflater
     * first. UltimateInflater itself and a class with no such call come back unchanged.
     */
    fun transformClass(bytes: ByteArray): ByteArray {
        val classNode = ClassNode().also { ClassReader(bytes).accept(it, 0) }
        if (classNode.name == ULTIMATE_INFLATER) return bytes
        val inflateCalls = classNode.methods.flatMap { it.instructions.filterIsInstance<MethodInsnNode>() }.filter {
            it.opcode == Opcodes.INVOKEVIRTUAL && it.owner == LAYOUT_INFLATER && it.name == "inflate" && it.desc in INFLATE_DESCRIPTORS
        }
        if (inflateCalls.isEmpty()) return bytes
        inflateCalls.forEach {
            // The receiver is already on the operand stack, so it becomes the first argument and
            // no other instruction has to change.
            it.opcode = Opcodes.INVOKESTATIC
            it.owner = ULTIMATE_INFLATER
            // For example, (ILandroid/view/ViewGroup;)Landroid/view/View; becomes
            // (Landroid/view/LayoutInflater;ILandroid/view/ViewGroup;)Landroid/view/View;.
            it.desc = "(L$LAYOUT_INFLATER;" + it.desc.substring(1)
        }
        // Flag 0 recomputes neither max stack nor frames; the stored ones stay valid because the
        // stack depth at every instruction is unchanged.
        return ClassWriter(0).also { classNode.accept(it) }.toByteArray()
    }
}
