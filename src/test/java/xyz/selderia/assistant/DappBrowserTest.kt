/*
 * Runs the in-app dapp browser through AppHost: adding listeners, open, a page request relayed as
 * a `request` event, respond, emit, a new page load under the new chain id, and closing on back. A
 * second test evaluates DAPP_PROVIDER_SHIM alone in Rhino.
 */
package xyz.selderia.assistant

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context
import org.robolectric.RobolectricTestRunner
import xyz.selderia.assistant.plugins.DAPP_PROVIDER_SHIM

@RunWith(RobolectricTestRunner::class)
class DappBrowserTest {
  @Test
  fun relaysThePagesRequestsAndEventsAndClosesOnBack() {
    val host = AppHost().start()
    val requests = host.call("DappBrowser", "addListener", """{"eventName":"request"}""")
    val closed = host.call("DappBrowser", "addListener", """{"eventName":"closed"}""")
    // Without a url, open rejects, so the answer reports success false.
    assertFalse(host.answer(host.call("DappBrowser", "open", "{}")).getBoolean("success"))

    host.answer(host.call("DappBrowser", "open", """{"url":"https://dapp.example/swap","chainId":"0x89"}"""))
    val page = host.dappPage()!!
    // The page's only script is the shim with the requested chain id, evaluated as the page
    // starts. page() below also needs the JS interface, so this test runs the plugin's fallback
    // path.
    assertTrue(host.scripts(page).single().contains("chainId: '0x89'"))
    host.page("""{"id":"dapp-1","method":"eth_requestAccounts","params":[]}""")
    val request = host.answer(requests).getJSONObject("data")
    assertEquals("dapp-1", request.getString("id"))
    assertEquals("eth_requestAccounts", request.getString("method"))
    // The origin is the page url's scheme and authority, so the path /swap is dropped.
    assertEquals("https://dapp.example", request.getString("origin"))

    host.call("DappBrowser", "respond", """{"id":"dapp-1","result":["0xabc"]}""")
    // The id is quoted, the array passes as its JSON text, and the missing error becomes null.
    assertEquals("""window.__selderiaResolve("dapp-1", ["0xabc"], null)""", host.scripts(page).last())

    host.call("DappBrowser", "emit", """{"event":"chainChanged","data":"0x1"}""")
    assertEquals("""window.__selderiaEmit("chainChanged", "0x1")""", host.scripts(page).last())
    page.loadUrl("https://dapp.example/pool")
    host.settle()
    // The chainChanged emit set chainIdHex, so the next page start evaluates the shim with '0x1'.
    assertTrue(host.scripts(page).last().contains("chainId: '0x1'"))

    host.activity.onBackPressed()
    host.answer(closed)
    assertNull(host.dappPage())
    // One back press closes the browser and fires `closed`; it does not finish the activity.
    assertFalse(host.activity.isFinishing)
  }

  @Test
  fun removingOneEventsListenersKeepsTheOthers() {
    val js = Context.enter().apply { languageVersion = Context.VERSION_ES6 }
    try {
      val page = js.initStandardObjects()
      // Stubs of window, CustomEvent and Event let the shim run outside a browser; seen collects
      // what the listeners receive.
      js.evaluateString(page, """
          var seen = [], window = { addEventListener: function () {}, dispatchEvent: function () {} };
          function CustomEvent() {}
          function Event() {}""", "page", 1, null)
      js.evaluateString(page, DAPP_PROVIDER_SHIM, "shim", 1, null)
      js.evaluateString(page, """
          window.ethereum.on('chainChanged', function (id) { seen.push(id); })
              .on('accountsChanged', function (a) { seen.push(a[0]); }).removeAllListeners('accountsChanged');
          window.__selderiaEmit('accountsChanged', ['0xabc']);
          window.__selderiaEmit('chainChanged', '0x1');""", "dapp", 1, null)
      // Only the chainChanged handler ran, so removeAllListeners dropped the accountsChanged
      // listener and kept the other.
      assertEquals("0x1", js.evaluateString(page, "seen.join()", "dapp", 5, null))
    } finally {
      Context.exit()
    }
  }
}
