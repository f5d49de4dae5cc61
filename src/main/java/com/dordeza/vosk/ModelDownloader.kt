package com.dordeza.vosk

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipFile

/**
 * Télécharge un modèle Vosk (archive zip) et le décompresse dans destDir.
 *
 * Le zip est d'abord écrit dans le cache ; un code HTTP hors 2xx ou un SHA-256 différent de
 * expectedSha256 lève une exception et laisse destDir intact. Quand toutes les entrées sont sous un
 * même dossier racine (vosk-model-small-fr-0.22/am/…), ce dossier est retiré : destDir/am et
 * destDir/conf existent ensuite.
 */
object ModelDownloader {

    fun download(
        context: Context,
        url: String,
        expectedSha256: String,
        destDir: File,
        onProgress: (bytes: Long, total: Long) -> Unit,
    ) {
        val tmp = File.createTempFile("vosk-model", ".zip", context.cacheDir)
        try {
            val sha256 = fetch(url, tmp, onProgress)
            if (!sha256.equals(expectedSha256, ignoreCase = true)) {
                throw IOException("SHA-256 mismatch: expected $expectedSha256, got $sha256")
            }
            unzip(tmp, destDir)
        } finally {
            tmp.delete()
        }
    }

    /** Writes url's body to [out], reporting progress, and returns its SHA-256 in hex. */
    private fun fetch(url: String, out: File, onProgress: (Long, Long) -> Unit): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("HTTP $code for $url")
            val total = conn.contentLengthLong
            val digest = MessageDigest.getInstance("SHA-256")
            var bytes = 0L
            conn.inputStream.use { input ->
                out.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        digest.update(buffer, 0, n)
                        bytes += n
                        onProgress(bytes, total)
                    }
                }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        } finally {
            conn.disconnect()
        }
    }

    /** Unpacks [zip] into a sibling of [destDir], then puts it in destDir's place. */
    private fun unzip(zip: File, destDir: File) {
        val staging = File(destDir.parentFile, destDir.name + ".part")
        staging.deleteRecursively()
        ZipFile(zip).use { z ->
            val entries = z.entries().toList()
            val top = entries.first().name.substringBefore('/') + "/"
            val prefix = if (entries.all { it.name.startsWith(top) }) top else ""
            for (entry in entries) {
                val name = entry.name.removePrefix(prefix)
                if (name.isEmpty()) continue
                val target = File(staging, name)
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile?.mkdirs()
                    z.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
                }
            }
        }
        destDir.deleteRecursively()
        if (!staging.renameTo(destDir)) throw IOException("Cannot move the model to $destDir")
    }
}
