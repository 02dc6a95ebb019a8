/*
 * Shows one saved photo full screen, using a file path passed in the launching Intent. iniciar
 * builds that Intent, and onCreate reads the same extra back. If the path is missing or the file
 * no longer exists, it shows a toast and closes.
 */
package gt.luisalbizures.gastochapin

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File

/**
 * Private key shared by iniciar and onCreate, so callers outside this file should go through
 * iniciar to pass the path.
 */
private const val EXTRA_FOTO_PATH = "extra_foto_path"

/**
 * Visor de pantalla completa de una foto guardada.
 *
 * Se cierra tocando el fondo.
 */
class VisorFotoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_visor_foto)

        val path = intent.getStringExtra(EXTRA_FOTO_PATH)
        val file = path?.let { File(it) }
        // A missing extra and a deleted file both end here; the return skips the view setup after
        // finish().
        if (file == null || !file.exists()) {
            Toast.makeText(this, "La foto ya no está disponible", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        findViewById<ImageView>(R.id.ivVisorFoto).setImageURI(Uri.fromFile(file))

        // Tocar el fondo cierra el visor.
        findViewById<FrameLayout>(R.id.visorRoot).setOnClickListener { finish() }
    }

    companion object {
        fun iniciar(ctx: Context, path: String): Intent =
            Intent(ctx, VisorFotoActivity::class.java).putExtra(EXTRA_FOTO_PATH, path)
    }
}
