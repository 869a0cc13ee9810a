package com.ibm.projectNotebookIntegration

import org.apache.spark.sql.DataFrame
import org.json4s._, org.json4s.native.JsonMethods._

object ProjectUtil {
  
  // Project server related constants:
  val ProjectServiceURL = "http://projects-api.example/v1/projects"
  val PSEPAssets = "assets"
  val PSParamName = "name"
  val PSParamType = "types"
  val PSParamValueS3File = "file/s3"

  // Datalake service related constants:
  val DatalakeServiceURL = "http://data-service.example/DatalakeServiceApp/api/v1/datalake"
  val DLEPComplete = "complete"
  val DLParamUseAWSToken = "use_aws_token"
  
  // Return Codes (RC):
  val RC_OK = 200
  
  /**
   *  List the files currently available in the project. 
   *  Only files of type file/s3 (Amazon S3) are requested.
   *   
   *  @param pc a ProjectContext providing the information required to access important
   *         resources, such as the current execution context (sc etc for Spark), or the
   *         current project (access token, project id, etc.)
   *         
   *  @return a List of strings containing the names of the files known to be accessible
   *          from the project. This list may of course be empty.
   *          
   */
  def listAvailableFiles(pc: ProjectContext): List[String] = {
    // Any non-200 code yields an empty list, the same result as a project with no files.
    val httpResponse = getAvailableFilesDataFromProjectsService(pc)
    val fileNameList = httpResponse.code match {
      case RC_OK => {
        val responseBody = httpResponse.body
        getFileNameListFromAvailableFilesData(pc, responseBody)
      }
      case _ => { // Unexpected RC
        logError(pc, s"Unexpected response code ${httpResponse.code} returned from available files call to projects service")
        List()
      }
    }
    fileNameList
  }
  
  /**
   *  Get a DataFrame for the named file. If the named file is not currently an available file,
   *  no DataFrame will be returned. Also, a Spark context must be available.
   *  
   *  @param pc A ProjectContext object providing access to information and 
   *            methods for dealing with the Project.  
   *             
   *  @param fileName the name of the file to be loaded into the DataFrame
   *  
   *  @return an Option containing a DataFrame object for the named file:
   *             - None if the
   *                  - fileName does not represent a currently available file
   *                  - no Spark context is available
   *                  - DataFrame for some other reason could not be created
   *             - Otherwise, Some(<the DataFrame object>)
   *  
   */
 
  def loadDataFrameFromFile(pc: ProjectContext, fileName: String): Option[DataFrame] = {
    display(pc, s"Creating DataFrame, this will take a few moments...")
    val httpResponse = getAvailableFilesDataFromProjectsService(pc)
    val dataFrameOpt = httpResponse.code match {
      case RC_OK => {
        log(pc, "RC OK from getAvailableFilesDataFromProjectService call")
        val responseBody = httpResponse.body
        val dfo = getDataFrameForNamedFile(pc, responseBody, fileName)
        display(pc, s"DataFrame created!")
        dfo
      }
      case _ => {
        logError(pc, s"Unexpected response code ${httpResponse.code} returned from available files call to Projects Service")
        None
      }
    }
    dataFrameOpt
  }
  
  /**
   * Stores a DataFrame's data as a new file and adds this file as an asset to the
   * project.
   * 
   * @param pc: the ProjectContext object containing the execution context
   *            and project information (bearer token, etc.) details
   *        df: the DataFrame whose data is to be stored
   *        fileName: the name of the file to create  
   * @return true if file successfully created and added as an asset to the
   *         project
   *         false otherwise
   */
  
