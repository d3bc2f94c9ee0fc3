package live.hms.video.factories

import java.io.IOException
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

import live.hms.video.utils.HMSLogger

import okhttp3.Call
import okhttp3.Dns
import okhttp3.EventListener
import okhttp3.HttpUrl

/**
 * A [Dns] resolver that puts first whichever of IPv6 and IPv4 answers a TCP handshake first, modelled on
 * RFC 8305 (Happy Eyeballs).
 *
 * Both families are probed concurrently, with IPv6 given a short head start. Whichever family completes
 * a handshake wins; the verdict is cached per origin so only the first connection per origin pays for
 * the race.
 *
 * The probe measures just the TCP handshake.
 *
 * @param systemDns source of the combined address list.
 * @param probe handshake used to decide; injectable so the policy is unit-testable without sockets.
 * @param nowMs clock, injectable for the same reason.
 * @param executor runs the probes.
 */
internal class HappyEyeballsDns(
    private val systemDns: Dns = Dns.SYSTEM,
    private val probe: (InetAddress, Int, Int) -> Boolean = { address, port, timeoutMs ->
        tcpHandshakeSucceeds(address, port, timeoutMs)
    },
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val executor: ScheduledExecutorService = defaultExecutor
) : Dns {

    // Family verdicts keyed by "ipv6|ipv4|port".
    private val preferences = ConcurrentHashMap<String, Preference>()
    // Keyed like [preferences], so concurrent lookups for the same origin share one race instead
    // of each dialling both families.
    private val inFlightRaces = ConcurrentHashMap<String, FutureTask<Boolean?>>()

    // Ports are learnt by [portHintListener] rather than by rewriting URLs — see its kdoc.
    private val portsByHost = ConcurrentHashMap<String, Int>()

    /**
     * Learns the destination port from the request itself (`callStart`) and stores it for [lookup].
     *
     * [lookup] only receives a hostname, but the TCP probe must hit the real port. The URL okhttp sends
     * is untouched, and the verdict is keyed by port.
     */
    val portHintListener: EventListener = object : EventListener() {
        override fun callStart(call: Call) {
            notePort(call.request().url)
        }
    }

    internal fun notePort(url: HttpUrl) {
        // The latest call wins. A host reached on several ports uses whichever port was seen most
        // recently.
        portsByHost[url.host] = url.port
    }

    /** A family preference and when it was decided. */
    private data class Preference(val preferIpv6: Boolean, val decidedAtMs: Long)

    override fun lookup(hostname: String): List<InetAddress> {
        val addresses = systemDns.lookup(hostname)
        val v6 = addresses.filterIsInstance<Inet6Address>()
        /**
         * Anything that is not IPv6 is treated as the IPv4 family.
         */
        val v4 = addresses.filterNot { it is Inet6Address }

        // One family has nothing to race.
        if (v6.isEmpty() || v4.isEmpty()) return addresses

        // The port is learnt by [portHintListener]. If no call has landed for this host yet, leave the
        // order as the resolver gave it.
        val port = portsByHost[hostname] ?: run {
            HMSLogger.d(TAG, "lookup: no port seen for $hostname yet, leaving system order")
            return addresses
        }
        /**
         * Only the first address of each family is probed and keyed. The port is included because
         * one host may answer on some ports and not others.
         */
        val key = preferenceKey(v6.first(), v4.first(), port)

        // Cached verdict first, otherwise race; without a verdict the system order stays.
        val preferIpv6 = cachedPreference(key) ?: raceOrJoinRace(key, hostname, v6.first(), v4.first(), port)
            ?: return addresses

        /**
         * The winning family goes first while the other is kept as a fallback, so no address is
         * ever dropped.
         */
        return if (preferIpv6) v6 + v4 else v4 + v6
    }

    /** Drop every cached family verdict. */
    internal fun invalidate() = preferences.clear()

    private fun preferenceKey(ipv6: InetAddress, ipv4: InetAddress, port: Int) =
        "${ipv6.hostAddress}|${ipv4.hostAddress}|$port"

    /** The family known to answer for this origin, evicting the entry once it has expired. */
    private fun cachedPreference(key: String): Boolean? {
        val preference = preferences[key] ?: return null
        if (nowMs() - preference.decidedAtMs < PREFERENCE_TTL_MS) return preference.preferIpv6
        // The two-argument remove drops the entry only if it is still the expired one, so a fresh
        // verdict written meanwhile survives. Decided at 1000 ms, it is trusted until just before
        // 61000 ms.
        preferences.remove(key, preference)
        return null
    }

    /**
     * Run the family race for [key], or wait for the one another caller already started.
     *
     * @return whether IPv6 wins, or `null` if no family wins within the budget.
     */
    private fun raceOrJoinRace(key: String, hostname: String, ipv6: InetAddress, ipv4: InetAddress, port: Int): Boolean? {
        val startedAtMs = nowMs()
        val ourRace = FutureTask { race(hostname, ipv6, ipv4, port) }
        // putIfAbsent lets exactly one caller own the race for a key; any later caller joins the
        // running task.
        val runningRace = inFlightRaces.putIfAbsent(key, ourRace)
        if (runningRace != null) return awaitVerdict(runningRace, hostname, startedAtMs)

        // Run the race inline on the calling thread.
        return try {
            // The task runs to completion on this thread, so the get that follows returns at once
            // and only rethrows the task's own failure.
            ourRace.run()
            ourRace.get()
        } catch (e: ExecutionException) {
            // A failing probe surfaces here and falls back to the resolver's order rather than
            // failing the lookup. An interrupt while the inline race waited also ends up here,
            // with the flag cleared: set it again so callers still see the interruption.
            if (e.cause is InterruptedException) Thread.currentThread().interrupt()
            noWinner(hostname, startedAtMs, "race failed: ${e.cause?.message}")
        } catch (e: InterruptedException) {
            // Re-set the interrupt flag so callers still see the interruption; it counts as no
            // verdict.
            Thread.currentThread().interrupt()
            null
        } finally {
            // Only remove our own entry; another race may hold the key by now.
            inFlightRaces.remove(key, ourRace)
        }
    }

    /** Wait out a race another caller is already running. */
    private fun awaitVerdict(runningRace: FutureTask<Boolean?>, hostname: String, startedAtMs: Long): Boolean? =
        try {
            // A joiner waits a full budget counted from its own join, not just what is left of the
            // race it joined.
            runningRace.get(RACE_BUDGET_MS, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            // The race we joined overran. Fall back on the resolver's own order rather than start a
            // race of our own.
            noWinner(hostname, startedAtMs, "joined race did not finish in time")
        } catch (e: ExecutionException) {
            noWinner(hostname, startedAtMs, "joined race failed: ${e.cause?.message}")
        } catch (e: InterruptedException) {
            // Same as above: keep the interrupt visible and yield no verdict.
            Thread.currentThread().interrupt()
            null
        }

    private fun rememberVerdict(key: String, preferIpv6: Boolean) {
        // Expired entries go first. The table only grows past its cap if it is cleared.
        if (preferences.size >= MAX_PREFERENCES) {
            preferences.entries
                .filter { nowMs() - it.value.decidedAtMs >= PREFERENCE_TTL_MS }
                .forEach { preferences.remove(it.key, it.value) }
            // A burst of distinct origins can fill the table with entries that have not yet expired;
            // dropping the lot beats outgrowing it.
            if (preferences.size >= MAX_PREFERENCES) preferences.clear()
        }
        // The key is rebuilt from the same first addresses and port, so it matches the one lookup
        // built.
        preferences[key] = Preference(preferIpv6, nowMs())
    }

    private fun race(hostname: String, ipv6: InetAddress, ipv4: InetAddress, port: Int): Boolean? {
        val startedAtMs = nowMs()
        // (isIpv6, succeeded). Every probe posts its outcome, failures included.
        val outcomes = ArrayBlockingQueue<Pair<Boolean, Boolean>>(2)
        val ipv6Succeeded = AtomicBoolean(false)

        // IPv6 is dialled at once. Its success flag is read by the IPv4 task, so a fast IPv6
        // answer suppresses the IPv4 dial.
        executor.execute {
            val succeeded = probe(ipv6, port, PROBE_TIMEOUT_MS)
            if (succeeded) ipv6Succeeded.set(true)
            outcomes.offer(true to succeeded)
        }
        // This task always posts exactly one outcome, even when skipped, so the poll loop below
        // always receives two entries. The queue holds two, so neither offer can be rejected.
        executor.schedule({
            if (ipv6Succeeded.get()) {
                // IPv6 already answered within its head start: don't dial v4 at all.
                outcomes.offer(false to false)
            } else {
                outcomes.offer(false to probe(ipv4, port, PROBE_TIMEOUT_MS))
            }
        }, V6_HEAD_START_MS, TimeUnit.MILLISECONDS)

        // Measure from when the race began, not from when we got round to polling.
        val deadlineMs = startedAtMs + RACE_BUDGET_MS
        // The first success wins. With a 250 ms head start, an IPv6 failure at 100 ms still leaves
        // IPv4 to be tried and reported.
        repeat(2) {
            val remainingMs = deadlineMs - nowMs()
            // With the race started at 0 and a 2000 ms budget, an IPv6 failure seen at 1500 ms
            // leaves 500 ms to wait for IPv4.
            if (remainingMs <= 0) return noWinner(hostname, startedAtMs, "race budget exhausted")
            val (isIpv6, succeeded) = outcomes.poll(remainingMs, TimeUnit.MILLISECONDS)
                ?: return noWinner(hostname, startedAtMs, "race budget exhausted")
            if (succeeded) {
                rememberVerdict(preferenceKey(ipv6, ipv4, port), isIpv6)
                HMSLogger.d(TAG, "race: $hostname prefers ${if (isIpv6) "IPv6" else "IPv4"} in ${nowMs() - startedAtMs}ms")
                return isIpv6
            }
        }
        // Neither family answered: the caller keeps the resolver's own order.
        return noWinner(hostname, startedAtMs, "neither address family answered")
    }

    // Always null, so callers can return it directly from an elvis or catch branch.
    private fun noWinner(hostname: String, startedAtMs: Long, reason: String): Boolean? {
        HMSLogger.d(TAG, "race: $hostname undecided after ${nowMs() - startedAtMs}ms ($reason)")
        return null
    }

    companion object {
        private const val TAG = "HappyEyeballsDns"

        /** Head start given to IPv6 before IPv4 is probed. */
        private const val V6_HEAD_START_MS = 250L

        /** Per-family handshake timeout. */
        private const val PROBE_TIMEOUT_MS = 1_500

        /** Wall-clock ceiling for the whole race, and for waiting on a race another caller runs. */
        private const val RACE_BUDGET_MS = 2_000L

        /** How long a family verdict is trusted. */
        private const val PREFERENCE_TTL_MS = 60_000L

        private const val MAX_PREFERENCES = 64
        private const val PROBE_THREADS = 4
        private const val IDLE_THREAD_KEEP_ALIVE_S = 60L

        /**
         * The shared probe pool, created on first use. Its threads are daemons, and its core threads
         * time out when idle so the pool costs nothing while no race is in flight.
         */
        private val defaultExecutor: ScheduledExecutorService by lazy {
            ScheduledThreadPoolExecutor(
                PROBE_THREADS,
                ThreadFactory { runnable -> Thread(runnable, "hms-happy-eyeballs").apply { isDaemon = true } }
            ).apply {
                // Keep-alive is set before core timeout is enabled, because allowCoreThreadTimeOut
                // rejects a zero keep-alive.
                setKeepAliveTime(IDLE_THREAD_KEEP_ALIVE_S, TimeUnit.SECONDS)
                allowCoreThreadTimeOut(true)
            }
        }

        /**
         * Whether a TCP connection to [address] on [port] completes within [timeoutMs].
         */
        private fun tcpHandshakeSucceeds(address: InetAddress, port: Int, timeoutMs: Int): Boolean =
            try {
                // The probe connection is closed right away; it only measures reachability and is
                // never handed to okhttp.
                Socket().use { it.connect(InetSocketAddress(address, port), timeoutMs) }
                true
            } catch (e: IOException) {
                false
            } catch (e: SecurityException) {
                // A vetoed socket counts as a failed family rather than a crash on the connection path.
                false
            }
    }
}
