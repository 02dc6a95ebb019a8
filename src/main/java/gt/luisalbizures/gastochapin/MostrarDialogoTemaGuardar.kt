/*
 * Saves the chosen app theme through the profile repository and shows no dialog.
 */
package gt.luisalbizures.gastochapin

import gt.luisalbizures.gastochapin.model.TemaApp

suspend fun MasActivity.mostrarDialogoTemaGuardar(elegido: TemaApp) {
    perfilRepo.guardarTema(elegido)
}
