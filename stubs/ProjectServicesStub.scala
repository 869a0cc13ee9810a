// Stand-in for the three services that ProjectUtil calls and that cannot be reached here: the
// Projects service, the Datalake service and the S3 object store. It is reached as an HTTP proxy
// (JVM settings http.proxyHost / http.proxyPort), so ProjectUtil's URLs stay as written; it tells
// the servers apart by each request's Host header, and keeps all in memory.
package stubs

import java.net.{InetSocketAddress, URLDecoder}
import com.sun.net.httpserver.{HttpExchange, HttpServer}
import org.json4s._, org.json4s.native.JsonMethods._, org.json4s.JsonDSL._
import scala.collection.mutable

object ProjectServicesStub {

  val ProjectsPath = "^/v1/projects/([^/]+)/assets$".r
  val DatalakePath = "^/DatalakeServiceApp/api/v1/datalake(?:/([^/]+))?(/complete)?$".r
  val ObjectStoreURL = "http://objects.example/"

  def main(args: Array[String]): Unit = {
    val server = start(if (args.nonEmpty) args(0).toInt else 8090)
    println(s"Project services stub listening on port ${server.getAddress.getPort}")
  }

  /** Starts the stand-in on the port (0 for a free one), with nothing stored. */
  def start(port: Int): HttpServer = {
    val projectAssets = mutable.Map[String, List[JValue]]()
    val objects = mutable.Map[String, String]()
    val completed = mutable.Set[String]()
    val server = HttpServer.create(new InetSocketAddress("localhost", port), 0)
    server.createContext("/", (ex: HttpExchange) => {
      val uri = ex.getRequestURI
      val host = ex.getRequestHeaders.getFirst("Host").split(':')(0)
      val body = ex.getRequestBody.readAllBytes()
      val method = ex.getRequestMethod
      def accessData(id: String) = compact(render(("asset_id" -> id) ~ ("url" -> (ObjectStoreURL + id))))
      val (code, answer) = (host, uri.getPath) match {
        case ("projects-api.example", ProjectsPath(project)) =>
          if (Option(ex.getRequestHeaders.getFirst("Authorization")).forall(_.trim.isEmpty)) (401, "")
          else if (method == "POST") {
            val posted = (parse(new String(body, "UTF-8")) \ "assets").children
            projectAssets(project) = projectAssets.getOrElse(project, Nil) ++ posted
            (200, "{}")
          } else {
            val types = query(uri.getRawQuery).getOrElse("types", "").split(',').toSet
            val assets = projectAssets.getOrElse(project, Nil).filter(a => types((a \ "type").values.toString))
            (200, compact(render("assets" -> JArray(assets))))
          }
        case ("data-service.example", DatalakePath(null, null)) if method == "POST" =>
          (200, accessData(java.util.UUID.randomUUID.toString))
        case ("data-service.example", DatalakePath(id, "/complete")) if method == "POST" =>
          if (objects.contains(id)) { completed += id; (200, "{}") } else (404, "")
        case ("data-service.example", DatalakePath(id, null)) if method == "GET" && completed(id) =>
          (200, accessData(id))
        case ("objects.example", path) if method == "PUT" =>
          objects(path.stripPrefix("/")) = new String(body, "UTF-8")
          (200, "")
        case ("objects.example", path) if method == "GET" && objects.contains(path.stripPrefix("/")) =>
          (200, objects(path.stripPrefix("/")))
        case _ => (404, "")
      }
      val bytes = answer.getBytes("UTF-8")
      ex.sendResponseHeaders(code, if (bytes.isEmpty) -1 else bytes.length)
      ex.getResponseBody.write(bytes)
      ex.close()
    })
    server.start()
    server
  }

  def query(rawQuery: String): Map[String, String] =
    Option(rawQuery).toList.flatMap(_.split('&')).map(_.split("=", 2)).collect {
      case Array(k, v) => URLDecoder.decode(k, "UTF-8") -> URLDecoder.decode(v, "UTF-8")
    }.toMap
}
