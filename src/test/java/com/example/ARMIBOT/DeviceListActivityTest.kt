/*
 * Drives DeviceListActivity with a login stored before each test. Replies are queued in the order
 * the screen requests them: the device list on start, then, for binding, the bind reply and the
 * reloaded list. Results arrive through network callbacks, so checks wait with until, which pumps
 * the main looper.
 */
package com.example.ARMIBOT

import android.content.DialogInterface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class DeviceListActivityTest : AppTest() {
    private val car = """{"id":1,"device_id":"CAR-1","name":"小车","status":"online","product_name":"Rover","chip":"ESP32"}"""
    /**
     * Has no chip field, so its meta line is expected to show the product alone.
     */
    private val spare = """{"id":2,"device_id":"CAR-2","name":"备用","status":"offline","product_name":"Rover"}"""

    /**
     * Wraps the given devices in the list envelope; with no arguments the list is empty.
     */
    private fun list(vararg devices: String) = ok("""{"list":[${devices.joinToString(",")}]}""")

    /**
     * Waits only for the first request to arrive, not for its reply to be drawn.
     */
    private fun open(): DeviceListActivity = start<DeviceListActivity>().also { until { server.requestCount > 0 } }

    private val DeviceListActivity.cards get() = findViewById<LinearLayout>(R.id.deviceListContainer)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Fills all three dialog fields, presses the dialog's own confirm view and returns the dialog,
     * so callers can check whether it stayed open.
     */
    private fun bindDialog(screen: DeviceListActivity, id: String, code: String, name: String = ""): AlertDialog {
        screen.click(R.id.btnBindDevice)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.type(R.id.etBindDeviceId, id)
        dialog.type(R.id.etPairCode, code)
        dialog.type(R.id.etBindName, name)
        dialog.findViewById<View>(R.id.btnConfirmBind)!!.performClick()
        return dialog
    }

    private fun AlertDialog.type(id: Int, text: String) = findViewById<TextView>(id)!!.setText(text)

    @Before fun loggedIn() = logIn()

    @Test fun drawsOneCardPerDevice() {
        list(car, spare)
        val screen = open()
        // Reading the request consumes it, so later request() calls see only later traffic.
        assertEquals("Bearer tok", request().getHeader("Authorization"))
        until { screen.cards.childCount == 2 }
        val first = screen.cards.getChildAt(0)
        assertEquals("小车", first.text(R.id.tvDeviceName))
        assertEquals("CAR-1", first.text(R.id.tvDeviceId))
        // Product and chip are joined by a middle dot.
        assertEquals("Rover · ESP32", first.text(R.id.tvDeviceMeta))
        assertEquals("在线", first.text(R.id.tvOnline))
        assertEquals("Rover", screen.cards.getChildAt(1).text(R.id.tvDeviceMeta))
        assertEquals("离线", screen.cards.getChildAt(1).text(R.id.tvOnline))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.emptyHint).visibility)
    }

    @Test fun emptyListShowsHint() {
        list()
        val screen = open()
        until { screen.findViewById<View>(R.id.emptyHint).visibility == View.VISIBLE }
        assertEquals(0, screen.cards.childCount)
    }

    @Test fun expiredSessionIsClearedAndReturnsToLogin() {
        // HTTP 401 even with body code 0: the session is expected cleared and LoginActivity
        // started as the screen finishes.
        reply("""{"code":0}""", 401)
        val screen = open()
        until { screen.isFinishing }
        assertFalse(session.isLoggedIn())
        assertEquals(LoginActivity::class.java.name, next(screen)?.component?.className)
    }

    @Test fun enterButtonOpensControlScreenWithDevice() {
        list(car)
        val screen = open()
        until { screen.cards.childCount == 1 }
        screen.cards.getChildAt(0).findViewById<View>(R.id.btnEnterControl).performClick()
        val intent = next(screen)!!
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertEquals("CAR-1", intent.getStringExtra("device_id"))
        assertEquals("小车", intent.getStringExtra("device_name"))
    }

    @Test fun bindNeedsIdAndCodeAndStaysOpenOnError() {
        list()
        val screen = open()
        // A blank pair code counts as missing, and the request count of 1 is only the list
        // request.
        bindDialog(screen, "CAR-1", " ")
        assertEquals("请填写设备编号和配对码", toast())
        assertEquals(1, server.requestCount)
        // On refusal the server message is toasted and the dialog stays open for correction.
        reply("""{"code":403,"message":"配对码错误"}""", 403)
        val dialog = bindDialog(screen, "CAR-1", "000000")
        until { toast() == "配对码错误" }
        assertTrue(dialog.isShowing)
    }

    @Test fun bindSuccessClosesDialogAndReloads() {
        list()
        val screen = open()
        // Consumes the list request so that the next request() is the bind.
        request()
        // Bind reply first, then the reloaded list, matching the order of requests.
        ok(car)
        list(car)
        // Spaces around the id are trimmed, and the empty name is left out of the body.
        val dialog = bindDialog(screen, " CAR-1 ", "246810")
        val body = request().json()
        assertEquals("CAR-1", body.getString("device_id"))
        assertEquals("246810", body.getString("pair_code"))
        assertFalse(body.has("name"))
        until { screen.cards.childCount == 1 }
        assertFalse(dialog.isShowing)
        assertEquals("绑定成功", toast())
    }

    @Test fun logoutAfterConfirmClearsSession() {
        list()
        val screen = open()
        screen.click(R.id.btnLogout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { screen.isFinishing }
        assertFalse(session.isLoggedIn())
        assertEquals(LoginActivity::class.java.name, next(screen)?.component?.className)
    }
}
