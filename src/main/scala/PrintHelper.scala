/*
 * Looks up JavaFX printers by name, rebuilding a name-to-printer map from the installed printers
 * on each lookup and falling back to the system default printer when no name matches.
 */
import scalafx.print.{PageLayout, Printer}

object PrintHelper {

  def getByName(n: String) = {
    val pm = reload
    pm.get(n).getOrElse(defaultPrinter)
  }

  def findPrinter(n: String): Boolean = {
    val pm = reload
    pm.contains(n)
  }

  def getPrinterByName(n: String): Printer = {
    // The literal name Default skips the map, so a printer installed under that name is never
    // chosen here.
    if (n == "Default") defaultPrinter
    else if(findPrinter(n)) getByName(n)
    else {
      defaultPrinter
    }
  }

  /**
   * If two printers share a name, toMap keeps the last one.
   */
  private def reload() = Printer.allPrinters.toList.map { p => p.getName -> new Printer(p) }.toMap

  def allPrinters = Printer.allPrinters.map(_.getName).toArray[String]

  def defaultPrinter: Printer = Printer.defaultPrinter

  // default page layout of the printer with all margins set to zero
  def zeroMarginLayout(p: Printer): PageLayout = {
    val dpl = p.defaultPageLayout
    p.createPageLayout(dpl.paper, dpl.pageOrientation, 0, 0, 0, 0)
  }

}
