/*
 * Runs a Bluetooth LE GATT server that works as a Socket. open builds a primary service with a
 * notify characteristic for outgoing bytes and a write characteristic for incoming bytes, then
 * advertises the service UUID and waits for a central. A private State machine goes from Idle to
 * Initializing, Advertising, Connecting and Connected, then back to Idle, either directly or
 * through Disconnecting. open, close and the advertising and GATT server callbacks drive every
 * step. The socket counts as open only after the connected central enables notifications, and
 * shutdownBluetooth is the one teardown path for close, adapter-off, advertising failure and
 * disconnects.
 */
package com.selralin.keyless.socket

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.os.ParcelUuid
import com.selralin.keyless.BLeSocketConfiguration
import com.selralin.keyless.Error
import com.selralin.keyless.Logger
import java.util.UUID

/**
 * Takes the adapter as a parameter, so callers can supply their own BLeAdapter; the secondary
 * constructor builds the default one.
 */
class BluetoothLeSocket(private val adapter: BLeAdapter, private val log: Logger) : Socket {
    /**
     * Every lifecycle, send and receive event is reported here, synchronously from the caller's
     * method or the callback in progress; while null, events are dropped.
     */
    override var delegate: SocketDelegate? = null

    // Usable payload size: the ATT header takes 3 bytes of the MTU
    override val mtu: Int?
        get() = (state as? State.Connected)?.mtu?.let { it - 3 }

    /**
     * One instance is kept for the socket's lifetime, because the same object passed to
     * adapter.advertise is later passed to adapter.stopAdvertisement.
     */
    private val advertisingCallback = AdvCallback()
    private val serverCallback = ServerCallback()

    /**
     * Replaced, never mutated, on each transition; its subclass decides what open, close, sendData
     * and every callback may do.
     */
    private var state: State = State.Idle
    private var lastMtu: Int? = null

    /**
     * The central of the current session while it is connecting or connected.
     */
    private val sessionDevice: BluetoothDevice?
        get() = (state as? State.Connected)?.device ?: (state as? State.Connecting)?.device

    /**
     * Wires a DefaultBLeAdapter with a BlePermissionChecker from the given Context.
     */
    constructor(context: Context, log: Logger) : this(
        DefaultBLeAdapter(context, BlePermissionChecker(context)), log
    )


    /**
     * Registered in open as the adapter state listener. When Bluetooth turns off it tears the
     * socket down first, so the delegate may get onSocketClose before the BluetoothNotEnabled
     * report.
     */
    private fun checkAdapterState(isBluetoothOn: Boolean) {
        if (isBluetoothOn) {
            return
        }
        shutdownBluetooth()
        delegate?.onSocketClosedUnexpectedly(this, BLeAdapterError.BluetoothNotEnabled)
    }

    /**
     * Capability checks run in order (BLE support, advertising support, adapter enabled), and the
     * first failure is reported through the delegate rather than thrown.
     */
    @SuppressLint("MissingPermission", "InlinedApi")
    override fun open(configuration: BLeSocketConfiguration) {
        if (!adapter.isBLeSupported) {
            log.e("BLE not supported")
            delegate?.onSocketClosedUnexpectedly(this, BLeAdapterError.BLeNotSupported)
            return
        }

        if (!adapter.isBLeAdvertisingSupported) {
            log.e("BLE advertising not supported")
            delegate?.onSocketClosedUnexpectedly(this, BLeAdapterError.BLeAdvertisingNotSupported)
            return
        }

        if (!adapter.isEnabled) {
            log.e("Bluetooth not enabled")
            delegate?.onSocketClosedUnexpectedly(this, BLeAdapterError.BluetoothNotEnabled)
            return
        }

        adapter.registerForAdapterStateChanges(::checkAdapterState)

        // Only an Idle socket may open, so a second open while advertising or connected is
        // rejected instead of building a second server.
        if (state !is State.Idle) {
            log.e("Current state $state is not appropriate in order to open a connection")
            delegate?.onSocketClosedUnexpectedly(this, Error("Invalid state $state"))
            return
        }

        // The server is opened before advertising starts, so a central that connects as soon as it
        // sees the advertisement finds the service already present. The characteristic is kept in
        // state so the later states can carry it forward.
        val characteristic = openServerAndReturnNotifyCharacteristic(configuration)
        state = State.Initializing(characteristic)
        advertise(configuration.serviceID)
    }



