/*
 * Runs ProjectUtil's store, list and load jobs over HTTP with a local Spark context, which is
 * started once for the class. Each test takes its own project id, because the server keeps assets
 * per project.
 */
package com.ibm.projectNotebookIntegration

import java.nio.file.Files
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

// The three jobs as a notebook calls them, against the stand-in for the services in stubs/.
object ProjectUtilJobsTest {
  var server: com.sun.net.httpserver.HttpServer = _
  var sc: SparkContext = _

  @BeforeClass def startServicesAndSpark(): Unit = {
    // Port 0 takes a free port, and the server starts with nothing stored.
    server = stubs.ProjectServicesStub.start(0)
    // These settings send the JVM's proxied HTTP requests to the server, which picks the service
    // by the Host header.
    System.setProperty("http.proxyHost", "localhost")
    System.setProperty("http.proxyPort", server.getAddress.getPort.toString)
    sc = new SparkContext(new SparkConf().setMaster("local[1]").setAppName("ProjectUtilJobsTest")
      .set("spark.driver.host", "localhost").set("spark.ui.enabled", "false"))
  }

  @AfterClass def stopServicesAndSpark(): Unit = {
    sc.stop()
    server.stop(0)
  }
}

class ProjectUtilJobsTest {
  import ProjectUtilJobsTest.sc

  /**
   * Each call makes a fresh temporary home with its data folder, so files from different tests
   * never collide.
   */
  def context(project: String, token: String = "Bearer abc"): ProjectContext = {
    val home = Files.createTempDirectory("home").toFile
    new java.io.File(home, "data").mkdir()
    ProjectContext(Some(sc), project, token, home.getPath)
  }

  def people: DataFrame =
    SparkSession.builder.getOrCreate().createDataFrame(Seq(("Ann", 31), ("Bob", 42))).toDF("name", "age")

  @Test def store(): Unit = {
    val pc = context("store")
    assertTrue(ProjectUtil.storeDataFrameAsFile(pc, people, "people.csv"))
    assertEquals(List("people.csv"), ProjectUtil.listAvailableFiles(pc))
  }

  @Test def list(): Unit = {
    val pc = context("list")
    ProjectUtil.storeDataFrameAsFile(pc, people, "a.csv")
    ProjectUtil.storeDataFrameAsFile(pc, people, "b.csv")
    // The server appends posted assets in order, so the listing follows the order in which files
    // were stored.
    assertEquals(List("a.csv", "b.csv"), ProjectUtil.listAvailableFiles(pc))
  }

  @Test def load(): Unit = {
    val pc = context("load")
    ProjectUtil.storeDataFrameAsFile(pc, people, "people.csv")
    val loaded = ProjectUtil.loadDataFrameFromFile(pc, "people.csv").get
    assertEquals(Seq("name", "age"), loaded.columns.toSeq)
    // The rows are compared as sets, so row order does not matter.
    assertEquals(Set(Seq("Ann", 31), Seq("Bob", 42)), loaded.collect().map(_.toSeq).toSet)
  }

  @Test def errorPaths(): Unit = {
    // A blank token makes the server answer 401. Each job then reports failure by its empty
    // result: an empty list, None or false.
    val unauthorized = context("errors", token = " ")
    assertEquals(List(), ProjectUtil.listAvailableFiles(unauthorized))
    assertEquals(None, ProjectUtil.loadDataFrameFromFile(unauthorized, "people.csv"))
    assertFalse(ProjectUtil.storeDataFrameAsFile(unauthorized, people, "people.csv"))

    val pc = context("errors")
    assertEquals(None, ProjectUtil.loadDataFrameFromFile(pc, "missing.csv"))
    // A double quote in the file name must survive the round trip unchanged.
    assertTrue(ProjectUtil.storeDataFrameAsFile(pc, people, "a\"b"))
    assertEquals(List("a\"b"), ProjectUtil.listAvailableFiles(pc))
  }
}
