/*
 * Stand-in for the car's keyless box (a Bluetooth LE central) and the booking backend that issues
 * its tokens, neither of which can be had here. It runs over Robolectric's Bluetooth shadows: it
 * plays the Bluetooth stack toward the app's GATT server, connects to the advertising app as the
 * box would, and does the box's side of the transport (sync, handshake, framing, binary data
 * responses) and command (challenge, signature checks, ack, result) protocols.
 */
package keylessbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import unnamed.CarshareMessaging.DeviceCommandMessage;
import unnamed.CarshareMessaging.DeviceToAppMessage;
import unnamed.CarshareMessaging.StatusData;

public class KeylessBox {
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int SYNC = 0x55, HANDSHAKE_REQUEST = 0x01, THIRD_PARTY_DATA_ACK = 0x02,
            HANDSHAKE_CONFIRMATION = 0x81, APP_DATA = 0x88, BOX_DATA = 0x24, BINARY_DATA_RESPONSE = 0x22;
    private static final int REQUEST_TO_SEND = 0x00, DEVICE_COMMAND = 0x80, CHALLENGE = 0x01, CHALLENGE_ACK = 0x81;

    private static KeylessBox current;

    public final String serviceUuid = UUID.randomUUID().toString();
    private final KeyPair tenant = newKeyPair();
    private final Map<DeviceCommandMessage.Command, int[]> failures = new HashMap<>();
    private final Application app;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGattServer server;
    private BluetoothGattCharacteristic notifyCharacteristic, writeCharacteristic;
    private byte[] received = new byte[0];
    private byte[] challenge;
    private int requestId;
    /** Payload bytes the box writes at a time (the default ATT MTU less its header). */
    private final int writeSize = 20;

    public KeylessBox(Application app) {
        this.app = app;
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        current = this;
        RecordingBluetoothManager.server = null;
    }

    /** The phone's part: Bluetooth LE hardware, the user's permission grants, Bluetooth on. */
    public static void preparePhone(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_ADVERTISE");
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    }

    /** The backend's part: a token for this box, with a fresh reservation key pair. */
    public String issueToken() throws Exception {
        KeyPair reservation = newKeyPair();
        byte[] reservationToken = reservation.getPublic().getEncoded();
        Base64.Encoder base64 = Base64.getEncoder();
        return new JSONObject()
                .put("bleServiceUUID", serviceUuid)
                .put("reservationPrivateKey", base64.encodeToString(reservation.getPrivate().getEncoded()))
                .put("reservationModulusHash", base64.encodeToString(modulusHash(reservation.getPublic())))
                .put("tenantModulusHash", base64.encodeToString(modulusHash(tenant.getPublic())))
                .put("reservationToken", base64.encodeToString(reservationToken))
                .put("reservationTokenSignature", base64.encodeToString(sign(tenant.getPrivate(), reservationToken)))
                .toString();
    }

    /** Makes every later command holding this one fail with the given status data. */
    public void failOperation(DeviceCommandMessage.Command command, int statusId, int statusValue) {
        failures.put(command, new int[]{statusId, statusValue});
    }

