/*
 * Checks the ProjectUtil rules that need no HTTP: asset lookup by name, the data-folder limit on
 * asset ids, the missing Spark context case and service URL assembly.
 */
package com.ibm.projectNotebookIntegration

import java.nio.file.Files
import org.junit.Assert._
import org.junit.Test

// The rules of ProjectUtil that need no server.
class ProjectUtilRulesTest {

  val home = Files.createTempDirectory("home").toFile
  new java.io.File(home, "data").mkdir()
  /**
   * There is no Spark context here, so no DataFrame can be built.
   */
  val pc = ProjectContext(None, "p1", "Bearer abc", home.getPath)

  @Test def namedAssetMustBeUnique(): Unit = {
    // b.csv appears twice, so only a.csv can be found.
    val filesData = """{"assets":[{"name":"a.csv","asset_id":"1"},{"name":"b.csv","asset_id":"2"},
                      |{"name":"b.csv","asset_id":"3"}]}""".stripMargin
    val found = ProjectUtil.getAssetDataForNamedFile(pc, filesData, "a.csv")
    assertEquals("1", (found.get \ "asset_id").values)
    assertEquals(None, ProjectUtil.getAssetDataForNamedFile(pc, filesData, "c.csv"))
    assertEquals(None, ProjectUtil.getAssetDataForNamedFile(pc, filesData, "b.csv"))
  }

  @Test def assetIdCannotLeaveDataFolder(): Unit = {
    try {
      // The id ../x would lead to home, the data folder's parent, so the check below looks there.
      ProjectUtil.createAndLoadFile(pc, "../x", "a,b")
      fail("expected IllegalArgumentException")
    } catch {
      case _: IllegalArgumentException =>
    }
    assertFalse(new java.io.File(home, "x.CSV").exists)
  }

  @Test def noSparkContextGivesNoDataFrame(): Unit = {
    // A real file is written, so only the missing context can make the result None.
    val file = ProjectUtil.createAndLoadFile(pc, "1", "a,b\n1,2\n")
    assertEquals(None, ProjectUtil.getDataFrameFromFile(pc, file.getPath))
  }

  @Test def serviceURLHasOnlyGivenParts(): Unit = {
    // Empty parts are left out. Query pairs follow "?" and are joined by commas, not ampersands.
    assertEquals("http://h/b", ProjectUtil.composeServiceURL("http://h/b", "", "", "", List()))
    assertEquals("http://h/b/id/ep/id2?k=v,k2=v2",
      ProjectUtil.composeServiceURL("http://h/b", "id", "ep", "id2", List("k" -> "v", "k2" -> "v2")))
    assertEquals("http://h/b/ep?k=v", ProjectUtil.composeServiceURL("http://h/b", "", "ep", "", List("k" -> "v")))
  }
}
