package com.ibm.projectNotebookIntegration

import org.apache.spark.SparkContext

/**
 *  The information that every ProjectUtil call needs about the notebook and its project.
 *
 *  @param sco the notebook's Spark context, if any; without one no DataFrame is loaded
 *  @param projectGuid the id of the project, as used in the Projects service URLs
 *  @param bearerToken the Authorization value sent to the Projects service, exactly as held
 *         (e.g. "Bearer abc")
 *  @param home the notebook's home folder; its data folder receives downloaded and written files
 *  @param debug true to print the log output of ProjectUtil
 */
case class ProjectContext(sco: Option[SparkContext], projectGuid: String, bearerToken: String,
                          home: String, debug: Boolean = false)
