/*
 * Passes the restore JSON text straight to the backup repository's full import and returns its
 * result.
 */
package gt.luisalbizures.gastochapin

import gt.luisalbizures.gastochapin.data.repository.BackupRepository

internal suspend fun MasActivity.aplicarRestoreResultado(contenidoJson: String): BackupRepository.ImportResultado {
    return backupRepo.importarBackupCompleto(contenidoJson)
}
