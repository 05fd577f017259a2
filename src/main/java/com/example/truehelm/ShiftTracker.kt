/*
 * Turns a stream of navigation samples into a wind-shift readout for upwind sailing. Each
 * addSample call median-smooths the heading and starts a blanking period when the raw heading
 * swings past the tack threshold. It then decides whether the boat has been fast and straight long
 * enough, assigns the tack from the previous wind estimate and feeds that tack's reference buffer.
 * recomputeState derives per-tack references, the wind direction as their circular mean, a thinned
 * wind history and the signed shift, and publishes them as a fresh ShiftState. setReference and
 * resetReference reuse the time and heading of the last sample, and the top-level functions supply
 * the wraparound angle arithmetic.
 */
package com.example.truehelm

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Samples must arrive in non-decreasing timestamp order, because every buffer is trimmed only from
 * its front. An older sample appended late would sit behind newer ones and survive trimming.
 */
class ShiftTracker(private val config: ShiftConfig = ShiftConfig()) {

    /**
     * Raw headings, normalized to [0, 360), kept for smoothingWindowSec. The median of this window
     * is the smoothed heading, and the tack detector looks back through it.
     */
    private val rawHeadingHistory = ArrayDeque<Timed>()
    /**
     * Kept for the longer of the smoothing and tack windows plus two seconds, so the rate estimate
     * has older points to look back to.
     */
    private val smoothedHeadingHistory = ArrayDeque<Timed>()
    /**
     * Smoothed headings recorded only while steady and not blanking, one buffer per tack, each
     * limited to referenceWindowSec. Their medians are the automatic references.
     */
    private val portReferenceBuffer = ArrayDeque<Timed>()
    private val stbdReferenceBuffer = ArrayDeque<Timed>()
    /**
     * Canonical wind directions, at most one per twdSampleIntervalSec and none older than
     * twdHistorySpanSec.
     */
    private val twdHistoryBuffer = ArrayDeque<TwdPoint>()

    /**
     * Time the compass first disagreed with COG by more than compassSuspectDeg. It is null while
     * they agree.
     */
    private var compassOffsetSinceMs: Long? = null
    /**
     * Starting at Long.MIN_VALUE makes the first interval check pass for any non-negative sample
     * time, and adding a positive interval to it does not overflow.
     */
    private var lastTwdAppendMs: Long = Long.MIN_VALUE
    private var lastSmoothedHeading: Float = 0f

    /**
     * Until a tack has been seen, every sample time is at or past this value, so there is no
     * blanking.
     */
    private var blankingUntilMs: Long = Long.MIN_VALUE
    /**
     * Start of the current unbroken run of fast, slow-turning, unblanked samples. Any sample that
     * fails these conditions clears it.
     */
    private var steadySinceMs: Long? = null
    private var lastTack: Tack = Tack.UNKNOWN

    /**
     * Remembered so setReference and resetReference can recompute with the time and blanking of
     * the last sample. Both stay at zero before the first sample.
     */
    private var lastNowMs: Long = 0L
    private var lastIsSteady: Boolean = false

    /**
     * Manual references take precedence over the automatic buffers. They are kept until reset,
     * even when automatic references are disabled.
     */
    private var manualPortRefDeg: Float? = null
    private var manualStbdRefDeg: Float? = null

    var state: ShiftState = ShiftState()
        private set

