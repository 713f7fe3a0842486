/*
 * Draws a circular base with a movable knob and turns touches into stick values for a listener.
 * Touch down and move place the knob toward the finger, clamped to the base edge. They then report
 * x and y in the range -100..100, an angle in degrees and a power of 0..100. Lifting or cancelling
 * the touch recenters the knob, reports all zeros and then signals release.
 */
package com.example.ARMIBOT

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

open class LeftJoystickView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    
    // 摇杆的中心点
    protected var centerX = 0f
    protected var centerY = 0f
    
    // 摇杆的当前位置
    protected var joystickX = 0f
    protected var joystickY = 0f
    
    // 摇杆与底座的半径
    protected var joystickRadius = 0f
    protected var baseRadius = 0f
    
    // 画笔
    protected val basePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF555555.toInt()
        style = Paint.Style.FILL
    }
    
    protected val joystickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF2196F3.toInt()
        style = Paint.Style.FILL
    }
    
    // 回调接口
    private var onJoystickMoveListener: OnJoystickMoveListener? = null
    
    // 摇杆移动间隔
    private var loopInterval = DEFAULT_LOOP_INTERVAL
    
    /**
     * The listener sets its own interval, and this value is the one used until it does.
     */
    companion object {
        const val DEFAULT_LOOP_INTERVAL = 50
    }
    
    interface OnJoystickMoveListener {
        fun onValueChanged(x: Float, y: Float, angle: Int, power: Int)
        fun onJoystickReleased()
    }
    
    fun setOnJoystickMoveListener(listener: OnJoystickMoveListener, interval: Int) {
        onJoystickMoveListener = listener
        loopInterval = interval
    }
    
    /**
     * Recenters the knob and reports zero for every value, as on release.
     */
    fun resetPosition() {
        joystickX = centerX
        joystickY = centerY
        invalidate()
        onJoystickMoveListener?.onValueChanged(0f, 0f, 0, 0)
    }
    
    /**
     * Sizes follow the view, so a 500×300 view gets a base radius of 120 and a knob radius of 36,
     * centred at 250,150.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        centerX = w / 2f
        centerY = h / 2f
        joystickX = centerX
        joystickY = centerY
        baseRadius = minOf(w, h) * 0.4f
        joystickRadius = baseRadius * 0.3f
    }
    
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        // 绘制底座
        canvas.drawCircle(centerX, centerY, baseRadius, basePaint)
        
        // 绘制摇杆
        canvas.drawCircle(joystickX, joystickY, joystickRadius, joystickPaint)
    }
    
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            // For example, with baseRadius 100 a touch at dx 300, dy 400 has distance 500. The
            // knob is clamped to 100, power is 100, x is 60 and y is -80.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val touchX = event.x
                val touchY = event.y
                
                // 计算触摸点与中心的距离
                val dx = touchX - centerX
                val dy = touchY - centerY
                val distance = kotlin.math.sqrt(dx * dx + dy * dy)
                
                // 限制摇杆在底座范围内
                val limitedDistance = minOf(distance, baseRadius)
                
                // 更新摇杆位置
                if (distance > 0) {
                    // Moves along the unit vector toward the finger, scaled to the clamped
                    // distance. A touch exactly on the centre leaves the knob where it was.
                    joystickX = centerX + (dx / distance) * limitedDistance
                    joystickY = centerY + (dy / distance) * limitedDistance
                }
                
                // 计算摇杆的角度和力度
                val angle = Math.toDegrees(Math.atan2(dy.toDouble(), dx.toDouble())).toInt()
                val normalizedAngle = if (angle < 0) angle + 360 else angle
                
                // 计算力度百分比 (0-100)
                val powerPercentage = (limitedDistance / baseRadius * 100).toInt()
                
                // 计算归一化的X和Y轴值（按限制在底座内的摇杆位置，范围 -100..100）
                // X轴: 负数向左，正数向右
                val normalizedX = dx / maxOf(distance, baseRadius) * 100
                // Y轴: 正数向上，负数向下
                val normalizedY = -dy / maxOf(distance, baseRadius) * 100
                
                // 触发回调
                onJoystickMoveListener?.onValueChanged(normalizedX, normalizedY, normalizedAngle, powerPercentage)
                
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The zero values from resetPosition reach the listener before onJoystickReleased.
                resetPosition()
                onJoystickMoveListener?.onJoystickReleased()
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
