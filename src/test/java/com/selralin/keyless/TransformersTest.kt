/*
 * Tests the SDK's replaceable parts one at a time: the protobuf command and reply transformers,
 * the JSON token reader, the RSA challenge signer and the level-filtering logger. Robolectric
 * supplies android.util.Base64, which the token reader and the signer use. Each test builds its
 * input by hand and checks the one result that matters.
 */
package com.selralin.keyless

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.CarshareMessaging
import java.security.KeyPairGenerator
import java.security.Signature

@RunWith(RobolectricTestRunner::class)
class TransformersTest {
    @Test
    fun `operations are ORed into one command`() {
        val bytes = ProtobufDeviceCommandTransformer(NoopLogger()).transform(setOf(Operation.LOCK, Operation.IGNITION_INHIBIT))
        // LOCK and IGNITION_INHIBIT arrive as one command whose value is both bits ORed, 1 or 64,
        // so the order of the set cannot change it.
        assertEquals(1 or 64, CarshareMessaging.DeviceCommandMessage.parseFrom(bytes).command)
    }

    @Test
    fun `a failed result maps each status data to its message`() {
        val result = CarshareMessaging.DeviceToAppMessage.Result.newBuilder().setSuccess(false)
        // The third pair repeats the first id with a different value and maps to a different
        // message, so the lookup uses the value as well as the id.
        for ((id, value) in listOf(3348 to 2, 3344 to 9, 3348 to 99)) {
            result.addStatusData(CarshareMessaging.StatusData.newBuilder().setId(id).setValue(value))
        }
        val message = ProtobufDeviceToAppMessageTransformer().transform(
            CarshareMessaging.DeviceToAppMessage.newBuilder().setResult(result).build().toByteArray())

        assertFalse(message.success)
        assertEquals(
            listOf("Lock failed due to: Vehicle Error", "Operations failed due to no permission", "Unrecognized Error"),
            message.error.errorList.map { it.message })
    }

    @Test
    fun `a token that is not the expected JSON throws`() {
        // Both text that is not JSON and JSON that lacks the other fields must throw the SDK's
        // Error.
        for (token in listOf("not json", "{\"bleServiceUUID\": \"service\"}")) {
            assertThrows(Error::class.java) { DefaultKeylessTokenTransformer().transform(token) }
        }
    }

    @Test
    fun `the challenge signature verifies with the public key`() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val data = byteArrayOf(1, 2, 3)
        // keys.private.encoded is PKCS#8, encoded here as Base64 because the signer expects that.
        val signed = DefaultChallengeSigner().sign(data, Base64.encodeToString(keys.private.encoded, Base64.DEFAULT))
        assertTrue(Signature.getInstance("SHA256withRSA").run {
            initVerify(keys.public)
            update(data)
            verify(signed)
        })
    }

    @Test
    fun `the default logger passes on only levels at or above the wrapped one`() {
        val logged = mutableListOf<Any>()
        val warnings = object : Logger {
            override val logLevel = LogLevel.Warning
            override fun d(message: Any) { logged += message }
            override fun e(message: Any) { logged += message }
            override fun i(message: Any) { logged += message }
            override fun v(message: Any) { logged += message }
            override fun w(message: Any) { logged += message }
        }
        // Calls every level once; with a Warning logger, only w and e may pass.
        DefaultLogger(warnings).apply { v("v"); d("d"); i("i"); w("w"); e("e") }
        assertEquals(listOf<Any>("w", "e"), logged)
    }
}
