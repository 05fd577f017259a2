package com.example.truehelm

private class SpeedSmoother {
    private val samples = ArrayDeque<Sample>()

    fun addSample(speedMps: Float, accuracyMps: Float?): Float {
        // Samples with an accuracy worse than 3 m/s (or not comparable) are ignored.
        if (accuracyMps != null && !(accuracyMps <= 3f)) {
            // A rejected sample still returns the current average, which is 0 if nothing has been
            // accepted yet.
            return currentAverage()
        }

        // Weight by inverse accuracy; samples without accuracy get weight 1.
        val weight = accuracyMps
            ?.coerceAtLeast(0.2f)
            ?.let { 1f / it }
            ?: 1f

        samples.addLast(Sample(speedMps = speedMps, weight = weight))
        // Only the last four accepted samples contribute.
        while (samples.size > 4) {
            samples.removeFirst()
        }

        return currentAverage()
    }

    private fun currentAverage(): Float {
        if (samples.isEmpty()) return 0f

        var weightedTotal = 0.0
        var weightTotal = 0.0
        samples.forEach { sample ->
            weightedTotal += sample.speedMps * sample.weight
            weightTotal += sample.weight
        }

        return if (weightTotal > 0.0) {
            (weightedTotal / weightTotal).toFloat()
        } else {
            0f
        }
    }

    private data class Sample(
        val speedMps: Float,
        val weight: Float
    )
}
