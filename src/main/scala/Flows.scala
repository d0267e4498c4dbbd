/*
 * Turns each incoming WebSocket message into one JSON status reply. A text message holds a
 * ControlMessage: "getPrinters" answers with the printer list, and "setAndPrint" hands its HTML to
 * printHtml. Printing runs later on the JavaFX thread through the shared webView, so the OK reply
 * goes out before the page prints.
 */
import PrintHelper._
import WSPrint.webView
import akka.http.scaladsl.model.ws.{Message, TextMessage}
import akka.stream.scaladsl.Flow
import net.liftweb.json._
import net.liftweb.json.Serialization.write

import scalafx.print.{PrinterJob, Printer}
import scalafx.application.Platform
import scalafx.concurrent.ConcurrentIncludes._
import scalafx.event.subscriptions.Subscription
import javafx.concurrent.Worker.State.SUCCEEDED

object Flows {
  implicit val formats = DefaultFormats

  case class ControlMessage(action: String, params: String)
  case class StatusMessage(status: String, message: String)
  case class SetAndPrint(printer: String, html: String)

  /**
   * Replies look like {"status":"OK=getPrinters","message":...}; errors use status "ER".
   */
  private def ret(status: String, msg: String) = TextMessage.Strict(write(StatusMessage(status, msg)))
  private def retOk(act: String, msg: String) = ret(s"OK=$act", msg)
  private def retEr(msg: String) = ret("ER", msg)

  def printHtml(toPrint: String, p: Printer): Unit = Platform.runLater {
    val lw = webView.engine.delegate.getLoadWorker
    if (lw.running()) {
      // The lazy val lets the handler cancel its own subscription; when the busy load worker
      // changes running state, the whole call starts over.
      lazy val idle: Subscription = lw.running.onChange { idle.cancel(); printHtml(toPrint, p) }
      idle
    } else {
      // Subscribed before loadContent below so the SUCCEEDED change is not missed; cancelling
      // inside keeps one load to one print.
      lazy val loaded: Subscription = lw.state.onChange { (_, _, s) => if (s == SUCCEEDED) { loaded.cancel()
        val job = PrinterJob.createPrinterJob(p)
        if(job == null) println("ERROR: Can not open job on default printer")
        else {
          job.jobSettings.pageLayout = zeroMarginLayout(p)
          webView.engine.print(job)
          job.endJob()
        }
      }}
      loaded
      webView.engine.loadContent(toPrint)
    }
  }

  // *** INCOMING MESSAGES WILL BE PROCESSED HERE *** //
  def jsonFlow: Flow[Message, Message, Unit] =
    Flow[Message].map {
      case tm: TextMessage.Strict =>
        val txt = tm.text
        try {
          val m = parse(txt).extract[ControlMessage]
          val a = m.action

          a match {
            case "getPrinters" =>
              retOk(a, write(PrintHelper.allPrinters))
            case "setAndPrint" =>
              // params is itself a JSON string, such as "{\"printer\":\"A\",\"html\":\"<p/>\"}",
              // so it is parsed a second time.
              val sap = parse(m.params).extract[SetAndPrint]

              val p = getPrinterByName(sap.printer)
              printHtml(sap.html, p)
              retOk(a, s"Using printer: ${p.name}")
            case _ =>
              retEr("Undefined JSON action")
          }
        } catch {
          // Any throwable in the block, including a failed printer lookup, gives this same reply.
          case _ : Throwable =>
            retEr("Error parsing JSON")
        }
      // any other message type is answered with an error
      case bm: Message ⇒
        // Streamed text and binary messages land here.
        retEr("Not supported message type")
    }
}