    /** Connects to the advertising app and enables notifications, as the box does when in range. */
    public void connect() {
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(app.getSystemService(BluetoothManager.class)
                .getAdapter().getBluetoothLeAdvertiser());
        if (advertiser.getAdvertisementRequestCount() == 0 || !advertiser.getLastAdvertisingData()
                .getServiceUuids().contains(ParcelUuid.fromString(serviceUuid))) {
            throw new IllegalStateException("The app is not advertising this box's service");
        }
        server = RecordingBluetoothManager.server;
        BluetoothGattService service = server.getService(UUID.fromString(serviceUuid));
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                notifyCharacteristic = characteristic;
            } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                writeCharacteristic = characteristic;
            }
        }
        shadowOf(server).notifyConnection(device);
        writeNotifications(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /** The box switches the app's notifications off. */
    public void disableNotifications() {
        writeNotifications(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }

    private void writeNotifications(byte[] value) {
        BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CLIENT_CONFIGURATION);
        callback().onDescriptorWriteRequest(device, ++requestId, descriptor, false, true, 0, value);
        idle();
    }

    /** The box drops the link. */
    public void dropLink() {
        shadowOf(server).notifyDisconnection(device);
        idle();
    }

    /** Bluetooth is switched off on the phone. */
    public void switchBluetoothOff() {
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        // The intent carries no EXTRA_STATE or EXTRA_PREVIOUS_STATE, which Android always puts on
        // this broadcast, so a receiver reading them gets its default value.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BluetoothGattServerCallback callback() {
        return shadowOf(server).getGattServerCallback();
    }

    // The Bluetooth stack: a notification reaches the box, then the app hears it was sent.
    private void onNotification(byte[] value) {
        handler.post(() -> {
            callback().onNotificationSent(device, BluetoothGatt.GATT_SUCCESS);
            receive(value);
        });
    }

    private void write(byte[] value) {
        for (int start = 0; start < value.length; start += writeSize) {
            byte[] part = Arrays.copyOfRange(value, start, Math.min(value.length, start + writeSize));
            shadowOf(server).notifyOnCharacteristicWriteRequest(device, ++requestId, writeCharacteristic, false, true, 0, part);
        }
    }

    // Transport: the sync byte gets the handshake request, each whole frame its answer.
    private void receive(byte[] value) {
        if (received.length == 0 && value.length == 1 && (value[0] & 0xff) == SYNC) {
            write(frame(HANDSHAKE_REQUEST, new byte[0]));
            return;
        }
        received = concat(received, value);
        if (received.length < 4) return;
        int type = received[1] & 0xff;
        int header = type == APP_DATA ? 4 : 3;
        int size = header + (received[2] & 0xff) + (type == APP_DATA ? (received[3] & 0xff) << 8 : 0) + 3;
        if (received.length < size) return;
        byte[] frame = received;
        received = new byte[0];
        boolean intact = frame.length == size && frame[0] == 2 && frame[size - 1] == 3
                && Arrays.equals(Arrays.copyOfRange(frame, size - 3, size - 1), checksum(Arrays.copyOf(frame, size - 3)));
        byte[] body = Arrays.copyOfRange(frame, header, size - 3);
        if (type == HANDSHAKE_CONFIRMATION && intact) {
            write(frame(THIRD_PARTY_DATA_ACK, new byte[0]));
        } else if (type == APP_DATA) {
            write(frame(BINARY_DATA_RESPONSE, new byte[]{(byte) (intact ? 0 : 1), 0, 0, 0}));
            if (intact) command(body);
        }
    }

    // Command: a request gets a challenge; a signed command its ack, then its result.
    private void command(byte[] message) {
        if ((message[0] & 0xff) == REQUEST_TO_SEND) {
            challenge = new byte[32];
            new SecureRandom().nextBytes(challenge);
            write(frame(BOX_DATA, concat(new byte[]{CHALLENGE, 1, 0}, challenge)));
        } else if ((message[0] & 0xff) == DEVICE_COMMAND) {
            byte[][] fields = fields(message);
            boolean valid = challenge != null && verifies(fields);
            challenge = null;
            write(frame(BOX_DATA, new byte[]{(byte) CHALLENGE_ACK, (byte) (valid ? 0 : 1)}));
            if (valid) write(frame(BOX_DATA, result(fields[4])));
        }
    }

    // Fields: reservation modulus hash, tenant modulus hash, reservation token, its signature,
    // command, command signature.
    private boolean verifies(byte[][] fields) {
        try {
            PublicKey reservation = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(fields[2]));
            return Arrays.equals(fields[0], modulusHash(reservation))
                    && Arrays.equals(fields[1], modulusHash(tenant.getPublic()))
                    && verify(tenant.getPublic(), fields[2], fields[3])
                    && verify(reservation, concat(fields[4], challenge), fields[5]);
        } catch (Exception e) {
            return false;
        }
    }

    private byte[] result(byte[] deviceCommandMessage) {
        DeviceToAppMessage.Result.Builder result = DeviceToAppMessage.Result.newBuilder().setSuccess(true);
        try {
            int command = DeviceCommandMessage.parseFrom(deviceCommandMessage).getCommand();
            for (Map.Entry<DeviceCommandMessage.Command, int[]> failure : failures.entrySet()) {
                if ((command & failure.getKey().getNumber()) != 0) {
                    result.setSuccess(false).addStatusData(StatusData.newBuilder()
                            .setId(failure.getValue()[0]).setValue(failure.getValue()[1]));
                }
            }
        } catch (Exception e) {
            result.setSuccess(false);
        }
        return DeviceToAppMessage.newBuilder().setResult(result).build().toByteArray();
    }

    private static byte[][] fields(byte[] message) {
        byte[][] fields = new byte[6][];
        int at = 1;
        for (int i = 0; i < fields.length && at + 2 <= message.length; i++) {
            int length = ((message[at] & 0xff) << 8) + (message[at + 1] & 0xff);
            fields[i] = Arrays.copyOfRange(message, at + 2, Math.min(message.length, at + 2 + length));
            at += 2 + length;
        }
        return fields;
    }

    // STX, type, body length (two bytes, low first, for the box's data frames), body, checksum, ETX.
    private static byte[] frame(int type, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(type);
        out.write(body.length & 0xff);
        if (type == BOX_DATA) out.write(body.length >> 8);
        out.writeBytes(body);
        out.writeBytes(checksum(out.toByteArray()));
        out.write(3);
        return out.toByteArray();
    }

    private static byte[] checksum(byte[] bytes) {
        int sum = 0, sumOfSums = 0;
        for (byte b : bytes) {
            sum = (sum + b) & 0xff;
            sumOfSums = (sumOfSums + sum) & 0xff;
        }
        return new byte[]{(byte) sum, (byte) sumOfSums};
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] modulusHash(PublicKey key) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(((RSAPublicKey) key).getModulus().toByteArray());
    }

    private static byte[] sign(PrivateKey key, byte[] data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    private static boolean verify(PublicKey key, byte[] data, byte[] signed) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(key);
        signature.update(data);
        return signature.verify(signed);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    /** Keeps the GATT server that the app opens, which Robolectric's own shadow forgets. */
    @Implements(BluetoothManager.class)
    public static class RecordingBluetoothManager extends ShadowBluetoothManager {
        static BluetoothGattServer server;

        @Implementation(minSdk = 31)
        @Override
        protected BluetoothGattServer openGattServer(Context context, BluetoothGattServerCallback callback,
                                                     int transport, boolean eattSupport) {
            return server = super.openGattServer(context, callback, transport, eattSupport);
        }
    }

    /**
     * Carries the app's notifications to the box, and plays the disconnection after a cancel; a
     * closed server hears nothing more.
     */
    @Implements(BluetoothGattServer.class)
    public static class RecordingGattServer extends ShadowBluetoothGattServer {
        private boolean closed;

        /**
         * Ignores device, characteristic and confirm, and always returns SUCCESS after posting the
         * value to the box; Android's method can return an error code, such as
         * ERROR_DEVICE_NOT_CONNECTED.
         */
        @Implementation(minSdk = 33)
        protected int notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
                                                  boolean confirm, byte[] value) {
            current.onNotification(value.clone());
            return BluetoothStatusCodes.SUCCESS;
        }

        @Implementation
        @Override
        protected void cancelConnection(BluetoothDevice device) {
            super.cancelConnection(device);
            current.handler.post(() -> {
                if (!closed) notifyDisconnection(device);
            });
        }

        @Implementation
        @Override
        protected void close() {
            closed = true;
            super.close();
        }
    }
}