  def storeDataFrameAsFile(pc: ProjectContext, df: DataFrame, fileName: String): Boolean = {
    // Steps run in a fixed order: obtain asset id and write URL, upload the file, notify
    // completion, then register the asset with the project. Any non-200 stops the chain and
    // returns false; earlier steps are left as they are.
    val httpResponse = requestToAddAssetToDatalake(pc, fileName)
    val storeResult = httpResponse.code match { 
      case RC_OK => {
        log(pc, "Request to add asset to Datalake succeeded!")
        val responseBody = httpResponse.body
        val responseJson = parse(responseBody)
        val assetId = (responseJson \ "asset_id").values.toString
        val url = (responseJson \ "url").values.toString
        log(pc, "ID is for new Datalake asset is " + assetId)
        log(pc, "Write URL for new Datalake asset is " + url)
        val file = createFileFromDataFrame(pc, df, fileName)
        log(pc, "New file is at " + file.getPath)
        // Get an iterator over the lines in the file to be written
        val filePath = file.getPath
        log(pc, "Getting line iterator for file " + filePath)
        val source = scala.io.Source.fromFile(filePath)
        val lineIter = source.getLines()
        // The source is closed once writeAssetToDatalake has consumed lineIter, also when it throws;
        // closing it earlier would end the iteration.
        val writeRC = try writeAssetToDatalake(pc, url, lineIter) finally source.close()
        val notifyResult = writeRC match {
          case r if r == RC_OK => {
            log(pc, "File write to AWS succeeded!")
            val httpResponse = notifyDatalakeServiceAddAssetComplete(pc, assetId)
            httpResponse.code match {
              case RC_OK => {
                log(pc, "Notify-complete call to Datalake Service succeeded!")
                val addFileAssetToProjectResult = addFileAssetToProject(pc, fileName, assetId, url)
                log(pc, "Add file asset to project " + 
                         (if (addFileAssetToProjectResult) "succeeded!" else "failed!"))
                addFileAssetToProjectResult
              }
              case _ => {
                logError(pc, s"Notify complete call to Datalake Service failed!")
                false
              }
            }
          }
          case _ => {
            logError(pc, "File write to AWS failed!")
            false
          }  
        }
        notifyResult
      }
      case _ => {
        logError(pc, "Request to add asset to Datalake failed!")
        false
      }
    }
    storeResult
  }
  
  // Helper methods:
  
  // Gets the list of file names from the available files data.
  def getFileNameListFromAvailableFilesData(pc: ProjectContext, filesData: String): List[String] = {
    val filesDataJson = parse(filesData)
    val fileNameList = for {
      // The recursive search collects every string "name" field at any depth, not only top-level
      // asset names; non-string values are skipped by the pattern.
      JString(x) <- filesDataJson \\ "name"
    } yield x
    fileNameList
  }
  
  def getDataFrameForNamedFile(pc: ProjectContext, filesData: String, fileName: String): Option[DataFrame] = {
    val assetDataOpt = getAssetDataForNamedFile(pc, filesData, fileName)
    val dataFrameOpt = assetDataOpt match {
      case Some(assetData) => {
        // Recursive lookup finds asset_id whether it sits at the top level or under "properties",
        // where postAssetToProjectService puts it.
        val assetID = (assetData \\ "asset_id").values.toString
        log(pc, "asset id is " + assetID)
    
        val httpResponse = getAssetAccessDataFromDatalakeService(pc, assetID)
        httpResponse.code match {
          case RC_OK => {
            val responseBody = httpResponse.body
            getDataFrameForDatalakeAsset(pc, responseBody)
          }
          case _ => { // Unexpected RC
            logError(pc, s"Unexpected response code ${httpResponse.code} returned from asset access call to Datalake Service")
            None
          }
        }
      }
      case None => None
    }
    dataFrameOpt
  }
  
  
  def getAssetDataForNamedFile(pc: ProjectContext, filesData: String, fileName: String): 
      Option[JValue] = {
    log(pc, s"Getting asset data for file named $fileName")
    val filesDataJson = parse(filesData)
    val assetsArray = (filesDataJson \ "assets")
    val assetDataList = assetsArray.children
    val filteredAssetDataList = assetDataList.filter(x => (x \ "name").values.toString == fileName)
    // Exactly one asset must carry the name; zero matches and duplicate names both give None, so a
    // duplicated name never loads either copy.
    val assetDataOpt = if (filteredAssetDataList.length == 1) {
      val assetData = filteredAssetDataList.head
      log(pc, "Asset data found ")
      Option(assetData)
    } else {
      log(pc, "No asset data or multiple asset data entries found for file named " + fileName)
      None
    }
    assetDataOpt
  }
  
