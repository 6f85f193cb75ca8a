package com.miralin.flyylink.protocol

/**
 * An edge of a screen.  A position along an edge is expressed as its progress
 * `0.0–1.0` between the edge's two corners, so it does not depend on either
 * display's coordinate units.
 */
enum class ScreenEdge(val wire: String) {
    LEFT("left"), RIGHT("right"), TOP("top"), BOTTOM("bottom");

    /** The edge facing this one. */
    val opposite: ScreenEdge get() = when (this) {
        LEFT -> RIGHT
        RIGHT -> LEFT
        TOP -> BOTTOM
        BOTTOM -> TOP
    }

    /**
     * Where a point rests along this edge as a fraction of the edge's length, clamped to
     * the corners; `0.5` when the bounds have no extent along the edge.
     */
    fun position(x: Double, y: Double, minX: Double, minY: Double, maxX: Double, maxY: Double): Double {
        val fraction = when (this) {
            // Bounds with no extent return 0.5 rather than dividing by zero; e.g. y=300 within
            // 100..500 gives 0.5.
            LEFT, RIGHT -> if (maxY > minY) (y - minY) / (maxY - minY) else 0.5
            TOP, BOTTOM -> if (maxX > minX) (x - minX) / (maxX - minX) else 0.5
        }
        return fraction.coerceIn(0.0, 1.0)
    }

    /**
     * The point on this edge at a shared [position], moved [inset] units inward from the
     * edge so that it does not count as [reached] right away.
     */
    fun point(
        position: Double,
        minX: Double,
        minY: Double,
        maxX: Double,
        maxY: Double,
        inset: Double = 2.0,
    ): Pair<Double, Double> {
        val f = position.coerceIn(0.0, 1.0)
        return when (this) {
            // With the default inset of 2, RIGHT on maxX=1920 gives x=1918, which reached() does
            // not yet count because it needs x >= 1920.
            LEFT -> minX + inset to minY + f * (maxY - minY)
            RIGHT -> maxX - inset to minY + f * (maxY - minY)
            TOP -> minX + f * (maxX - minX) to minY + inset
            BOTTOM -> minX + f * (maxX - minX) to maxY - inset
        }
    }

    /** Whether a cursor position rests on this edge — the “pushed against it” test. */
    fun reached(x: Double, y: Double, minX: Double, minY: Double, maxX: Double, maxY: Double): Boolean = when (this) {
        // Points past the bounds also count, so a cursor overshooting the edge still reaches it.
        LEFT -> x <= minX
        RIGHT -> x >= maxX
        TOP -> y <= minY
        BOTTOM -> y >= maxY
    }

    companion object {
        /**
         * A null or unknown wire value returns null.
         */
        fun fromWire(value: String?) = entries.find { it.wire == value }
    }
}