    fun addSample(sample: NavSample) {
        val now = sample.timestampMs
        lastNowMs = now
        rawHeadingHistory.addLast(Timed(now, normalizeDegrees(sample.headingDeg)))
        trimOlderThan(rawHeadingHistory, now, config.smoothingWindowSec)

        // The list always holds at least the sample just added, so the median never falls back to
        // its empty-list result here.
        val smoothed = circularMedian(rawHeadingHistory.map(Timed::value))
        lastSmoothedHeading = smoothed
        smoothedHeadingHistory.addLast(Timed(now, smoothed))
        val smoothedHistoryWindow = maxOf(config.smoothingWindowSec, config.tackWindowSec) + 2.0
        trimOlderThan(smoothedHeadingHistory, now, smoothedHistoryWindow)

        val headingRateDegPerSec = computeHeadingRateDegPerSec(now)

        // Блокировка после поворота: разворот определяем по сырому курсу.
        if (now >= blankingUntilMs) {
            // Checked only outside blanking, so a turn still in progress cannot push the end of
            // blanking further out. Example: with postTackBlankingSec 10, a swing detected at
            // 100000 ms blanks until 110000 ms.
            val swingOverTack = headingSwingOver(now, config.tackWindowSec)
            if (swingOverTack != null && abs(swingOverTack) > config.tackThresholdDeg) {
                blankingUntilMs = now + (config.postTackBlankingSec * 1_000).toLong()
            }
        }
        val isBlanking = now < blankingUntilMs

        val isHighSpeed = sample.sogKts >= config.minSpeedKts
        val isStable = abs(headingRateDegPerSec) < config.maxTurnRateDegPerSec
        if (isHighSpeed && isStable && !isBlanking) {
            if (steadySinceMs == null) steadySinceMs = now
        } else {
            steadySinceMs = null
        }
        // Steady means the run has lasted steadyHoldSec. With 5 s, a run starting at 20000 ms
        // becomes steady at 25000 ms.
        val isSteady = steadySinceMs?.let { now - it >= (config.steadyHoldSec * 1_000).toLong() } ?: false
        lastIsSteady = isSteady

        // Uses the wind estimate from the previous call. A non-negative shortest turn from wind to
        // heading gives PORT: wind 0 with heading 45 gives +45, PORT, and heading 315 gives -45,
        // STARBOARD. While the published wind is null the tack is UNKNOWN and nothing is recorded,
        // so the estimate then rests on existing buffer contents and references set through
        // setReference.
        val currentTwdForTack = state.twdDeg
        lastTack = if (currentTwdForTack != null) {
            val deltaTwdMinusHeading = angleDelta(currentTwdForTack, smoothed)
            if (deltaTwdMinusHeading >= 0f) Tack.PORT else Tack.STARBOARD
        } else {
            Tack.UNKNOWN
        }
        if (!isBlanking && isSteady) {
            when (lastTack) {
                Tack.STARBOARD -> {
                    stbdReferenceBuffer.addLast(Timed(now, smoothed))
                    trimOlderThan(stbdReferenceBuffer, now, config.referenceWindowSec)
                }
                Tack.PORT -> {
                    portReferenceBuffer.addLast(Timed(now, smoothed))
                    trimOlderThan(portReferenceBuffer, now, config.referenceWindowSec)
                }
                Tack.UNKNOWN -> { /* ничего */ }
            }
        }

        val cog = sample.cogDeg
        // The compass is compared with COG using the raw heading, and only above 2.5 knots while
        // steady and unblanked. Samples that fail these conditions leave the timer unchanged.
        if (cog != null && sample.sogKts > 2.5 && !isBlanking && isSteady) {
            val mismatch = abs(angleDelta(cog, sample.headingDeg))
            compassOffsetSinceMs = if (mismatch > config.compassSuspectDeg) {
                compassOffsetSinceMs ?: now
            } else {
                null
            }
        }

        recomputeState(now, isBlanking)
    }

    // Фиксирует текущий сглаженный курс как ручной эталон галса.
    fun setReference(tack: Tack) {
        when (tack) {
            Tack.STARBOARD -> manualStbdRefDeg = lastSmoothedHeading
            Tack.PORT -> manualPortRefDeg = lastSmoothedHeading
            Tack.UNKNOWN -> {}
        }
        // Before the first sample this stores heading 0 at time 0.
        recomputeState(lastNowMs, lastNowMs < blankingUntilMs)
    }

    fun resetReference(tack: Tack) {
        when (tack) {
            Tack.STARBOARD -> manualStbdRefDeg = null
            Tack.PORT -> manualPortRefDeg = null
            Tack.UNKNOWN -> {}
        }
        recomputeState(lastNowMs, lastNowMs < blankingUntilMs)
    }

