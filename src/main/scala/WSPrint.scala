/*
 * Opens a JavaFX window holding an empty web view, then accepts WebSocket connections on localhost
 * port 9090 and hands their messages to Flows.jsonFlow.
 */
import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.server.Directives._
import akka.stream.ActorMaterializer

import scalafx.application.JFXApp
import scalafx.scene.Scene
import scalafx.scene.web.WebView

object WSPrint extends JFXApp {
  val webView = new WebView

  stage = new JFXApp.PrimaryStage {
    scene = new Scene { root = webView }
  }

  implicit val system = ActorSystem()
  implicit val materializer = ActorMaterializer()

  Http().bindAndHandle(handleWebsocketMessages(Flows.jsonFlow), "localhost", 9090)
}
