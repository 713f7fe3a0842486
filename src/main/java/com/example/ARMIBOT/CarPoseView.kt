/*
 * Shows a live 3D model of a tracked vehicle whose orientation follows roll, pitch and yaw angles
 * handed to the view. The view owns an OpenGL ES 2.0 renderer that runs on the GL thread.
 * updatePose and resetPose copy the angles into the renderer under its lock. Each frame, the
 * renderer builds a rotation from those angles, combines it with a fixed camera and perspective,
 * and draws color-shaded boxes for the body, turret, gun and eight track pieces. Vertex, color and
 * index data sit in direct buffers that are built, along with the shader program, whenever the GL
 * surface is created.
 */
package com.example.ARMIBOT

import android.content.Context
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.util.AttributeSet
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class CarPoseView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : GLSurfaceView(context, attrs) {

    /**
     * Assigned once in init, after the GL client version is set and before setRenderer installs
     * it.
     */
    private val renderer: TankRenderer
    /**
     * These hold the last angles passed in, in degrees; the renderer keeps its own copies, and
     * only those are drawn.
     */
    private var roll = 0f
    private var pitch = 0f
    private var yaw = 0f
    /**
     * Setting these properties directly changes only the view's fields; the renderer's copies
     * change only through setLightState.
     */
    var isFrontLightOn: Boolean = false
    var isMiddleLightOn = false
    var isRearLightOn = false
    init {
        // Must run before setRenderer, which starts the GL thread with this context version; the
        // shaders below need an ES 2.0 context.
        setEGLContextClientVersion(2)
        renderer = TankRenderer()
        setRenderer(renderer)
        // The GL thread redraws without waiting for requestRender, so new angles appear on the
        // next frame either way.
        renderMode = RENDERMODE_CONTINUOUSLY
    }

    /**
     * Angles are in degrees, as Matrix.rotateM takes them; the renderer's copies are written under
     * its lock, so callers need not be on the GL thread.
     */
    fun updatePose(roll: Float, pitch: Float, yaw: Float) {
        this.roll = roll
        this.pitch = pitch
        this.yaw = yaw
        renderer.updateRotation(roll, pitch, yaw)
        requestRender()
    }

    // Resets the 3D model to its neutral orientation
    fun resetPose() {
        this.roll = 0f
        this.pitch = 0f
        this.yaw = 0f
        // Takes the same path as updatePose with zeros; the drawn model still carries the fixed
        // 90° turn about x applied in onDrawFrame.
        renderer.updateRotation(0f, 0f, 0f)
        requestRender()
    }
    /**
     * Flags are handed to the renderer without a lock and without a redraw request.
     */
    fun setLightState(front: Boolean, middle: Boolean, rear: Boolean) {
        this.isFrontLightOn = front
        this.isMiddleLightOn = middle
        this.isRearLightOn = rear
        renderer.setLightState(front, middle, rear)
    }
    /**
     * All GL calls here run on the GLSurfaceView render thread; only updateRotation and
     * setLightState are called from other threads.
     */
    private inner class TankRenderer : Renderer {

        /**
         * Each vertex carries its own RGBA color, which passes unchanged to the fragment shader
         * and is interpolated; there is no lighting, so face shading is baked into the color
         * arrays.
         */
        private val vertexShaderCode = """
            uniform mat4 uMVPMatrix;
            attribute vec4 vPosition;
            attribute vec4 aColor;
            varying vec4 vColor;
            void main() {
                gl_Position = uMVPMatrix * vPosition;
                vColor = aColor;
            }
        """.trimIndent()

        private val fragmentShaderCode = """
            precision mediump float;
            varying vec4 vColor;
            void main() {
                gl_FragColor = vColor;
            }
        """.trimIndent()

        /**
         * GL name of the linked program; it stays 0 until onSurfaceCreated runs compileShaders.
         */
        private var shaderProgram = 0
        private var frontLight = false
        private var middleLight = false
        private var rearLight = false
        /**
         * Renderer-side angles in degrees, guarded by this renderer's monitor, which
         * updateRotation and the synchronized block in onDrawFrame share.
         */
        private var roll = 0f
        private var pitch = 0f
        private var yaw = 0f
        // Body geometry (The bottom chassis box)
        private val bodyCoords = floatArrayOf(
            -0.7f,-0.3f,1f, 0.7f,-0.3f,1f, 0.7f,0.3f,1f, -0.7f,0.3f,1f,
            -0.7f,-0.3f,-1f, 0.7f,-0.3f,-1f, 0.7f,0.3f,-1f, -0.7f,0.3f,-1f,
            -0.7f,-0.3f,-1f, -0.7f,-0.3f,1f, -0.7f,0.3f,1f, -0.7f,0.3f,-1f,
            0.7f,-0.3f,-1f, 0.7f,-0.3f,1f, 0.7f,0.3f,1f, 0.7f,0.3f,-1f,
            -0.7f,0.3f,-1f, 0.7f,0.3f,-1f, 0.7f,0.3f,1f, -0.7f,0.3f,1f,
            -0.7f,-0.3f,-1f, 0.7f,-0.3f,-1f, 0.7f,-0.3f,1f, -0.7f,-0.3f,1f
        )

        /**
         * Four floats per vertex for the body's 24 vertices, one shade per four-vertex face: front
         * and back 0.2, the two sides 0.3, top 0.4, bottom 0.1. This keeps faces distinguishable
         * without lighting.
         */
        private val bodyColors = floatArrayOf(
            0.2f,0.2f,0.2f,1f, 0.2f,0.2f,0.2f,1f, 0.2f,0.2f,0.2f,1f, 0.2f,0.2f,0.2f,1f,
            0.2f,0.2f,0.2f,1f, 0.2f,0.2f,0.2f,1f, 0.2f,0.2f,0.2f,1f, 0.2f,0.2f,0.2f,1f,
            0.3f,0.3f,0.3f,1f, 0.3f,0.3f,0.3f,1f, 0.3f,0.3f,0.3f,1f, 0.3f,0.3f,0.3f,1f,
            0.3f,0.3f,0.3f,1f, 0.3f,0.3f,0.3f,1f, 0.3f,0.3f,0.3f,1f, 0.3f,0.3f,0.3f,1f,
            0.4f,0.4f,0.4f,1f, 0.4f,0.4f,0.4f,1f, 0.4f,0.4f,0.4f,1f, 0.4f,0.4f,0.4f,1f,
            0.1f,0.1f,0.1f,1f, 0.1f,0.1f,0.1f,1f, 0.1f,0.1f,0.1f,1f, 0.1f,0.1f,0.1f,1f
        )

        /**
         * The body box spans x ±0.7, y ±0.3 and z ±1. Face k uses vertices 4k to 4k+3 as triangles
         * (4k,4k+1,4k+2) and (4k,4k+2,4k+3), so six faces give 36 indices; every part here uses
         * this same pattern.
         */
        private val bodyIndices = shortArrayOf(
            0,1,2,0,2,3, 4,5,6,4,6,7, 8,9,10,8,10,11,
            12,13,14,12,14,15, 16,17,18,16,18,19, 20,21,22,20,22,23
        )

        // Turret geometry (The center cabin)
        private val turretCoords = floatArrayOf(
            -0.3f,0.3f,-0.3f, 0.3f,0.3f,-0.3f, 0.3f,0.6f,-0.3f, -0.3f,0.6f,-0.3f,
            -0.3f,0.3f,0.3f, 0.3f,0.3f,0.3f, 0.3f,0.6f,0.3f, -0.3f,0.6f,0.3f,
            -0.3f,0.3f,0.3f, -0.3f,0.3f,-0.3f, -0.3f,0.6f,-0.3f, -0.3f,0.6f,0.3f,
            0.3f,0.3f,0.3f, 0.3f,0.3f,-0.3f, 0.3f,0.6f,-0.3f, 0.3f,0.6f,0.3f,
            -0.3f,0.6f,0.3f, 0.3f,0.6f,0.3f, 0.3f,0.6f,-0.3f, -0.3f,0.6f,-0.3f,
            -0.3f,0.3f,0.3f, 0.3f,0.3f,0.3f, 0.3f,0.3f,-0.3f, -0.3f,0.3f,-0.3f
        )

        /**
         * The turret box spans x ±0.3, y 0.3 to 0.6 and z ±0.3, so its bottom face rests on the
         * body's top at y = 0.3.
         */
        private val turretColors = floatArrayOf(
            0.15f,0.15f,0.15f,1f, 0.15f,0.15f,0.15f,1f, 0.15f,0.15f,0.15f,1f, 0.15f,0.15f,0.15f,1f,
            0.15f,0.15f,0.15f,1f, 0.15f,0.15f,0.15f,1f, 0.15f,0.15f,0.15f,1f, 0.15f,0.15f,0.15f,1f,
            0.25f,0.25f,0.25f,1f, 0.25f,0.25f,0.25f,1f, 0.25f,0.25f,0.25f,1f, 0.25f,0.25f,0.25f,1f,
            0.25f,0.25f,0.25f,1f, 0.25f,0.25f,0.25f,1f, 0.25f,0.25f,0.25f,1f, 0.25f,0.25f,0.25f,1f,
            0.35f,0.35f,0.35f,1f, 0.35f,0.35f,0.35f,1f, 0.35f,0.35f,0.35f,1f, 0.35f,0.35f,0.35f,1f,
            0.1f,0.1f,0.1f,1f, 0.1f,0.1f,0.1f,1f, 0.1f,0.1f,0.1f,1f, 0.1f,0.1f,0.1f,1f
        )

        /**
         * Draw calls take their count from each index array's size, 36 here.
         */
        private val turretIndices = shortArrayOf(
            0,1,2,0,2,3, 4,5,6,4,6,7, 8,9,10,8,10,11,
            12,13,14,12,14,15, 16,17,18,16,18,19, 20,21,22,20,22,23
        )

        // Gun geometry (The long barrel pointing forward/backward)
        private val gunCoords = floatArrayOf(
            -0.12f,0.4f,-0.3f, 0.12f,0.4f,-0.3f, 0.12f,0.5f,-0.3f, -0.12f,0.5f,-0.3f, // Front face
            -0.12f,0.4f,-1.3f, 0.12f,0.4f,-1.3f, 0.12f,0.5f,-1.3f, -0.12f,0.5f,-1.3f, // Back (1.0 length)
            -0.12f,0.4f,-1.3f, -0.12f,0.4f,-0.3f, -0.12f,0.5f,-0.3f, -0.12f,0.5f,-1.3f, // Left
            0.12f,0.4f,-1.3f, 0.12f,0.4f,-0.3f, 0.12f,0.5f,-0.3f, 0.12f,0.5f,-1.3f, // Right
            -0.12f,0.5f,-1.3f, 0.12f,0.5f,-1.3f, 0.12f,0.5f,-0.3f, -0.12f,0.5f,-0.3f, // Top
            -0.12f,0.4f,-1.3f, 0.12f,0.4f,-1.3f, 0.12f,0.4f,-0.3f, -0.12f,0.4f,-0.3f // Bottom
        )

        /**
         * The barrel is 0.24 wide and 0.1 tall and runs from the turret's face at z = -0.3 out to
         * z = -1.3.
         */
        private val gunColors = floatArrayOf(
            0.2f,0.2f,0.2f,1f, 0.2f,0.2f,0.2f,1f, 0.2f,0.2f,0.2f,1f, 0.2f,0.2f,0.2f,1f,
            0.2f,0.2f,0.2f,1f, 0.2f,0.2f,0.2f,1f, 0.2f,0.2f,0.2f,1f, 0.2f,0.2f,0.2f,1f,
            0.15f,0.15f,0.15f,1f, 0.15f,0.15f,0.15f,1f, 0.15f,0.15f,0.15f,1f, 0.15f,0.15f,0.15f,1f,
            0.15f,0.15f,0.15f,1f, 0.15f,0.15f,0.15f,1f, 0.15f,0.15f,0.15f,1f, 0.15f,0.15f,0.15f,1f,
            0.25f,0.25f,0.25f,1f, 0.25f,0.25f,0.25f,1f, 0.25f,0.25f,0.25f,1f, 0.25f,0.25f,0.25f,1f,
            0.1f,0.1f,0.1f,1f, 0.1f,0.1f,0.1f,1f, 0.1f,0.1f,0.1f,1f, 0.1f,0.1f,0.1f,1f
        )

        private val gunIndices = shortArrayOf(
            0,1,2,0,2,3, 4,5,6,4,6,7, 8,9,10,8,10,11,
            12,13,14,12,14,15, 16,17,18,16,18,19, 20,21,22,20,22,23
        )

        /**
         * Eight track pieces, four per side and listed left first. Every vertex of pieces 0 to 3
         * has x = -0.75, and every vertex of pieces 4 to 7 has x = 0.75, just outside the body's
         * sides at ±0.7. All pieces span y from -0.35 to -0.15, and each right piece repeats the z
         * values of the left piece four places before it.
         */
        private val wheelCoordsList = listOf(
            // Wheel 0: left side
            floatArrayOf(
                -0.75f, -0.35f, 0.7f, -0.75f, -0.35f, 0.5f, -0.75f, -0.15f, 0.5f, -0.75f, -0.15f, 0.7f,
                -0.75f, -0.35f, -0.7f, -0.75f, -0.35f, -0.5f, -0.75f, -0.15f, -0.5f, -0.75f, -0.15f, -0.7f,
                -0.75f, -0.35f, -0.7f, -0.75f, -0.35f, 0.7f, -0.75f, -0.15f, 0.7f, -0.75f, -0.15f, -0.7f,
                -0.75f, -0.35f, -0.7f, -0.75f, -0.35f, 0.7f, -0.75f, -0.15f, 0.7f, -0.75f, -0.15f, -0.7f,
                -0.75f, -0.15f, -0.7f, -0.75f, -0.15f, 0.7f, -0.75f, -0.15f, 0.7f, -0.75f, -0.15f, -0.7f,
                -0.75f, -0.35f, -0.7f, -0.75f, -0.35f, 0.7f, -0.75f, -0.35f, 0.7f, -0.75f, -0.35f, -0.7f
            ),
            // Wheel 1: left side
            floatArrayOf(
                -0.75f, -0.35f, 0.3f, -0.75f, -0.35f, 0.1f, -0.75f, -0.15f, 0.1f, -0.75f, -0.15f, 0.3f,
                -0.75f, -0.35f, -0.3f, -0.75f, -0.35f, -0.1f, -0.75f, -0.15f, -0.1f, -0.75f, -0.15f, -0.3f,
                -0.75f, -0.35f, -0.3f, -0.75f, -0.35f, 0.3f, -0.75f, -0.15f, 0.3f, -0.75f, -0.15f, -0.3f,
                -0.75f, -0.35f, -0.3f, -0.75f, -0.35f, 0.3f, -0.75f, -0.15f, 0.3f, -0.75f, -0.15f, -0.3f,
                -0.75f, -0.15f, -0.3f, -0.75f, -0.15f, 0.3f, -0.75f, -0.15f, 0.3f, -0.75f, -0.15f, -0.3f,
                -0.75f, -0.35f, -0.3f, -0.75f, -0.35f, 0.3f, -0.75f, -0.35f, 0.3f, -0.75f, -0.35f, -0.3f
            ),
            // Wheel 2: left side
            floatArrayOf(
                -0.75f, -0.35f, -0.1f, -0.75f, -0.35f, -0.3f, -0.75f, -0.15f, -0.3f, -0.75f, -0.15f, -0.1f,
                -0.75f, -0.35f, -0.7f, -0.75f, -0.35f, -0.5f, -0.75f, -0.15f, -0.5f, -0.75f, -0.15f, -0.7f,
                -0.75f, -0.35f, -0.7f, -0.75f, -0.35f, -0.1f, -0.75f, -0.15f, -0.1f, -0.75f, -0.15f, -0.7f,
                -0.75f, -0.35f, -0.7f, -0.75f, -0.35f, -0.1f, -0.75f, -0.15f, -0.1f, -0.75f, -0.15f, -0.7f,
                -0.75f, -0.15f, -0.7f, -0.75f, -0.15f, -0.1f, -0.75f, -0.15f, -0.1f, -0.75f, -0.15f, -0.7f,
                -0.75f, -0.35f, -0.7f, -0.75f, -0.35f, -0.1f, -0.75f, -0.35f, -0.1f, -0.75f, -0.35f, -0.7f
            ),
            // Wheel 3: left side
            floatArrayOf(
                -0.75f, -0.35f, -0.5f, -0.75f, -0.35f, -0.7f, -0.75f, -0.15f, -0.7f, -0.75f, -0.15f, -0.5f,
                -0.75f, -0.35f, -0.7f, -0.75f, -0.35f, -0.9f, -0.75f, -0.15f, -0.9f, -0.75f, -0.15f, -0.7f,
                -0.75f, -0.35f, -0.9f, -0.75f, -0.35f, -0.5f, -0.75f, -0.15f, -0.5f, -0.75f, -0.15f, -0.9f,
                -0.75f, -0.35f, -0.9f, -0.75f, -0.35f, -0.5f, -0.75f, -0.15f, -0.5f, -0.75f, -0.15f, -0.9f,
                -0.75f, -0.15f, -0.9f, -0.75f, -0.15f, -0.5f, -0.75f, -0.15f, -0.5f, -0.75f, -0.15f, -0.9f,
                -0.75f, -0.35f, -0.9f, -0.75f, -0.35f, -0.5f, -0.75f, -0.35f, -0.5f, -0.75f, -0.35f, -0.9f
            ),
            // Wheel 4: right side
            floatArrayOf(
                0.75f, -0.35f, 0.7f, 0.75f, -0.35f, 0.5f, 0.75f, -0.15f, 0.5f, 0.75f, -0.15f, 0.7f,
                0.75f, -0.35f, -0.7f, 0.75f, -0.35f, -0.5f, 0.75f, -0.15f, -0.5f, 0.75f, -0.15f, -0.7f,
                0.75f, -0.35f, -0.7f, 0.75f, -0.35f, 0.7f, 0.75f, -0.15f, 0.7f, 0.75f, -0.15f, -0.7f,
                0.75f, -0.35f, -0.7f, 0.75f, -0.35f, 0.7f, 0.75f, -0.15f, 0.7f, 0.75f, -0.15f, -0.7f,
                0.75f, -0.15f, -0.7f, 0.75f, -0.15f, 0.7f, 0.75f, -0.15f, 0.7f, 0.75f, -0.15f, -0.7f,
                0.75f, -0.35f, -0.7f, 0.75f, -0.35f, 0.7f, 0.75f, -0.35f, 0.7f, 0.75f, -0.35f, -0.7f
            ),
            // Wheel 5: right side
            floatArrayOf(
                0.75f, -0.35f, 0.3f, 0.75f, -0.35f, 0.1f, 0.75f, -0.15f, 0.1f, 0.75f, -0.15f, 0.3f,
                0.75f, -0.35f, -0.3f, 0.75f, -0.35f, -0.1f, 0.75f, -0.15f, -0.1f, 0.75f, -0.15f, -0.3f,
                0.75f, -0.35f, -0.3f, 0.75f, -0.35f, 0.3f, 0.75f, -0.15f, 0.3f, 0.75f, -0.15f, -0.3f,
                0.75f, -0.35f, -0.3f, 0.75f, -0.35f, 0.3f, 0.75f, -0.15f, 0.3f, 0.75f, -0.15f, -0.3f,
                0.75f, -0.15f, -0.3f, 0.75f, -0.15f, 0.3f, 0.75f, -0.15f, 0.3f, 0.75f, -0.15f, -0.3f,
                0.75f, -0.35f, -0.3f, 0.75f, -0.35f, 0.3f, 0.75f, -0.35f, 0.3f, 0.75f, -0.35f, -0.3f
            ),
            // Wheel 6: right side
            floatArrayOf(
                0.75f, -0.35f, -0.1f, 0.75f, -0.35f, -0.3f, 0.75f, -0.15f, -0.3f, 0.75f, -0.15f, -0.1f,
                0.75f, -0.35f, -0.7f, 0.75f, -0.35f, -0.5f, 0.75f, -0.15f, -0.5f, 0.75f, -0.15f, -0.7f,
                0.75f, -0.35f, -0.7f, 0.75f, -0.35f, -0.1f, 0.75f, -0.15f, -0.1f, 0.75f, -0.15f, -0.7f,
                0.75f, -0.35f, -0.7f, 0.75f, -0.35f, -0.1f, 0.75f, -0.15f, -0.1f, 0.75f, -0.15f, -0.7f,
                0.75f, -0.15f, -0.7f, 0.75f, -0.15f, -0.1f, 0.75f, -0.15f, -0.1f, 0.75f, -0.15f, -0.7f,
                0.75f, -0.35f, -0.7f, 0.75f, -0.35f, -0.1f, 0.75f, -0.35f, -0.1f, 0.75f, -0.35f, -0.7f
            ),
            // Wheel 7: right side
            floatArrayOf(
                0.75f, -0.35f, -0.5f, 0.75f, -0.35f, -0.7f, 0.75f, -0.15f, -0.7f, 0.75f, -0.15f, -0.5f,
                0.75f, -0.35f, -0.7f, 0.75f, -0.35f, -0.9f, 0.75f, -0.15f, -0.9f, 0.75f, -0.15f, -0.7f,
                0.75f, -0.35f, -0.9f, 0.75f, -0.35f, -0.5f, 0.75f, -0.15f, -0.5f, 0.75f, -0.15f, -0.9f,
                0.75f, -0.35f, -0.9f, 0.75f, -0.35f, -0.5f, 0.75f, -0.15f, -0.5f, 0.75f, -0.15f, -0.9f,
                0.75f, -0.15f, -0.9f, 0.75f, -0.15f, -0.5f, 0.75f, -0.15f, -0.5f, 0.75f, -0.15f, -0.9f,
                0.75f, -0.35f, -0.9f, 0.75f, -0.35f, -0.5f, 0.75f, -0.35f, -0.5f, 0.75f, -0.35f, -0.9f
            )
        )
        // Dark color for the tracks
        private val wheelColor = floatArrayOf(
            0.05f,0.05f,0.05f,1f, 0.05f,0.05f,0.05f,1f, 0.05f,0.05f,0.05f,1f, 0.05f,0.05f,0.05f,1f,
            0.05f,0.05f,0.05f,1f, 0.05f,0.05f,0.05f,1f, 0.05f,0.05f,0.05f,1f, 0.05f,0.05f,0.05f,1f,
            0.10f,0.10f,0.10f,1f, 0.10f,0.10f,0.10f,1f, 0.10f,0.10f,0.10f,1f, 0.10f,0.10f,0.10f,1f,
            0.10f,0.10f,0.10f,1f, 0.10f,0.10f,0.10f,1f, 0.10f,0.10f,0.10f,1f, 0.10f,0.10f,0.10f,1f,
            0.15f,0.15f,0.15f,1f, 0.15f,0.15f,0.15f,1f, 0.15f,0.15f,0.15f,1f, 0.15f,0.15f,0.15f,1f,
            0f,0f,0f,1f, 0f,0f,0f,1f, 0f,0f,0f,1f, 0f,0f,0f,1f
        )

        /**
         * One index array is shared by all eight pieces because each follows the same 24-vertex
         * face layout.
         */
        private val wheelIndices = shortArrayOf(
            0,1,2,0,2,3, 4,5,6,4,6,7, 8,9,10,8,10,11,
            12,13,14,12,14,15, 16,17,18,16,18,19, 20,21,22,20,22,23
        )

        /**
         * Holds one buffer per track piece in wheelCoordsList order; the three lists keep equal
         * length and are read together by index in onDrawFrame.
         */
        private val wheelVBs = mutableListOf<FloatBuffer>()
        private val wheelCBs = mutableListOf<FloatBuffer>()
        private val wheelIBs = mutableListOf<ShortBuffer>()

        /**
         * Scratch matrices are reused every frame to avoid allocating on the GL thread; tempMatrix
         * holds view × rotation before projection is applied.
         */
        private val mvpMatrix = FloatArray(16)
        private val projMatrix = FloatArray(16)
        private val viewMatrix = FloatArray(16)
        private val modelMatrix = FloatArray(16)
        private val rotMatrix = FloatArray(16)
        private val tempMatrix = FloatArray(16)

        /**
         * Runs when the surface is created and again whenever the EGL context is recreated. The
         * old program is gone at that point, so buffers and shaders are rebuilt each time.
         */
        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            GLES20.glClearColor(0.1f, 0.1f, 0.1f, 1f)
            // With depth testing on, overlapping parts are resolved by distance rather than by the
            // order onDrawFrame draws them in.
            GLES20.glEnable(GLES20.GL_DEPTH_TEST)
            prepareBuffers()
            compileShaders()
        }

        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            GLES20.glViewport(0, 0, width, height)
            // The aspect ratio widens the frustum sideways. For example, 1080×1920 gives a ratio
            // of 0.5625, so the near plane spans x ±0.5625 against y ±1.
            val ratio = width.toFloat() / height
            // Near plane 3, far plane 10. The eye set below sits √(3²+5²) ≈ 5.83 from the origin
            // and the model reaches about 1.4 from it, so every part falls between roughly 4.4 and
            // 7.2, inside both planes.
            Matrix.frustumM(projMatrix, 0, -ratio, ratio, -1f, 1f, 3f, 10f)
            // The eye is at (0,3,5), looking at the origin with +y up, so the model is seen from
            // above and in front.
            Matrix.setLookAtM(viewMatrix, 0, 0f, 3f, 5f, 0f, 0f, 0f, 0f, 1f, 0f)
        }

        override fun onDrawFrame(gl: GL10?) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

            // Rebuilt from identity each frame so rotations don't pile up. rotateM multiplies on
            // the right, giving Rx(90)·Ry(-yaw)·Rx(-pitch)·Rz(roll). A vertex is therefore rolled
            // first, then pitched, then yawed, and finally given the base turn. With all angles at
            // 0, that turn maps (x,y,z) to (x,-z,y), so the gun tip at (0,0.45,-1.3) lands at
            // (0,1.3,0.45), pointing up the screen.
            Matrix.setIdentityM(rotMatrix, 0)

            // Base orientation of the model
            Matrix.rotateM(rotMatrix, 0, 90f, 1f, 0f, 0f)

            // updateRotation runs on the UI thread; the lock keeps one update's three angles together.
            synchronized(this) {
                // Apply Yaw (Heading)
                Matrix.rotateM(rotMatrix, 0, -yaw, 0f, 1f, 0f)
                // Apply Pitch (Nose Up/Down)
                Matrix.rotateM(rotMatrix, 0, -pitch, 1f, 0f, 0f)
                // Apply Roll
                Matrix.rotateM(rotMatrix, 0, roll, 0f, 0f, 1f)
            }

            // The product is projection × view × rotation; the rotation is the whole model
            // transform, with no translation or scale.
            Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, rotMatrix, 0)
            Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, tempMatrix, 0)

            // Attribute and uniform locations are looked up by name each frame, so these names
            // must match the shader source above.
            GLES20.glUseProgram(shaderProgram)
            val posHandle = GLES20.glGetAttribLocation(shaderProgram, "vPosition")
            val colHandle = GLES20.glGetAttribLocation(shaderProgram, "aColor")
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(shaderProgram, "uMVPMatrix"), 1, false, mvpMatrix, 0)

            // Depth testing makes this draw order irrelevant to what ends up in front.
            drawPart(posHandle, colHandle, bodyVB, bodyCB, bodyIB, bodyIndices.size)
            drawPart(posHandle, colHandle, turretVB, turretCB, turretIB, turretIndices.size)
            drawPart(posHandle, colHandle, gunVB, gunCB, gunIB, gunIndices.size)

            // Indexing wheelVBs drives all three lists, which prepareBuffers fills to the same
            // length.
            for (i in wheelVBs.indices) {
                drawPart(posHandle, colHandle, wheelVBs[i], wheelCBs[i], wheelIBs[i], wheelIndices.size)
            }
        }

        /**
         * Uses client-side arrays: positions are 3 floats with a 12-byte stride and colors 4
         * floats with a 16-byte stride. GL reads from each buffer's current position, which
         * createFloat and createShort leave at 0. count is the number of indices, 36 for every
         * part here.
         */
        private fun drawPart(pos: Int, col: Int, vb: FloatBuffer, cb: FloatBuffer, ib: ShortBuffer, count: Int) {
            GLES20.glEnableVertexAttribArray(pos)
            GLES20.glVertexAttribPointer(pos, 3, GLES20.GL_FLOAT, false, 12, vb)
            GLES20.glEnableVertexAttribArray(col)
            GLES20.glVertexAttribPointer(col, 4, GLES20.GL_FLOAT, false, 16, cb)
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, count, GLES20.GL_UNSIGNED_SHORT, ib)
        }

        /**
         * The lists are cleared first because onSurfaceCreated can run more than once; otherwise a
         * second run would append eight more pieces and each would be drawn twice.
         */
        private fun prepareBuffers() {
            bodyVB = createFloat(bodyCoords); bodyCB = createFloat(bodyColors); bodyIB = createShort(bodyIndices)
            turretVB = createFloat(turretCoords); turretCB = createFloat(turretColors); turretIB = createShort(turretIndices)
            gunVB = createFloat(gunCoords); gunCB = createFloat(gunColors); gunIB = createShort(gunIndices)
            // Build the buffers for each wheel
            wheelVBs.clear(); wheelCBs.clear(); wheelIBs.clear()
            for (coords in wheelCoordsList) {
                wheelVBs.add(createFloat(coords))
                wheelCBs.add(createFloat(wheelColor))
                wheelIBs.add(createShort(wheelIndices))
            }
        }

        /**
         * Direct, native-order storage is what glVertexAttribPointer reads for client arrays, at 4
         * bytes per float. put advances the position, so position(0) rewinds the buffer for GL to
         * read from the start.
         */
        private fun createFloat(arr: FloatArray): FloatBuffer {
            return ByteBuffer.allocateDirect(arr.size * 4).run {
                order(ByteOrder.nativeOrder()); asFloatBuffer().apply { put(arr); position(0) }
            }
        }

        /**
         * Same scheme as createFloat at 2 bytes per short, matching GL_UNSIGNED_SHORT in drawPart.
         */
        private fun createShort(arr: ShortArray): ShortBuffer {
            return ByteBuffer.allocateDirect(arr.size * 2).run {
                order(ByteOrder.nativeOrder()); asShortBuffer().apply { put(arr); position(0) }
            }
        }

        /**
         * Compiles both stages and links them into a new program, whose id replaces any earlier
         * value of shaderProgram.
         */
        private fun compileShaders() {
            val v = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode)
            val f = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode)
            shaderProgram = GLES20.glCreateProgram().apply {
                GLES20.glAttachShader(this, v); GLES20.glAttachShader(this, f); GLES20.glLinkProgram(this)
            }
        }

        /**
         * apply returns the new shader id once source is attached and compiled.
         */
        private fun loadShader(type: Int, code: String) = GLES20.glCreateShader(type).apply {
            GLES20.glShaderSource(this, code); GLES20.glCompileShader(this)
        }

        /**
         * Filled by prepareBuffers; GLSurfaceView calls onSurfaceCreated before any onDrawFrame,
         * so they are set by the first draw.
         */
        private lateinit var bodyVB: FloatBuffer; private lateinit var bodyCB: FloatBuffer; private lateinit var bodyIB: ShortBuffer
        private lateinit var turretVB: FloatBuffer; private lateinit var turretCB: FloatBuffer; private lateinit var turretIB: ShortBuffer
        private lateinit var gunVB: FloatBuffer; private lateinit var gunCB: FloatBuffer; private lateinit var gunIB: ShortBuffer

        @Synchronized fun updateRotation(r: Float, p: Float, y: Float) {
            roll = r; pitch = p; yaw = y
        }
        /**
         * Plain writes from the caller's thread, taken without the lock that updateRotation uses.
         */
        fun setLightState(f: Boolean, m: Boolean, r: Boolean) {
            frontLight = f
            middleLight = m
            rearLight = r
        }
    }
}
