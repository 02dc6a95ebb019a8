package gt.luisalbizures.gastochapin.data.repository

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate, so each process has a single DataStore for this file name.
 */
private val Context.perfilDataStore by preferencesDataStore(name = "user_prefs")
