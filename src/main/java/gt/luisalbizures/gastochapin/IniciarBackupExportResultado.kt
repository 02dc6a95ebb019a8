/*
 * Asks the backup repository for a full backup export and returns that result.
 */
package gt.luisalbizures.gastochapin

import gt.luisalbizures.gastochapin.data.repository.BackupRepository

internal suspend fun MasActivity.iniciarBackupExportResultado(): BackupRepository.ExportResultado {
    return backupRepo.exportarBackupCompleto()
}