    @SuppressLint("MissingPermission")
    private fun openServerAndReturnNotifyCharacteristic(configuration: BLeSocketConfiguration): BluetoothGattCharacteristic {
        log.v("#openServerAndReturnNotifyCharacteristic")
        val keylessService = BluetoothGattService(
            UUID.fromString(configuration.serviceID), BluetoothGattService.SERVICE_TYPE_PRIMARY
        )

        val notifyCharacteristic = BluetoothGattCharacteristic(
            UUID.fromString(configuration.notifyCharacteristicID),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            //Read permissions; indicates to GATT that this characteristic client is capable of reading data.
            BluetoothGattCharacteristic.PERMISSION_READ
        )
        // This descriptor is the one a central writes to switch notifications on or off, as
        // handled in onDescriptorWriteRequest; without it notifications could not be enabled.
        notifyCharacteristic.addDescriptor(
            BluetoothGattDescriptor(
                UUID.fromString(NOTIFICATION_DESCR_ID),
                BluetoothGattDescriptor.PERMISSION_WRITE or BluetoothGattDescriptor.PERMISSION_READ
            )
        )
        keylessService.addCharacteristic(notifyCharacteristic)


        // Incoming bytes arrive as writes to this characteristic and reach
        // onCharacteristicWriteRequest.
        val writeCharacteristic = BluetoothGattCharacteristic(
            UUID.fromString(configuration.writeCharacteristicID),
            BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )

        keylessService.addCharacteristic(writeCharacteristic)

        adapter.open(keylessService, serverCallback)
        return notifyCharacteristic
    }