  def getDataFrameForDatalakeAsset(pc: ProjectContext, assetAccessData: String): Option [DataFrame] = {
    val assetAccessDataJson = parse(assetAccessData)
    val assetId = (assetAccessDataJson \ "asset_id").values.toString
    val assetURL = (assetAccessDataJson \ "url").values.toString
    log(pc, "Asset URL is " + assetURL)
    // The URL comes from the Datalake response and is fetched with no extra headers.
    val httpResponse = getFileDataFromAWS_S3(pc, assetURL)
    val dataFrameOpt = httpResponse.code match {
      case RC_OK => {
        val fileContent = httpResponse.body
        // Store the file locally and create the DataFrame from there.
        val tmpFile = createAndLoadFile(pc, assetId, fileContent)
        val tmpFilePath = tmpFile.getPath
        getDataFrameFromFile(pc, tmpFilePath)
      }
      case _ => {
        log(pc, "File data could not be loaded from AWS S3 for asset ID " + assetId)
        None
      }
    }
    dataFrameOpt
  }
  
  // TODO: Error handling
  def getDataFrameFromFile(pc: ProjectContext, filePath: String): Option[DataFrame] = {
    // Without a Spark context no read is attempted and None is returned.
    val sparkContextOpt = pc.sco
    sparkContextOpt match {
      case Some(sc) => {
        val sqlContext = new org.apache.spark.sql.SQLContext(sc)
        val dataFrame = sqlContext.read
          .format("com.databricks.spark.csv")
          .option("header", "true") // Use first line of all files as header
          .option("inferSchema", "true") // Automatically infer data types
          .load(filePath)
        Option(dataFrame)
      }
      case None => {
        log(pc, "Spark context does not exist")
        None
      }
    }
  }
  
  // TODO: Error handling
  def createAndLoadFile(pc: ProjectContext, assetId: String, fileContent: String): java.io.File = {
    // Downloaded assets are stored as <home>/data/<assetId>.CSV.
    val dataDir = new java.io.File(pc.home + java.io.File.separator + "data")
    val filePath = pc.home + java.io.File.separator + "data" + java.io.File.separator + assetId + ".CSV"
    val file = new java.io.File(filePath)
    // The asset id comes from a service response, so the resolved path is checked to stay inside
    // the data directory; an id such as "../x" throws here, before any file is created or written.
    if (!file.getCanonicalFile.toPath.startsWith(dataDir.getCanonicalFile.toPath)) {
      throw new IllegalArgumentException("Asset id " + assetId + " does not name a file inside " + dataDir)
    }
    log(pc, "creating file " + file)
    // createNewFile returns false if the file already exists; Files.write below overwrites it
    // either way.
    val result = file.createNewFile()
    log(pc, "Result of creating the file is " + result)
    // The local copy is removed when the JVM exits, not when the DataFrame is released.
    file.deleteOnExit()
    import java.nio.file.{Paths, Files}
    import java.nio.charset.StandardCharsets
    Files.write(Paths.get(filePath), fileContent.getBytes(StandardCharsets.UTF_8))
    file
  }
  
  def createFileFromDataFrame(pc: ProjectContext, df: DataFrame, fileName: String): java.io.File = {
    val dirPath = pc.home + java.io.File.separator + "data" + java.io.File.separator + fileName
    val filePath = dirPath + ".CSV"
    // A single partition makes the CSV writer produce exactly one file whose name starts with
    // "part-00000" (part-00000-<uuid>-c000.csv), which the rename below depends on.
    df.repartition(1).write
      .format("com.databricks.spark.csv")
      .option("header", "true")
      .option("delimiter", ",")
      .save(dirPath)
    val dir = new java.io.File(dirPath)
    val tmpPartFile = dir.listFiles.filter(_.getName.startsWith("part-00000")).head.getPath
    val file = new java.io.File(filePath)
    // Move the single part file out of the output directory, then remove the directory
    new java.io.File(tmpPartFile).renameTo(file)
    dir.listFiles.foreach( f => f.delete )
    dir.delete
    file
  }
  
