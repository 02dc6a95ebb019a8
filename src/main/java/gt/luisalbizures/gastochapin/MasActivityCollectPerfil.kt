package gt.luisalbizures.gastochapin

/**
 * extensión de MasActivity: observa el flow de perfil del PerfilRepository
 * y lo muestra en pantalla.
 */

internal suspend fun MasActivity.collectPerfil() {
    // collect suspends until the flow completes. A null perfil or a blank field shows the
    // no-session text, and both fields use the same fallback.
    perfilRepo.perfil.collect { perfil ->
        tvNombreUsuario.text = perfil?.nombre?.takeIf { it.isNotBlank() }
            ?: getString(R.string.mas_email_sin_sesion)
        tvEmailUsuario.text = perfil?.email?.takeIf { it.isNotBlank() }
            ?: getString(R.string.mas_email_sin_sesion)
    }
}
