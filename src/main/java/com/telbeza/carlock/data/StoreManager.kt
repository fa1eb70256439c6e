/*
 * Persists lock settings in a single Preferences DataStore file and exposes them as flows plus
 * suspend setters. Readers collect the getter flows and writers call the save functions; both go
 * through the Context.dataStore extension below, which builds the store lazily under a lock and
 * reuses it for the same application context.
 */
package com.telbeza.carlock.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class StoreManager(private val context: Context) {

    companion object {
        val SECRETHEX_KEY = stringPreferencesKey("secret_hex")
        val COUNTER_KEY = longPreferencesKey("cl_cnt")
        val PROXIMITY_ENABLED_KEY = booleanPreferencesKey("proximity_enabled")
        val PROXIMITY_RSSI_KEY = intPreferencesKey("proximity_rssi")
    }

    /**
     * Each flow emits again whenever any stored preference changes, and yields null when the key
     * was never written.
     */
    val getSecretHex: Flow<String?> = context.dataStore.data.map { it[SECRETHEX_KEY] }
    val getCounter: Flow<Long?> = context.dataStore.data.map { it[COUNTER_KEY] }
    /**
     * An unset flag reads as false, so proximity stays off until saved.
     */
    val getProximityEnabled: Flow<Boolean> = context.dataStore.data.map { it[PROXIMITY_ENABLED_KEY] ?: false }

    // Falls back to an RSSI threshold of -65 dBm when none is stored
    val getProximityRssi: Flow<Int> = context.dataStore.data.map { it[PROXIMITY_RSSI_KEY] ?: -65 }

    /**
     * edit suspends until the change is written, so callers resume only after it is persisted.
     */
    suspend fun saveSecretHex(secret: String) {
        context.dataStore.edit { it[SECRETHEX_KEY] = secret }
    }

    suspend fun saveCounter(counter: Long) {
        context.dataStore.edit { it[COUNTER_KEY] = counter }
    }

    suspend fun saveProximityEnabled(enabled: Boolean) {
        context.dataStore.edit { it[PROXIMITY_ENABLED_KEY] = enabled }
    }

    suspend fun saveProximityRssi(rssi: Int) {
        context.dataStore.edit { it[PROXIMITY_RSSI_KEY] = rssi }
    }
}

/**
 * Remembers which application context the current instance was built for.
 */
private var dataStoreOwner: Context? = null
private var dataStoreInstance: DataStore<Preferences>? = null

/** The app's one Preferences DataStore, opened once for the application. */
val Context.dataStore: DataStore<Preferences>
    get() = synchronized(StoreManager) {
        val app = applicationContext
        if (dataStoreOwner !== app) {
            dataStoreInstance = PreferenceDataStoreFactory.create { app.preferencesDataStoreFile("carlock") }
            dataStoreOwner = app
        }
        // Non-null here, since the branch above assigns it whenever the owner did not match.
        dataStoreInstance!!
    }
