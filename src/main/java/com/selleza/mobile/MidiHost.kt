package com.selleza.mobile

import android.content.Context
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiManager
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Discovers MIDI input devices via Android's MIDI API (`android.media.midi`)
 * and wires the first one found into [NativeMidi].
 *
 * Opens the first device with an output port, keeps it open, and only
 * re-binds when that device is removed. Device callbacks are delivered on the
 * main looper.
 */
class MidiHost(private val context: Context) {

    /**
     * Null until start() succeeds and again after stop(), so openIfInput opens nothing then.
     */
    private var manager: MidiManager? = null
    private val handler = Handler(Looper.getMainLooper())
    private val opened = mutableListOf<MidiDevice>()
    private var boundDeviceId: Int? = null

    fun start() {
        val mm = context.getSystemService(Context.MIDI_SERVICE) as? MidiManager
        if (mm == null) {
            Log.w(TAG, "no MidiManager — device lacks the MIDI feature")
            return
        }
        manager = mm
        mm.registerDeviceCallback(deviceCallback, handler)
        // Bind to anything already plugged in at launch.
        for (info in mm.devices) openIfInput(info)
        Log.i(TAG, "MIDI discovery started (${mm.devices.size} device(s) present)")
    }

    private val deviceCallback = object : MidiManager.DeviceCallback() {
        override fun onDeviceAdded(info: MidiDeviceInfo) = openIfInput(info)

        override fun onDeviceRemoved(info: MidiDeviceInfo) {
            // Removal of any device other than the bound one is ignored.
            if (info.id == boundDeviceId) {
                Log.i(TAG, "bound MIDI device removed")
                NativeMidi.stopDevice()
                boundDeviceId = null
                opened.filter { it.info.id == info.id }.forEach { it.close(); opened.remove(it) }
                // Rescan so a device skipped while another was bound can take over.
                manager?.devices?.forEach(::openIfInput)
            }
        }
    }

    /** Open [info] iff it has an output port (ports OUT of it = our MIDI input)
     *  and we aren't already bound to another device. */
    private fun openIfInput(info: MidiDeviceInfo) {
        if (info.outputPortCount <= 0) return // no MIDI-out ports => not an input
        if (boundDeviceId != null) {
            Log.i(TAG, "ignoring extra MIDI device ${info.id} (one already bound)")
            return
        }
        // Claimed before the asynchronous open, so a device seen meanwhile is ignored.
        boundDeviceId = info.id
        manager?.openDevice(info, { device ->
            // An open that completes after stop() is closed at once.
            if (manager == null) { device?.close(); return@openDevice }
            if (device == null) {
                Log.w(TAG, "openDevice(${info.id}) returned null")
                boundDeviceId = null
                return@openDevice
            }
            // Tracked even if startDevice throws, so stop() still closes it.
            opened.add(device)
            try {
                NativeMidi.startDevice(device)
            } catch (t: Throwable) {
                Log.e(TAG, "NativeMidi.startDevice failed", t)
                // Cleared so a later added device can bind, while this device stays open.
                boundDeviceId = null
            }
        }, handler)
    }

    fun stop() {
        // Native side stops first, and a failure there must not keep devices from closing.
        try { NativeMidi.stopDevice() } catch (_: Throwable) {}
        for (d in opened) try { d.close() } catch (_: Throwable) {}
        opened.clear()
        boundDeviceId = null
        manager?.unregisterDeviceCallback(deviceCallback)
        manager = null
    }

    companion object { private const val TAG = "BisqueMIDI" }
}
