/*
 * Tracks an offline flag and, while the owning lifecycle is started, checks the server's health
 * endpoint every 12 seconds until a request succeeds. Callers set the flag through markOffline and
 * markOnline, and onStart and onStop start and stop both the polling and the default-network
 * callback. A newly available network triggers an immediate check. A successful check clears the
 * flag and stops polling, then calls onServerRestored.
 */
package com.alvitra.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Watches network availability and periodically checks server health while offline,
 * then fires onServerRestored once the server responds again.
 */
class ServerConnectionWatcher(
    context: Context,
    private val scope: LifecycleCoroutineScope,
    private val onServerRestored: () -> Unit
) : DefaultLifecycleObserver {

    private val mainHandler = Handler(Looper.getMainLooper())
    var isOffline = false
        private set
    private var probeJob: Job? = null
    /**
     * Prevents overlapping checks, since probeNow and the timed loop can both call checkHealthOnce
     * at once.
     */
    private var isProbing = false
    private var isStarted = false

    private val connectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Posted to the main looper so the flags are read on the same thread as the lifecycle
            // callbacks.
            mainHandler.post {
                if (isOffline && isStarted) {
                    probeNow()
                }
            }
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        isStarted = true
        try {
            connectivityManager?.registerDefaultNetworkCallback(networkCallback)
        } catch (_: Exception) { }
        if (isOffline) startProbeLoop()
    }

    override fun onStop(owner: LifecycleOwner) {
        isStarted = false
        stopProbeLoop()
        try {
            connectivityManager?.unregisterNetworkCallback(networkCallback)
        } catch (_: Exception) { }
    }

    fun markOffline() {
        isOffline = true
        if (isStarted) startProbeLoop()
    }

    fun markOnline() {
        isOffline = false
        stopProbeLoop()
    }

    private fun startProbeLoop() {
        // Keeps a single loop, so a repeated markOffline or onStart does not start a second job.
        if (probeJob?.isActive == true) return
        probeJob = scope.launch {
            while (isActive && isOffline && isStarted) {
                delay(12_000L) // Probe every 12s
                // Rechecked because the flags may have changed during the 12-second wait.
                if (!isOffline || !isStarted) break
                checkHealthOnce()
            }
        }
    }

    private fun stopProbeLoop() {
        probeJob?.cancel()
        probeJob = null
    }

    /** Trigger an immediate health check (e.g. when network becomes available). */
    private fun probeNow() {
        scope.launch { checkHealthOnce() }
    }

    private suspend fun checkHealthOnce() {
        if (!isOffline || isProbing) return
        isProbing = true
        try {
            val ok = withContext(Dispatchers.IO) {
                try {
                    val r = RetrofitClient.getInstance().checkHealth().execute()
                    r.isSuccessful
                } catch (e: Exception) {
                    false
                }
            }
            // isOffline is rechecked because markOnline may have run while the request was in
            // flight.
            if (ok && isOffline) {
                markOnline()
                onServerRestored()
            }
        } finally {
            isProbing = false
        }
    }
}