    @SuppressLint("MissingPermission")
    private fun advertise(serviceUUID: String) {
        log.v("#advertise")
        // Low-latency mode, high TX power and a timeout of 0 keep advertising running with no time
        // limit until it is stopped on connect or shutdown. It is connectable so centrals can open
        // a GATT connection.
        val advertisingSettings =
            AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true).setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).build()

        // The device name is left out and the service UUID is put in, so centrals can find the
        // peripheral by that UUID.
        val advertiseData = AdvertiseData.Builder().setIncludeDeviceName(false)
            .addServiceUuid(ParcelUuid(UUID.fromString(serviceUUID))).build()

        adapter.advertise(advertisingSettings, advertiseData, advertisingCallback)
    }

    override fun close() {
        shutdownBluetooth()
    }

    @SuppressLint("MissingPermission")
    private fun shutdownBluetooth() {
        log.d("#shutdownBluetooth current state: ${state}")
        val currentState = state
        when (currentState) {
            is State.Idle -> {
                // Nothing to do
            }
            is State.Initializing -> {
                state = State.Idle
                adapter.stopAdvertisement(advertisingCallback)
                adapter.unregisterForAdapterStateChanges()
                adapter.close()

                delegate?.onSocketClose(this)
            }

            is State.Advertising -> {
                state = State.Idle
                adapter.stopAdvertisement(advertisingCallback)
                adapter.unregisterForAdapterStateChanges()
                adapter.close()

                delegate?.onSocketClose(this)
            }

            is State.Connecting -> {
                state = State.Idle
                adapter.cancelConnection(currentState.device)
                adapter.unregisterForAdapterStateChanges()
                adapter.close()

                delegate?.onSocketClose(this)
            }
            is State.Connected -> {
                // No onSocketClose yet; that waits for the disconnect callback. A second close()
                // before that callback skips the wait and goes straight to Idle.
                state = State.Disconnecting
                adapter.cancelConnection(currentState.device)
            }
            is State.Disconnecting -> {
                state = State.Idle
                adapter.unregisterForAdapterStateChanges()
                adapter.close()

                delegate?.onSocketClose(this)
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun sendData(data: ByteArray) {
        log.d("Sending data to keyless device. State: $state")
        // Only Connected allows sending, because only then has the central enabled notifications.
        val connectedState = state as? State.Connected
        if (connectedState == null) {
            delegate?.onSocketFailToSend(this, SocketError.NotConnected)
            return
        }
        // The payload goes into the characteristic value, and the adapter notifies the session
        // device. Completion arrives later through onNotificationSent.
        connectedState.notifyCharacteristic.value = data
        adapter.notifyCharacteristicChanged(
            connectedState.device, connectedState.notifyCharacteristic
        )
    }

    /**
     * Handles GATT server events for every central. Writes, disconnects and MTU changes from any
     * device other than the session device are ignored.
     */
    private inner class ServerCallback : BluetoothGattServerCallback() {
        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice?,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic?,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {
            log.v("#onCharacteristicWriteRequest value: $value, device: $device")
            if (value == null || device == null) {
                return
            }
            // Writes are accepted in Connecting as well as Connected, so data can reach the
            // delegate before onSocketOpen.
            val sessionDevice = when (val currentState = state) {
                is State.Connecting -> currentState.device
                is State.Connected -> currentState.device
                else -> null
            }
            if (device != sessionDevice) {
                log.d("#onCharacteristicWriteRequest ignored write from device: $device")
                return
            }
            // Answers the request before handing the bytes to the delegate.
            adapter.sendReceivedWriteRequest(device, requestId)
            delegate?.onSocketReceive(this@BluetoothLeSocket, value)
        }

        override fun onConnectionStateChange(device: BluetoothDevice?, status: Int, newState: Int) {
            log.v("#onConnectionStateChange BLe new state (${newState}) for device (${device})")
            if (device == null) {
                return
            }

            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    log.d("#onConnectionStateChange BLE CONNECTED")
                    //advertising-> advertisingStop--> connect
                    //initializing -> advertising ->advertisingStop--> connect
                    if (state is State.Advertising) {
                        val advertisingState = state as? State.Advertising

                        adapter.stopAdvertisement(advertisingCallback)
                        adapter.connect(device)
                        advertisingState?.notifyCharacteristic?.let { notifyCharacteristic ->
                            state = State.Connecting(notifyCharacteristic, device, MTU_SIZE)
                        }
                    } else if (state is State.Initializing) {
                        val initializingState = state as? State.Initializing

                        adapter.stopAdvertisement(advertisingCallback)
                        adapter.connect(device)
                        initializingState?.notifyCharacteristic?.let { notifyCharacteristic ->
                            state = State.Connecting(notifyCharacteristic, device, MTU_SIZE)
                        }
                    } else {
                        // In any other state, including an existing session, the new connection is
                        // only logged and not taken as the session.
                        log.d("#onConnectionStateChange BLE CONNECTED in (${state})")
                    }
                }

                BluetoothProfile.STATE_DISCONNECTED -> {
                    log.d("#onConnectionStateChange BLE DISCONNECTED")
                    // Another central leaving does not end the session.
                    if (sessionDevice != null && device != sessionDevice) return
                    val previousState = state
                    shutdownBluetooth()
                    //Don't call on disconnect when in Disconnect state
                    if (previousState != State.Disconnecting) {
                        delegate?.onSocketClosedUnexpectedly(
                            this@BluetoothLeSocket, SocketError.NotConnected
                        )
                    }
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onDescriptorReadRequest(
            device: BluetoothDevice?, requestId: Int, offset: Int, descriptor: BluetoothGattDescriptor?
        ) {
            log.v("#onDescriptorReadRequest device: $device")
            if (device == null) {
                return
            }
            // Read requests on the descriptor get the same adapter response call as write
            // requests.
            adapter.sendReceivedWriteRequest(device, requestId)
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice?,
            requestId: Int,
            descriptor: BluetoothGattDescriptor?,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {
            log.v("#onDescriptorWriteRequest device: $device, value: $value")
            if (device == null || value == null) {
                return
            }
            log.v("Current socket state: ${state}")
            when (val currentState = state) {
                is State.Connecting -> {
                    // The only way into Connected is when the session central writes the
                    // enable-notification value. Writes from other devices, or writes of other
                    // values, get no response here.
                    if (device == currentState.device && value.contentEquals(
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        )
                    ) {
                        adapter.sendReceivedWriteRequest(device, requestId)
                        // The MTU negotiated while connecting carries over into Connected.
                        state = State.Connected(currentState.notifyCharacteristic, device, currentState.mtu)
                        delegate?.onSocketOpen(this@BluetoothLeSocket)
                    }
                }

                is State.Connected -> {
                    if (device == currentState.device && value.contentEquals(
                            BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                        )
                    ) {
                        adapter.sendReceivedWriteRequest(device, requestId)
                        // The teardown moves to Disconnecting, so the later DISCONNECTED callback
                        // finishes it without a second unexpected-close report.
                        shutdownBluetooth()
                        delegate?.onSocketClosedUnexpectedly(
                            this@BluetoothLeSocket, SocketError.NotConnected
                        )
                    }
                }

                else -> {}
            }
        }

        @SuppressLint("MissingPermission")
        override fun onMtuChanged(device: BluetoothDevice?, mtu: Int) {
            log.v("#onMtuChanged ${mtu}")
            // Another central's MTU is not the session's.
            if (sessionDevice != null && device != sessionDevice) return
            lastMtu = mtu
            // The same characteristic and device are kept with the new MTU. Example: 185 here
            // makes the socket's mtu property 182. In other states the state stays as it was.
            state = when (val currentState = state) {
                is State.Connecting -> {
                    State.Connecting(currentState.notifyCharacteristic, currentState.device, mtu)
                }

                is State.Connected -> {
                    State.Connected(currentState.notifyCharacteristic, currentState.device, mtu)
                }

                else -> {
                    currentState
                }
            }
        }

        override fun onNotificationSent(device: BluetoothDevice?, status: Int) {
            log.d("#onNotificationSent ${status}")
            // status is only logged; every completed notification is forwarded as onSocketSend.
            delegate?.onSocketSend(this@BluetoothLeSocket)
        }
    }

    private inner class AdvCallback : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            log.i("#onStartSuccess ADVERTISING START...")
            // Only Initializing moves to Advertising. If a central already connected, or the
            // socket was closed before advertising began, the state stays as it is.
            if (state is State.Initializing) {
                val initializingState = state as? State.Initializing
                initializingState?.notifyCharacteristic?.let {
                    state = State.Advertising(it)
                }

            } else {
                return
            }
        }

        override fun onStartFailure(errorCode: Int) {
            log.e("#onStartFailure ADVERTISING FAILED: ${errorCode}")
            // Failures are reported only while still Initializing. The server and listener are
            // closed first, so the socket can open again.
            if (state !is State.Initializing) {
                return
            }

            // In Initializing the teardown returns to Idle and reports onSocketClose, so the
            // delegate hears that before the unexpected-close report.
            shutdownBluetooth()
            delegate?.onSocketClosedUnexpectedly(this@BluetoothLeSocket, SocketError.NotConnected)
        }
    }

    /**
     * State machine class that is used to manage different connection states of a Bluetooth LE
     * connection.
     */
    private sealed class State {
        /**
         * Initial state.
         */
        object Idle : State()

        /**
         * Intermediate state when initializing before advertising.
         */
        class Initializing(val notifyCharacteristic: BluetoothGattCharacteristic) : State()

        /**
         * Intermediate state when advertise started.
         */
        class Advertising(
            val notifyCharacteristic: BluetoothGattCharacteristic
        ) : State()

        /**
         * A central is connected but has not yet enabled notifications. Its mtu starts at MTU_SIZE
         * and follows onMtuChanged.
         */
        class Connecting(
            val notifyCharacteristic: BluetoothGattCharacteristic,
            val device: BluetoothDevice,
            val mtu: Int

        ) : State()

        /**
         * Notifications are enabled. This is the only state where sendData sends and the mtu
         * property is non-null.
         */
        class Connected(
            val notifyCharacteristic: BluetoothGattCharacteristic,
            val device: BluetoothDevice,
            val mtu: Int
        ) : State()

        /**
         * A close was requested while connected and the connection was cancelled. The disconnect
         * callback then finishes the teardown.
         */
        object Disconnecting : State()
    }

    companion object {
        /**
         * Starting MTU for a new connection. After the 3-byte header this leaves 20 usable bytes.
         */
        private const val MTU_SIZE = 23
        /**
         * UUID of the descriptor added to the notify characteristic, which centrals write to
         * enable or disable notifications.
         */
        private const val NOTIFICATION_DESCR_ID = "00002902-0000-1000-8000-00805f9b34fb"
    }
}
