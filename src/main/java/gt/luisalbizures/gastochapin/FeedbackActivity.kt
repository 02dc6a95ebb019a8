/*
 * Collects a subject and a message, checks that both are filled in, and passes them to
 * FeedbackRepository.enviar inside a coroutine tied to the screen's lifecycle. While the send is
 * pending, the inputs and button are locked. The kind of result returned decides whether the
 * screen closes or the form unlocks for another try.
 */
package gt.luisalbizures.gastochapin

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import gt.luisalbizures.gastochapin.data.repository.FeedbackRepository
import kotlinx.coroutines.launch

/**
 * Pantalla minima para que el usuario envie comentarios/sugerencias
 * desde la app, con validacion basica y envio via FeedbackRepository.
 */
class FeedbackActivity : AppCompatActivity() {

    /**
     * The repository instance is obtained from the application context rather than the activity,
     * and is set once in onCreate before any click can reach it.
     */
    private lateinit var repo: FeedbackRepository
    private lateinit var etAsunto: EditText
    private lateinit var etMensaje: EditText
    private lateinit var btnEnviar: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        repo = FeedbackRepository.getInstance(applicationContext)

        etAsunto = findViewById(R.id.etFeedbackAsunto)
        etMensaje = findViewById(R.id.etFeedbackMensaje)
        btnEnviar = findViewById(R.id.btnFeedbackEnviar)

        findViewById<TextView>(R.id.btnFeedbackCerrar).setOnClickListener { finish() }
        btnEnviar.setOnClickListener { intentarEnviar() }
    }

    private fun intentarEnviar() {
        // Trimming before orEmpty means input that is only spaces becomes an empty string and
        // fails the blank checks below.
        val asunto = etAsunto.text?.toString()?.trim().orEmpty()
        val mensaje = etMensaje.text?.toString()?.trim().orEmpty()

        // The subject is checked first, so when both fields are empty only the subject's toast and
        // focus appear, and nothing is sent.
        if (asunto.isBlank()) {
            Toast.makeText(this, R.string.feedback_validacion_asunto, Toast.LENGTH_SHORT).show()
            etAsunto.requestFocus()
            return
        }
        if (mensaje.isBlank()) {
            Toast.makeText(this, R.string.feedback_validacion_mensaje, Toast.LENGTH_SHORT).show()
            etMensaje.requestFocus()
            return
        }

        // The form is locked before the coroutine starts, so a second tap cannot begin another
        // send while the first is pending.
        setEnviando(true)
        // lifecycleScope cancels this coroutine if the activity is destroyed, so no toast or view
        // update runs after that.
        lifecycleScope.launch {
            when (repo.enviar(asunto, mensaje)) {
                is FeedbackRepository.Resultado.Ok -> {
                    Toast.makeText(this@FeedbackActivity, R.string.feedback_enviado_ok, Toast.LENGTH_LONG).show()
                    // On success the form is not unlocked, because the screen closes.
                    finish()
                }
                is FeedbackRepository.Resultado.SinInternet -> {
                    Toast.makeText(this@FeedbackActivity, R.string.feedback_error_red, Toast.LENGTH_LONG).show()
                    // Each failure branch unlocks the form, keeping the typed text so the user can
                    // retry.
                    setEnviando(false)
                }
                is FeedbackRepository.Resultado.ErrorServidor -> {
                    Toast.makeText(this@FeedbackActivity, R.string.feedback_error_servidor, Toast.LENGTH_LONG).show()
                    setEnviando(false)
                }
                is FeedbackRepository.Resultado.NoConfigurado -> {
                    Toast.makeText(this@FeedbackActivity, R.string.feedback_error_no_configurado, Toast.LENGTH_LONG).show()
                    setEnviando(false)
                }
            }
        }
    }

    /**
     * A single toggle keeps the button label, the button and both fields in the same state.
     */
    private fun setEnviando(enviando: Boolean) {
        btnEnviar.isEnabled = !enviando
        btnEnviar.setText(if (enviando) R.string.feedback_btn_enviando else R.string.feedback_btn_enviar)
        etAsunto.isEnabled = !enviando
        etMensaje.isEnabled = !enviando
    }
}