  def writeAssetToDatalake(pc: ProjectContext, url: String, fileContent: Iterator[String]): Int = {
    log(pc, "Writing file content to Datalake")
    val strBuilder = StringBuilder.newBuilder
    // getLines strips line terminators, so every line, the last included, gets "\r\n" back; "a,b"
    // and "1,2" become "a,b\r\n1,2\r\n".
    fileContent.foreach { 
      line => strBuilder.append(line + "\r\n")
    }
    log(pc, "StringBuilder length is " + strBuilder.length)
    log(pc, "File content (from StringBuilder) is the following")
    log(pc, strBuilder.result)
    
    val jURL = new java.net.URL(url)
    val conn = jURL.openConnection().asInstanceOf[java.net.HttpURLConnection]
    conn.setDoOutput(true)
    conn.setRequestMethod("PUT")
    // Asks S3 to encrypt the uploaded object at rest with AES256.
    conn.setRequestProperty("x-amz-server-side-encryption", "AES256")
    try {
      val outStream = conn.getOutputStream()
      val outStreamWriter = new java.io.OutputStreamWriter(outStream)
      try {
        outStreamWriter.write(strBuilder.result)
        outStreamWriter.flush()
      } finally {
        // The body must be fully written and the stream closed before getResponseCode, which
        // completes the request and reads the reply; it is closed also when the write throws.
        outStreamWriter.close()
      }
      val rc = conn.getResponseCode
      rc
    } finally conn.disconnect()
    
  }
  
  
  def addFileAssetToProject(pc: ProjectContext, fileName: String, assetId:String, 
      assetURL: String): Boolean = {
    val httpResponse = postAssetToProjectService(pc, fileName, assetId)
    val responseCode = httpResponse.code
    val addFileAssetToProjectResult = responseCode match {
      case c if c == RC_OK => {
        log(pc, "Post asset to project service was successful!")
        true
      }
      case _ => {
        log(pc, "Posting asset to project service failed, RC is " + responseCode)
        false
      }
    }
    addFileAssetToProjectResult
    
  }
  
  // API methods 
  
  /**
   *  Get the json document containing the data for the files currently available in the project
   *  by calling project service.
   *  
   *  @param pc a ProjectContext object providing the information needed to execute the 
   *         project services API call, specifically the project id and the access bearer 
   *         token for the project service
   *         
   *  @return the HTTP response whose body is the json document describing the available files
   *  
   */
  def getAvailableFilesDataFromProjectsService(pc: ProjectContext): 
                                               scalaj.http.HttpResponse[String] = {
    import scalaj.http._
    val url = composeServiceURL(ProjectServiceURL, pc.projectGuid, PSEPAssets, "", 
                                List(PSParamType -> PSParamValueS3File))
    // The bearer token is sent as the Authorization value exactly as held by the context.
    val httpResponse = Http(url).headers(Seq("Authorization" -> pc.bearerToken)).asString
    httpResponse
  }
  
  def getAssetAccessDataFromDatalakeService(pc: ProjectContext, assetID: String): 
      scalaj.http.HttpResponse[String] = {
    import scalaj.http._

    // Gives DatalakeServiceURL/<assetID>?use_aws_token=false; this call carries no Authorization
    // header.
    val url = composeServiceURL(DatalakeServiceURL, assetID, "", "", 
                                List(DLParamUseAWSToken -> "false"))
    val httpResponse = Http(url).asString
    httpResponse
  }
  
  def getFileDataFromAWS_S3(pc: ProjectContext, fileURL: String):
      scalaj.http.HttpResponse[String] = {
    import scalaj.http._

    val httpResponse = Http(fileURL).asString
    httpResponse
  }
  
