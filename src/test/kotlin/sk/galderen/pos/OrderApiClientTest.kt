/*
 * Calls OrderApiClient against the stub server, with no token for the public calls and with a
 * staff token for the rest. The first test places an order and confirms it, then creates, updates
 * and lists an incoming call. The second test checks that a non-success answer throws ApiException
 * carrying the server's message.
 */
package sk.galderen.pos

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sk.galderen.pos.api.ApiException
import sk.galderen.pos.api.CreateIncomingCallRequest
import sk.galderen.pos.api.CreateOrderRequest
import sk.galderen.pos.api.IncomingCallStatus
import sk.galderen.pos.api.OrderApiClient
import sk.galderen.pos.api.OrderItemRequest
import sk.galderen.pos.api.OrderStatus
import sk.galderen.pos.api.UpdateIncomingCallRequest

@RunWith(RobolectricTestRunner::class)
class OrderApiClientTest {
    @get:Rule val server = StubServer()

    @Test
    fun otherCallsWorkAgainstTheServer() = runBlocking {
        val publicApi = OrderApiClient(server.url)
        assertTrue(publicApi.ping())
        val order = publicApi.placeOrder("s-centrum", CreateOrderRequest(items = listOf(OrderItemRequest("m-kofola", 3))))
        // Three Kofolas at 2.00 each give a total of 6.00.
        assertEquals("6.00", order.total)

        val api = OrderApiClient(server.url, staffToken(server))
        // Confirming the order needs the staff token, so it goes through the second client.
        assertEquals(OrderStatus.CONFIRMED, api.confirmPosOrder(order.id).status)
        val call = api.createIncomingCall("s-centrum", CreateIncomingCallRequest("0905 111 222"))!!
        assertEquals("+421905111222", call.phone)
        // A hidden number is answered without a call row, so the result is null.
        assertNull(api.createIncomingCall("s-centrum", CreateIncomingCallRequest("anonymous")))
        assertEquals(IncomingCallStatus.ENDED, api.updateIncomingCall(call.id, UpdateIncomingCallRequest(IncomingCallStatus.ENDED)).status)
        // Only the first call is listed, so the anonymous request created no row.
        assertEquals(listOf(call.id), api.listIncomingCalls("s-centrum").calls.map { it.id })
        // Port 1 refuses connections, and ping reports that as false instead of throwing.
        assertFalse(OrderApiClient("http://127.0.0.1:1").ping())
        publicApi.close()
        api.close()
    }

    @Test
    fun nonSuccessAnswersThrowTheServersMessage() = runBlocking {
        val api = OrderApiClient(server.url, staffToken(server))
        try {
            api.getMenu("s-trnava")
            fail("403 expected")
        } catch (e: ApiException) {
            // The message is the server's text followed by the HTTP status in parentheses.
            assertEquals("Store is not authorized for ordering (403)", e.message)
        }
        try {
            // An unknown token produces a 401, whose message has to contain the word checked
            // below.
            OrderApiClient(server.url, "at_unknown").listIncomingCalls("s-centrum")
            fail("401 expected")
        } catch (e: ApiException) {
            assertTrue(e.message, e.message!!.contains("prihlásenie"))
        }
        api.close()
    }
}
