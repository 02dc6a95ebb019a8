/*
 * Suspending MasActivity extension that passes false to perfilRepo.guardarNotifGastos; call it
 * from a coroutine.
 */
package gt.luisalbizures.gastochapin

internal suspend fun MasActivity.desactivarNotifGastos() {
    perfilRepo.guardarNotifGastos(false)
}
