/*
 * Suspends while perfilRepo.guardarNotifFacturas stores false, so callers need a coroutine.
 */
package gt.luisalbizures.gastochapin

internal suspend fun MasActivity.desactivarNotifFacturas() {
    perfilRepo.guardarNotifFacturas(false)
}
