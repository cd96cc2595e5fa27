/*
 * Helpers that feed a file's or stream's whole contents to a byte-rewriting function, and write
 * bytes after creating missing parent folders.
 */
package com.bytedance.ultimate.inflater.plugin

import java.io.File
import java.io.InputStream

fun File.transform(block: (ByteArray) -> ByteArray): ByteArray = block(readBytes())

fun InputStream.transform(block: (ByteArray) -> ByteArray): ByteArray = block(use { it.readBytes() })

fun File.createIfNotExisted(): File = also {
    parentFile?.mkdirs()
    createNewFile()
}

fun ByteArray.copyTo(file: File) = file.createIfNotExisted().writeBytes(this)
