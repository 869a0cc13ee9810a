// Does what a notebook does with this library: stores a local CSV file as a project file, lists
// the project's files and loads the file back.
// Usage: NotebookExample <local csv file> <project file name> <project id> <token>
package examples

import com.ibm.projectNotebookIntegration.{ProjectContext, ProjectUtil}
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.SparkSession

object NotebookExample {
  def main(args: Array[String]): Unit = {
    val Array(csvFile, fileName, projectId, token) = args
    val sc = new SparkContext(new SparkConf().setMaster("local[*]").setAppName("NotebookExample")
      .set("spark.driver.host", "localhost"))
    val home = java.nio.file.Files.createTempDirectory("notebook-home").toFile
    new java.io.File(home, "data").mkdir()
    val pc = ProjectContext(Some(sc), projectId, "Bearer " + token, home.getPath)
    val df = SparkSession.builder.getOrCreate().read.option("header", "true").csv(csvFile)
    println("Stored: " + ProjectUtil.storeDataFrameAsFile(pc, df, fileName))
    println("Project files: " + ProjectUtil.listAvailableFiles(pc))
    ProjectUtil.loadDataFrameFromFile(pc, fileName).foreach(_.show())
    sc.stop()
  }
}
