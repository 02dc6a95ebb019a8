package gt.luisalbizures.gastochapin

import android.os.Looper
import java.io.File
import java.nio.file.Files
import org.robolectric.Shadows.shadowOf

/**
 * stubs/servidor/ServidorStandIn.java corriendo para una prueba, con su carpeta de envíos y su archivo de
 * versión. Las llaves salen de la carpeta stand-in del build, la misma del archivo de hosts que surefire da.
 */
class StandIn : AutoCloseable {
    private val carpeta = Files.createTempDirectory("stand-in").toFile()
    private val envios = File(carpeta, "envios")
    val version = File(carpeta, "version.json")
    private val proceso: Process

    init {
        val llaves = File(File(System.getProperty("jdk.net.hosts.file")).parentFile, "servidor.p12")
        val java = File(System.getProperty("java.home"), "bin/java").path
        proceso = ProcessBuilder(java, "stubs/servidor/ServidorStandIn.java", llaves.path, BuildConfig.WEB3FORMS_KEY,
            envios.path, version.path).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        check(proceso.inputStream.bufferedReader().readLine() == "listo") { "el stand-in no arrancó" }
    }

    fun envios(): List<File> = envios.listFiles()?.sortedBy { it.name }.orEmpty()

    override fun close() {
        proceso.destroy()
        proceso.waitFor()
        carpeta.deleteRecursively()
    }
}

/** Corre el hilo principal hasta que [condicion] se cumple (el trabajo en Dispatchers.IO corre aparte). */
fun esperarHasta(ms: Long = 10_000, condicion: () -> Boolean): Boolean {
    val fin = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < fin) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condicion()) return true
        Thread.sleep(50)
    }
    return false
}
