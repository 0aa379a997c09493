// Stand-in for Android's MIDI service and the MIDI hardware behind it: Robolectric publishes no
// "midi" service. install() registers a fresh one with Robolectric's ShadowServiceManager, which
// MidiManager then talks to; plug and unplug add and remove devices and tell the registered
// listeners, as the service does when hardware comes and goes.
package stubs

import android.content.Context
import android.media.midi.IMidiDeviceListener
import android.media.midi.IMidiDeviceOpenCallback
import android.media.midi.IMidiDeviceServer
import android.media.midi.IMidiManager
import android.media.midi.MidiDeviceInfo
import android.os.Binder
import org.robolectric.shadows.ShadowServiceManager
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class StandInMidiService {
    val devices = CopyOnWriteArrayList<MidiDeviceInfo>()
    val listeners = CopyOnWriteArrayList<IMidiDeviceListener>()
    /** Devices opened and not yet closed. */
    var openCount = 0
        private set

    /**
     * Only five calls are answered. Any other IMidiManager call throws
     * UnsupportedOperationException here, whereas Android's MIDI service implements them.
     */
    private val service = proxy(IMidiManager::class.java) { method, args ->
        when (method.name) {
            "getDevices" -> devices.toTypedArray()
            "registerListener" -> listeners.add(args[1] as IMidiDeviceListener).let { null }
            "unregisterListener" -> listeners.remove(args[1] as IMidiDeviceListener).let { null }
            "openDevice" -> {
                openCount++
                (args[2] as IMidiDeviceOpenCallback).onDeviceOpened(server(args[1] as MidiDeviceInfo), Binder())
            }
            "closeDevice" -> openCount--.let { null }
            else -> throw UnsupportedOperationException(method.name)
        }
    }

    /**
     * Answers only asBinder and getDeviceInfo and throws for anything else, such as opening a
     * port, which a real device server supports.
     */
    private fun server(info: MidiDeviceInfo): IMidiDeviceServer {
        val binder = Binder()
        return proxy(IMidiDeviceServer::class.java) { method, _ ->
            when (method.name) {
                "asBinder" -> binder
                "getDeviceInfo" -> info
                else -> throw UnsupportedOperationException(method.name)
            }
        }
    }

    fun plug(info: MidiDeviceInfo) {
        devices += info
        listeners.forEach { it.onDeviceAdded(info) }
    }

    fun unplug(info: MidiDeviceInfo) {
        devices -= info
        listeners.forEach { it.onDeviceRemoved(info) }
    }

    companion object {
        fun install() = StandInMidiService().also {
            ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager::class.java, it.service)
        }

        private fun <T> proxy(type: Class<T>, answer: (Method, Array<Any?>) -> Any?): T =
            type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
                when (method.name) {
                    "hashCode" -> System.identityHashCode(self)
                    "equals" -> self === args[0]
                    "toString" -> type.simpleName
                    else -> answer(method, args ?: arrayOf())
                }
            })
    }
}
