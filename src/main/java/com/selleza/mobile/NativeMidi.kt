package com.selleza.mobile

import android.media.midi.MidiDevice

/** JNI bridge to the native MIDI input code. */
object NativeMidi {
    /**
     * MidiHost catches anything thrown here and unbinds the device.
     */
    external fun startDevice(device: MidiDevice)
    external fun stopDevice()
}