  def requestToAddAssetToDatalake(pc: ProjectContext, fileName: String):
      scalaj.http.HttpResponse[String] = {
    import scalaj.http._
    val url = composeServiceURL(DatalakeServiceURL, "", "", "", List())
    log(pc, "Request to add asset URL is " + url)
    // The file name is rendered as a JSON string, so quotes and backslashes are escaped; a"b
    // becomes "a\"b".
    val data =  " { \"name\": " + compact(render(JString(fileName))) +
                ", \"data_format\": \"application/csv\", " +
                  "\"file_format\": \"application/csv\", " + 
                  "\"origin_country\": \"US\", " + 
                  "\"use_aws_token\": \"false\" } "
    log(pc, "Request to add asset data is " + data)
    val httpResponse = Http(url).postData(data)
                                .header("content-type", "application/json").asString
    log(pc, "Request to add asset response code is " + httpResponse.code)
    httpResponse
  }
  
  
  def notifyDatalakeServiceAddAssetComplete(pc: ProjectContext, assetId: String): 
      scalaj.http.HttpResponse[String] = {
    import scalaj.http._
    // Gives DatalakeServiceURL/<assetId>/complete; the empty body still makes the request a POST.
    val url = composeServiceURL(DatalakeServiceURL, assetId, DLEPComplete, "", List())
    log(pc, "Notify Datalake service that write of asset completed URL is " + url)
    val data = ""
    val httpResponse = Http(url).postData(data)
                                .header("content-type", "application/json").asString
    log(pc, "Notify Datalake service that write of asset completed response code is " + 
            httpResponse.code)
    httpResponse
  }
  
  def postAssetToProjectService(pc: ProjectContext, fileName: String, assetId: String): 
      scalaj.http.HttpResponse[String] = {
    import scalaj.http._
    val url = composeServiceURL(ProjectServiceURL, pc.projectGuid, PSEPAssets, "", List())
    // The project entry points at the Datalake service base URL; the asset is identified by
    // asset_id under properties.
    val assetData =  "\n" +
    "    { \n" +
    "      \"assets\": [\n" +
    "        {\n" +
    "          \"type\":\"file/s3\",\n" +
    s"""          "name":${compact(render(JString(fileName)))},\n""" +
    s"""          "url":${"\""}${DatalakeServiceURL}${"\""},\n""" + 
    "          \"properties\": {\n" +
    s"""            "asset_id":${"\""}${assetId}${"\""},\n""" +
    "\t          \"data_format\":\"application/csv\",\n" +
    "\t          \"file_format\":\"application/csv\"\n" +
    "\t        }\n" +
    "        }\n" +
    "      ]\n" +
    "    }\n" +
    "    "
    log(pc, "Asset data for post file to project is " + assetData)
    val httpResponse = Http(url).postData(assetData)
                                .headers(Seq("Authorization" -> pc.bearerToken, 
                                             "Content-Type" -> "application/json")).asString
    httpResponse
  }
  
  def composeServiceURL(
      baseURL: String, 
      objId1: String, 
      endPoint: String, 
      objId2: String, 
      paramList: List[(String, String)]): String = {
    val urlObjId1 = if (objId1.length > 0) "/" + objId1 else ""
    val urlEP= if (endPoint.length > 0) "/" + endPoint else ""
    val urlObjId2 = if (objId2.length > 0) "/" + objId2 else ""
    val urlParamList = if (!paramList.isEmpty) 
                           "?" + ((for (x <- paramList) yield (x._1 + "=" + x._2))
                                         .mkString(","))
                       else 
                           ""
    baseURL + urlObjId1 + urlEP + urlObjId2 + urlParamList
  }
  
  // Output helpers: display and logError always print, log prints only in debug mode.
  def display(pc: ProjectContext, msg: String) = {
    println(msg)
  }
  
  def logError(pc: ProjectContext, msg: String) = {
    println(msg)
  }
  
  /**
   * Debug output only; display and logError always print.
   */
  def log(pc: ProjectContext, msg: String) = {
    if (pc.debug) println(msg) 
  }

}
