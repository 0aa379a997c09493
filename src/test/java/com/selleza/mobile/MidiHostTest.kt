/*
 * Checks which MIDI device the screen binds, read from the startDevice and stopDevice events
 * StandInEngine records, with devices plugged into a fresh StandInMidiService. The tests take a
 * registered listener as the sign that MIDI handling has started.
 */
package com.selleza.mobile

import android.media.midi.MidiDeviceInfo
import android.os.Bundle
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandInEngine
import stubs.StandInMidiService
import java.io.File

/** Job 9: MidiHost, as MainActivity starts it once the engine page loads, on the stand-in service. */
@RunWith(RobolectricTestRunner::class)
class MidiHostTest {

    private lateinit var midi: StandInMidiService

    @Before fun setUp() {
        StandInEngine.events.clear()
        midi = StandInMidiService.install()
    }

    /**
     * Builds a USB device with no input ports and the given number of output ports.
     */
    private fun device(id: Int, outputPorts: Int = 1) = MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, id, 0,
        outputPorts, arrayOf(), Array(outputPorts) { "out" }, Bundle(), false, -1)

    private fun startScreen(vararg present: MidiDeviceInfo) =
        Robolectric.buildActivity(MainActivity::class.java).also {
            // Devices are plugged before setup, so the screen finds them through getDevices rather
            // than as additions.
            present.forEach(midi::plug)
            it.setup()
            awaitTrue { midi.listeners.isNotEmpty() }
        }

    @Test
    fun bindsTheFirstInputDeviceOnly() {
        // Device 1 has no output port and is passed over. Device 2 is bound, and device 3 and the
        // later device 4 are left alone.
        startScreen(device(1, outputPorts = 0), device(2), device(3))
        midi.plug(device(4))
        awaitTrue { StandInEngine.events.isNotEmpty() }
        assertEquals(listOf("startDevice 2"), StandInEngine.events)
    }

    @Test
    fun rebindsWhenTheBoundDeviceIsRemovedAndStopsOnDestroy() {
        val first = device(1)
        val screen = startScreen(first, device(2), device(3))
        // devices[2] is device 3, which is not bound, so removing it records nothing. Removing
        // device 1 stops it and binds device 2.
        midi.unplug(midi.devices[2])
        midi.unplug(first)
        awaitTrue { StandInEngine.events == listOf("startDevice 1", "stopDevice", "startDevice 2") }

        screen.destroy()
        assertEquals("stopDevice", StandInEngine.events.last())
        assertEquals(0, midi.listeners.size)
        assertEquals(0, midi.openCount)
    }

    @Test
    fun screenDestroyedBeforeTheEngineAnswersStartsNoMidi() {
        awaitTrue { StandInEngine.assetsDir == BisqueApplication.assetsDir }
        // start does not use its first argument, and the folder named here has no index.html.
        StandInEngine.start("", File(BisqueApplication.assetsDir, "none").path) // answers 404 for now
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        StandInEngine.start("", BisqueApplication.assetsDir.path)
        // Waits until no thread's stack mentions waitForServerAndLoad, then idles so anything that
        // code posted runs before the check.
        awaitTrue { Thread.getAllStackTraces().values.none { "${it.toList()}".contains("waitForServerAndLoad") } }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, midi.listeners.size)
    }
}
