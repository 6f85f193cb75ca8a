/*
 * Battery, location, calls and call audio, each asked by a paired desktop and answered from what
 * Robolectric's shadows report. FakeContacts replaces the phone's contacts provider, which
 * Robolectric lacks.
 */
package com.miralin.flyylink

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_PHONE_STATE
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import com.miralin.flyylink.protocol.BatteryStatus
import com.miralin.flyylink.protocol.Call
import com.miralin.flyylink.protocol.CallAudio
import com.miralin.flyylink.protocol.CallEvent
import com.miralin.flyylink.protocol.NetworkPacket
import com.miralin.flyylink.protocol.PhoneLocation
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class PhonePluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var mac: TestPeer

    @After fun stop() {
        if (::mac.isInitialized) mac.close()
        LinkHarness.stop()
    }

    /** Starts the link, grants [permissions] after, as a user does, and pairs a Mac. */
    private fun link(vararg permissions: String) {
        LinkHarness.start()
        LinkHarness.grant(*permissions)
        mac = TestPeer.paired()
    }

    /** A Call Audio status: its answer comes after every packet sent before it has been handled. */
    private fun status(address: String = "00:11:22:33:44:55", action: CallAudio.Action = CallAudio.Action.STATUS): CallAudio.Status {
        mac.send(CallAudio.request(CallAudio.Request(action, address)))
        return CallAudio.status(mac.await("flyylink.callaudio"))!!
    }

    /** The battery's sticky broadcast, with the level out of 200. */
    private fun battery(level: Int, plugged: Int = 0) = app.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, 200)
            .putExtra(BatteryManager.EXTRA_PLUGGED, plugged),
    )

    private fun NetworkPacket.battery() = BatteryStatus.fromPacket(this)

    @Test fun batteryOnPairingOnRequestAndOnChange() {
        battery(90)
        link()
        assertEquals(BatteryStatus(45, false), mac.await("kdeconnect.battery").battery())
        mac.send(BatteryStatus.request())
        assertEquals(BatteryStatus(45, false), mac.await("kdeconnect.battery").battery())

        // The same status again is no change; the next packet is the drop to low, then charging.
        battery(90)
        battery(30)
        assertEquals(BatteryStatus(15, false, isLow = true), mac.await("kdeconnect.battery").battery())
        battery(30, BatteryManager.BATTERY_PLUGGED_USB)
        assertEquals(BatteryStatus(15, true), mac.await("kdeconnect.battery").battery())
    }

    private val locations get() = shadowOf(app.getSystemService(LocationManager::class.java))

    private fun fix(time: Long, age: Long = 0) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 52.52
        longitude = 13.405
        accuracy = 12f
        this.time = time
        elapsedRealtimeNanos = (SystemClock.elapsedRealtime() - age) * 1_000_000
    }

    /** Asks for a fix and waits until the phone asks the location manager for one. */
    private fun ask() {
        mac.send(PhoneLocation.request())
        waitFor("a fix asked for") { locations.getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty() }
    }

    private fun answer() = PhoneLocation.fromPacket(mac.await("flyylink.location"))!!

    @Test fun locationAnswersWithACurrentFix() {
        link(ACCESS_FINE_LOCATION)
        ask()
        locations.simulateLocation(fix(1_700_000_000_000))
        assertEquals(PhoneLocation(52.52, 13.405, 12.0, 1_700_000_000_000), answer())
    }

    @Test fun locationNeedsAGrantAndSomeFix() {
        link()
        mac.send(PhoneLocation.request())
        status()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // No current fix comes: an old last fix stands in, and without one nothing is sent.
        for (last in listOf(fix(1, age = 60_000), null)) {
            locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, last)
            ask()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
            if (last != null) assertEquals(1, answer().time)
        }
        // The fixes are looked for in turn, so the next answer shows that the last request had none.
        ask()
        locations.simulateLocation(fix(2))
        assertEquals(2, answer().time)
        assertTrue(mac.received().none { it.type == "flyylink.location" })
    }

    /** Stands in for the contacts provider: every number belongs to Ada. */
    class FakeContacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(p).apply { addRow(arrayOf("Ada", null)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private val telephony get() = shadowOf(app.getSystemService(TelephonyManager::class.java))

    private fun call(state: Int, number: String? = null) = telephony.setCallState(state, number)

    private fun nextCall() = Call.state(mac.await("kdeconnect.telephony"))!!

    @Test fun callEventsAndRequests() {
        Robolectric.setupContentProvider(FakeContacts::class.java, "com.android.contacts")
        link(READ_PHONE_STATE, READ_CONTACTS, CALL_PHONE)
        val number = "+4930901820"
        val ringing = Call.State(CallEvent.RINGING, number, "Ada", null, ended = false)
        val ended = Call.State(CallEvent.RINGING, number, null, null, ended = true)

        // Rings and nobody answers: missed, then over.
        call(TelephonyManager.CALL_STATE_RINGING, number)
        call(TelephonyManager.CALL_STATE_IDLE)
        assertEquals(ringing, nextCall())
        assertEquals(ringing.copy(event = CallEvent.MISSED), nextCall())
        assertEquals(ended, nextCall())

        // Rings, is taken and ends: talking, then over, and no missed call.
        call(TelephonyManager.CALL_STATE_RINGING, number)
        call(TelephonyManager.CALL_STATE_OFFHOOK)
        call(TelephonyManager.CALL_STATE_IDLE)
        assertEquals(ringing, nextCall())
        assertEquals(ringing.copy(event = CallEvent.TALKING), nextCall())
        assertEquals(ended, nextCall())

        val audio = app.getSystemService(AudioManager::class.java)
        mac.send(Call.mute(true))
        waitFor("muted") { audio.isMicrophoneMute }
        mac.send(Call.mute(false))
        waitFor("unmuted") { !audio.isMicrophoneMute }
        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        mac.send(Call.dial("+4930123"))
        waitFor("a call placed") { telecom.allOutgoingCalls.isNotEmpty() }
        assertEquals(Uri.parse("tel:%2B4930123"), telecom.lastOutgoingCall.address)
    }

    @Test fun callsNeedTheirGrants() {
        link()
        call(TelephonyManager.CALL_STATE_RINGING, "+4930901820")
        mac.send(Call.dial("+4930123"))
        // Calls and requests are handled in turn and sent in order: muting, then a status, come last.
        mac.send(Call.mute(true))
        waitFor("muted") { app.getSystemService(AudioManager::class.java).isMicrophoneMute }
        status()
        assertTrue(mac.received().none { it.type == "kdeconnect.telephony" })
        assertTrue(shadowOf(app.getSystemService(TelecomManager::class.java)).allOutgoingCalls.isEmpty())
    }

    private val adapter get() = app.getSystemService(BluetoothManager::class.java).adapter

    @Test fun callAudioTellsOfTheComputer() {
        val computer = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(computer).setName("Studio")
        shadowOf(computer).setBondState(BluetoothDevice.BOND_BONDED)
        val headset = Shadow.newInstanceOf(BluetoothHeadset::class.java)
        shadowOf(headset).addConnectedDevice(computer)
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset)
        shadowOf(adapter).setEnabled(true)
        link(BLUETOOTH_CONNECT)
        assertEquals(CallAudio.Status(true, true, true, true, "Studio"), status("00-11-22-33-44-55"))
    }

    @Test fun callAudioWithoutGrantAndForAnUnknownAddress() {
        val stranger = adapter.getRemoteDevice("66:77:88:99:AA:BB")
        shadowOf(stranger).setCreatedBond(true)
        link()
        assertEquals(CallAudio.Status(false, false, false, false), status(stranger.address, CallAudio.Action.PAIR))
        assertEquals(BluetoothDevice.BOND_NONE, stranger.bondState)

        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT)
        assertEquals(CallAudio.Status(false, true, false, false), status(stranger.address))
        // Pairing starts the bond; the shadow completes it at once.
        assertEquals(CallAudio.Status(false, true, true, false), status(stranger.address, CallAudio.Action.PAIR))
    }
}
