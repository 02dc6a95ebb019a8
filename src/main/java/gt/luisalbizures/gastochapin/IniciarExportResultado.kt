/*
 * Returns the expense repository's export of every record as JSON.
 */
package gt.luisalbizures.gastochapin

import gt.luisalbizures.gastochapin.data.repository.GastoRepository

internal suspend fun MasActivity.iniciarExportResultado(): GastoRepository.ExportResultado {
    return gastoRepo.exportarTodoComoJson()
}
