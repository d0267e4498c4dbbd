/*
 * Starts the application on a background thread when the companion object is first used, and waits
 * until port 9090 accepts connections before any test sends WebSocket messages and compares the
 * JSON replies. The expected replies assume the default printer is named PDF and writes its output
 * as files in a PDF folder under the user's home directory.
 */
import java.io.File
import java.net.http.{HttpClient, WebSocket}
import java.net.{Socket, URI}
import java.nio.ByteBuffer

import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._
import scala.concurrent.{Await, Promise}
import scala.util.Try

object WSPrintTest {
  new Thread { override def run() = WSPrint.main(Array()) }.start()
  waitFor(Try(new Socket("localhost", 9090).close()).isSuccess)

  /**
   * Checks up to 100 times, sleeping 300 ms before each check, so it gives up after about 30
   * seconds and returns whether the condition ever held.
   */
  def waitFor(done: => Boolean) = (1 to 100).exists { _ => Thread.sleep(300); done }

  def ask(send: WebSocket => Any): String = {
    val reply = Promise[String]()
    val ws = HttpClient.newHttpClient.newWebSocketBuilder.buildAsync(URI.create("ws://localhost:9090/"), new WebSocket.Listener {
      override def onText(ws: WebSocket, text: CharSequence, last: Boolean) = { reply.success(text.toString); null }
    }).join()
    // Short pause after the handshake before the message is sent.
    Thread.sleep(300)
    send(ws)
    Await.result(reply.future, 10.seconds)
  }

  def ask(text: String): String = ask(_.sendText(text, true))
}

class WSPrintTest {
  import WSPrintTest._

  @Test def startShowsWindow(): Unit = assertTrue(waitFor(WSPrint.stage.showing()))

  @Test def listsPrinters(): Unit =
    assertEquals("""{"status":"OK=getPrinters","message":"[\"PDF\"]"}""", ask("""{"action":"getPrinters","params":""}"""))

  @Test def printsHtmlAsPdf(): Unit = {
    // A missing folder makes list return null, which counts as zero files.
    def pdfs = Option(new File(sys.props("user.home"), "PDF").list).fold(0)(_.length)
    val before = pdfs
    assertEquals("""{"status":"OK=setAndPrint","message":"Using printer: PDF"}""",
      ask("""{"action":"setAndPrint","params":"{\"printer\":\"PDF\",\"html\":\"<h1>Hi</h1>\"}"}"""))
    assertTrue(waitFor(pdfs > before))
  }

  @Test def unknownPrinterFallsBackToDefault(): Unit = assertEquals("PDF", PrintHelper.getPrinterByName("Missing").name)

  @Test def answersErrors(): Unit = {
    assertEquals("""{"status":"ER","message":"Error parsing JSON"}""", ask("not json"))
    assertEquals("""{"status":"ER","message":"Undefined JSON action"}""", ask("""{"action":"print","params":""}"""))
    assertEquals("""{"status":"ER","message":"Not supported message type"}""", ask(_.sendBinary(ByteBuffer.wrap(Array[Byte](1)), true)))
  }
}
