package gt.luisalbizures.gastochapin

import android.widget.TextView

/**
 * extensión de MasActivity: observa el flow de perfil del PerfilRepository
 * y lo muestra en pantalla.
 */

internal suspend fun MasActivity.collectPerfil() {
    // collect suspends until the flow completes. A null perfil or a blank field shows the
    // no-session text, and both fields use the same fallback.
    perfilRepo.perfil.collect { perfil ->
        findViewById<TextView>(R.id.tvMasNombre).text = perfil?.nombre?.takeIf { it.isNotBlank() }
            ?: getString(R.string.mas_email_sin_sesion)
        findViewById<TextView>(R.id.tvMasSubtitulo).text = perfil?.correo?.takeIf { it.isNotBlank() }
            ?: getString(R.string.mas_email_sin_sesion)
    }
}
