package de.evlator.tele.util

object MathUtil {

    /**
     * @return value limited to the range min..max, e.g. constrain(15, 0, 10) gives 10.
     */
    fun constrain(value: Int, min: Int, max: Int): Int = if (value < min) min else if (value > max) max else value
}