    private fun recomputeState(nowMs: Long, isBlanking: Boolean) {
        // A manual reference wins. Otherwise the median of the tack's buffer is used, but only
        // when automatic references are enabled.
        val portRefDeg = manualPortRefDeg ?: portReferenceBuffer
            .takeIf { config.autoReferenceEnabled && it.isNotEmpty() }
            ?.let { circularMedian(it.map(Timed::value)) }
        val stbdRefDeg = manualStbdRefDeg ?: stbdReferenceBuffer
            .takeIf { config.autoReferenceEnabled && it.isNotEmpty() }
            ?.let { circularMedian(it.map(Timed::value)) }

        val portRefSource = when {
            portRefDeg == null -> null
            manualPortRefDeg != null -> ReferenceSource.MANUAL
            else -> ReferenceSource.AUTO
        }
        val stbdRefSource = when {
            stbdRefDeg == null -> null
            manualStbdRefDeg != null -> ReferenceSource.MANUAL
            else -> ReferenceSource.AUTO
        }

        // Example: port 40 and starboard 320 give a delta of -80, so the tack angle is 80 and the
        // mean of the two is 0.
        val tackAngleDegRaw = if (portRefDeg != null && stbdRefDeg != null) {
            abs(angleDelta(portRefDeg, stbdRefDeg))
        } else {
            null
        }
        // ТВ считаем только в допустимом диапазоне угла между галсами.
        val inTackRange = tackAngleDegRaw != null &&
            tackAngleDegRaw in config.tackAngleMinDeg..config.tackAngleMaxDeg
        val tackAngleDegCanonical = if (inTackRange) tackAngleDegRaw else null
        val twdDegCanonical = if (portRefDeg != null && stbdRefDeg != null && inTackRange) {
            // Каноническое ТВ: среднее по направлениям двух галсов.
            circularMean(listOf(portRefDeg, stbdRefDeg))
        } else {
            null
        }

        // Прореживаем фиксации в историю графика (не чаще twdSampleIntervalSec).
        if (twdDegCanonical != null) {
            if (nowMs >= lastTwdAppendMs + (config.twdSampleIntervalSec * 1_000).toLong()) {
                twdHistoryBuffer.addLast(TwdPoint(timestampMs = nowMs, twdDeg = twdDegCanonical))
                lastTwdAppendMs = nowMs
                val oldest = nowMs - (config.twdHistorySpanSec * 1_000).toLong()
                while (twdHistoryBuffer.isNotEmpty() && twdHistoryBuffer.first().timestampMs < oldest) {
                    twdHistoryBuffer.removeFirst()
                }
            }
        }

        // Стабильное ТВ для UI — среднее по истории канонического ТВ за окно twdMeanWindowSec.
        val cutoff = nowMs - (config.twdMeanWindowSec * 1_000).toLong()
        // Built from stored history rather than the current estimate, so it can stay non-null
        // while the tack angle is out of range.
        val stableTwdDeg = twdHistoryBuffer
            .filter { it.timestampMs >= cutoff }
            .map(TwdPoint::twdDeg)
            .takeIf { it.isNotEmpty() }
            ?.let(::circularMean)

        // The mismatch must persist strictly longer than compassSuspectHoldSec.
        val compassSuspected = compassOffsetSinceMs?.let {
            nowMs - it > (config.compassSuspectHoldSec * 1_000).toLong()
        } ?: false

        // Without a canonical wind direction this stays false.
        val notUpwind = twdDegCanonical != null &&
            abs(angleDelta(twdDegCanonical, lastSmoothedHeading)) > config.notUpwindHalfSectorDeg

        // Расчёт вилки полностью закреплён за борт, на котором сейчас идём.
        val refForTack: Float? = when (lastTack) {
            Tack.STARBOARD -> stbdRefDeg      // идём правым -> считаем от правого эталона
            Tack.PORT -> portRefDeg           // идём левым -> считаем от левого эталона
            Tack.UNKNOWN -> null
        }

        // Пока данных недостаточно, сохраняем предыдущее значение сдвига.
        val (status, shiftDeg) = if (!isBlanking && lastIsSteady) {
            if (notUpwind) {
                ShiftStatus.NOT_UPWIND to state.shiftDeg
            } else if (refForTack == null) {
                ShiftStatus.ACQUIRING to state.shiftDeg
            } else {
                val raw = angleDelta(refForTack, lastSmoothedHeading)
                // On port the sign is flipped, so a positive value means lifted on both tacks.
                // Example: starboard ref 320 with heading 325 gives +5. Port ref 40 with heading
                // 35 gives raw -5, which becomes +5.
                val delta = if (lastTack == Tack.PORT) -raw else raw
                val rounded = delta.roundToInt()
                // The dead band is tested on the unrounded delta, and STEADY reports 0. With
                // deadBandDeg 2, a delta of 1.8 gives STEADY and 0, and 2.4 gives LIFTED and 2.
                val tackStatus = when {
                    abs(delta) <= config.deadBandDeg -> ShiftStatus.STEADY
                    delta > 0f -> ShiftStatus.LIFTED
                    else -> ShiftStatus.HEADED
                }
                tackStatus to if (tackStatus == ShiftStatus.STEADY) 0 else rounded
            }
        } else {
            ShiftStatus.ACQUIRING to state.shiftDeg
        }

        // Published as a new object on each call. twdHistory is copied with toList, so later
        // buffer changes do not alter it.
        state = ShiftState(
            status = status,
            shiftDeg = shiftDeg,
            tack = lastTack,
            smoothedHeadingDeg = lastSmoothedHeading,
            referencePortDeg = portRefDeg,
            referenceStbdDeg = stbdRefDeg,
            referencePortSource = portRefSource,
            referenceStbdSource = stbdRefSource,
            twdDeg = twdDegCanonical,
            twdMean10MinDeg = stableTwdDeg,
            tackAngleDeg = tackAngleDegCanonical,
            compassSuspect = compassSuspected,
            twdHistory = twdHistoryBuffer.toList()
        )
    }

