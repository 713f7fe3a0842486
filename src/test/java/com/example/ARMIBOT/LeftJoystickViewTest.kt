/*
 * Feeds touches straight to onTouchEvent on a bare, laid-out view and records each listener report
 * in order.
 */
package com.example.ARMIBOT

import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Test

class LeftJoystickViewTest : AppTest() {
    @Test fun touchGivesAngleAndClampedPowerAndReleaseSendsZeroFirst() {
        // 200x100: centre (100, 50), base radius 40.
        val stick = LeftJoystickView(app).apply { layout(0, 0, 200, 100) }
        val seen = mutableListOf<String>()
        stick.setOnJoystickMoveListener(object : LeftJoystickView.OnJoystickMoveListener {
            override fun onValueChanged(x: Float, y: Float, angle: Int, power: Int) {
                seen += "%.1f %.1f $angle $power".format(x, y)
            }

            override fun onJoystickReleased() {
                seen += "released"
            }
        }, LeftJoystickView.DEFAULT_LOOP_INTERVAL)
        fun touch(action: Int, x: Float, y: Float) = stick.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        // Offset (30, -40) is 50 px, past the 40 px radius: power clamps to 100, x and y become
        // 30/50 and 40/50 of 100 with y counted upward, and atan2(-40, 30) = -53.1° wraps to 307.
        touch(MotionEvent.ACTION_DOWN, 130f, 10f)
        // Offset (0, 20) is half the radius, so power is 50, and straight down is angle 90.
        touch(MotionEvent.ACTION_MOVE, 100f, 70f)
        touch(MotionEvent.ACTION_UP, 100f, 70f)
        assertEquals(listOf("60.0 80.0 307 100", "0.0 -50.0 90 50", "0.0 0.0 0 0", "released"), seen)
    }
}