    // Разница между последней сглаженной точкой и сэмплом ~3 сек назад, /сек.
    private fun computeHeadingRateDegPerSec(now: Long): Float {
        // Uses the newest smoothed point at least three seconds old, or returns 0 if there is none
        // yet. Example: 350 seen 3.5 s ago and 10 now give 20 / 3.5, about 5.7 degrees per second.
        val target = now - 3_000L
        val older = smoothedHeadingHistory.lastOrNull { it.timestampMs <= target } ?: return 0f
        val dtSec = (now - older.timestampMs) / 1_000f
        if (dtSec <= 0f) return 0f
        return angleDelta(older.value, lastSmoothedHeading) / dtSec
    }

    // Разворот за окно ~tackSec (сырой курс): первый фикс от начала окна до «сейчас».
    private fun headingSwingOver(nowMs: Long, tackSec: Double): Float? {
        // Measures the net change from the oldest raw sample inside the window to the newest, not
        // the path between them, so a full circle reads near zero. Raw history only reaches back
        // smoothingWindowSec, which caps the window. Example: 30 to 120 gives +90.
        val target = nowMs - (tackSec * 1_000).toLong()
        val older = rawHeadingHistory.firstOrNull { it.timestampMs >= target }
            ?: rawHeadingHistory.firstOrNull()
            ?: return null
        return angleDelta(older.value, rawHeadingHistory.last().value)
    }

    private fun trimOlderThan(buffer: ArrayDeque<Timed>, nowMs: Long, windowSec: Double) {
        // Entries exactly at the cutoff are kept.
        val cutoff = nowMs - (windowSec * 1_000).toLong()
        while (buffer.isNotEmpty() && buffer.first().timestampMs < cutoff) {
            buffer.removeFirst()
        }
    }

    private data class Timed(
        val timestampMs: Long,
        val value: Float
    )
}

fun normalizeDegrees(deg: Float): Float {
    // Kotlin's % keeps the dividend's sign, so 360 is added before a second %. For example, -30
    // gives 330 and 725 gives 5.
    return (deg % 360f + 360f) % 360f
}

// Кратчайшая разница to - from в диапазоне [-180, +180].
fun angleDelta(from: Float, to: Float): Float {
    // Works on unnormalized inputs, since % leaves at most one wrap to undo. Example: from 350 to
    // 10, -340 becomes +20. Exactly ±180 is returned unchanged.
    var delta = (to - from) % 360f
    if (delta > 180f) delta -= 360f
    if (delta < -180f) delta += 360f
    return delta
}

fun circularMedian(angles: List<Float>): Float {
    // An empty list yields 0, the same value as north.
    if (angles.isEmpty()) return 0f
    if (angles.size == 1) return normalizeDegrees(angles[0])

    // Диапазон углов может пересекать north crossing; переносим вокруг circular mean,
    // затем берем медиану по отклонениям, чтобы убрать выбросы.
    val ref = circularMean(angles)
    // Example: 350, 10 and 20 have a mean near 6.7 and deltas of about -16.7, 3.3 and 13.3. The
    // median delta is 3.3, so the result is 10.
    val deltas = angles.map { angleDelta(ref, it) }.sorted()
    val middle = deltas.size / 2
    val medianDelta = if (deltas.size % 2 == 1) {
        deltas[middle]
    } else {
        (deltas[middle - 1] + deltas[middle]) / 2f
    }
    return normalizeDegrees(ref + medianDelta)
}

// Среднее направление на окружности (угол по суммам sin/cos).
// Корректно работает через 0/360.
fun circularMean(angles: List<Float>): Float {
    // Empty input yields 0. When the unit vectors cancel, as with 90 and 270, the sums are near
    // zero and the angle from atan2 has no meaning.
    if (angles.isEmpty()) return 0f
    var sumSin = 0.0
    var sumCos = 0.0
    for (deg in angles) {
        val r = Math.toRadians(deg.toDouble())
        sumSin += sin(r)
        sumCos += cos(r)
    }
    val avgRad = atan2(sumSin, sumCos)
    return normalizeDegrees(Math.toDegrees(avgRad).toFloat())
}
