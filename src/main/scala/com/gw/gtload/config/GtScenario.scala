/*
 * Represents one scenario entry from the gt_exec configuration. It checks its own fields and its
 * references to other sections, collecting error messages prefixed with a YAML-style path instead
 * of throwing, and then turns itself into a Gatling population. validate runs the checks that need
 * only this entry; validateWorkloadRef and validateFeedRefs take the defined workloads and feeds
 * from outside. buildScenario attaches feeds, an exec of the test action with its iteration limit,
 * the workload's injection steps and a pause policy chosen by the load kind. Test actions are
 * cached per scenario id in GtLoadConfig.testActions, so repeated builds reuse one instance.
 */
package com.gw.gtload.config

import com.gw.gtload.config.GtLoadConfig.{argsToMap, findDuplicates, isIdentifier}
import com.gw.gtload.{ITestAction, KarateActionClass}
import io.gatling.core.Predef._
import io.gatling.core.structure.{PopulationBuilder, ScenarioBuilder}
import org.springframework.core.io.FileSystemResourceLoader

import scala.collection.mutable.ArrayBuffer
import scala.jdk.CollectionConverters.ListHasAsScala

case class GtScenario(id: String,
                      description: Option[String],
                      iterations: Option[Int],
                      workload: String,
                      feeds: Option[Seq[String]],
                      test_action_class: Option[String],
                      test_action_feature: Option[String],
                      test_action_args: Option[Seq[GtKeyValuePair]]) extends Validatable {

  override def validate: Seq[String] = {
    val errBuf = new ArrayBuffer[String]
    if (id.isEmpty)
      errBuf += s"gt_exec.scenarios[''].id: cannot be empty"
    if (!isIdentifier(id))
      errBuf += s"gt_exec.scenarios['$id'].id: '$id' is not a valid id (must start with letter or underscore, followed by zero or more letters, digits, or underscores)"
    // An absent iterations value is allowed and later means unlimited iterations in buildScenario;
    // only a defined value of zero or less is rejected.
    if (iterations.isDefined) {
      if (iterations.get <= 0) {
        errBuf += s"gt_exec.scenarios['$id'].iterations: must be > 0"
      }
    }
    errBuf.addAll(validateActionArgs)
    errBuf.addAll(validateAction)

    errBuf.toSeq
  }

  def validateWorkloadRef(definedWorkloads: Seq[GtWorkload]): Seq[String] = {
    val errBuf = new ArrayBuffer[String]
    if (!definedWorkloads.exists(w => w.id == workload)) {
      errBuf += s"gt_exec.scenarios['$id'].workload: could not find workload with id: '$workload'"
    }
    errBuf.toSeq
  }

  def validateFeedRefs(definedFeeds: Option[Seq[GtFeed]]): Seq[String] = {
    val errBuf = new ArrayBuffer[String]
    if (feeds.isDefined) {
      // When the scenario lists feeds but no feeds are defined, the id set is empty, so every
      // listed feed is reported; for example feeds a and b give two errors.
      val definedFeedIds: Set[String] = definedFeeds match {
        case Some(defseq) => defseq.map(_.id).toSet
        case None => Set()
      }
      val badFeedRefs = feeds.get.filterNot(feedref => definedFeedIds.contains(feedref))
      badFeedRefs.foreach(badFeedRef => {
        errBuf += s"gt_exec.scenarios['$id'].feeds: could not find feed with id: '$badFeedRef'"
      })
    }
    errBuf.toSeq
  }

  def validateActionArgs: Seq[String] = {
    val errBuf = new ArrayBuffer[String]
    val yamlPathPrefix = s"gt_exec.scenarios['$id']"

    if (test_action_args.isDefined) {
      val actionArgKeys = test_action_args.get.map(kvpair => kvpair.key)
      // All duplicated keys are reported together in one comma-joined message rather than one
      // message per key.
      val dupActionArgKeys = findDuplicates(actionArgKeys)
      if (dupActionArgKeys.nonEmpty) {
        errBuf += s"$yamlPathPrefix.test_action_args: duplicate key(s): ${dupActionArgKeys.mkString(",")}"
      }
      // Each pair's own validation errors are kept and prefixed with this scenario's path.
      errBuf.addAll(test_action_args.get.flatMap(_.validate).map(s => s"$yamlPathPrefix.test_action_args: $s"))
    }

    errBuf.toSeq
  }

  def validateAction: Seq[String] = {
    val errBuf = new ArrayBuffer[String]
    val yamlPathPrefix = s"gt_exec.scenarios['$id']"

    // Exactly one of test_action_class or test_action_feature must be set; both or neither is an
    // error.
    if (test_action_class.isDefined && test_action_feature.isDefined) {
      errBuf += s"$yamlPathPrefix: cannot define both test_action_class and test_action_feature"
    } else if (test_action_class.isDefined) {
      errBuf.addAll(validateTestActionClass)
    } else if (test_action_feature.isDefined) {
      // Only the feature file's existence is checked, resolved through Spring's filesystem
      // resource loader; its contents are not read.
      val fileResourceLoader = new FileSystemResourceLoader()
      val featureFilePath = fileResourceLoader.getResource(test_action_feature.get)
      if (!featureFilePath.exists()) {
        errBuf += s"$yamlPathPrefix.test_action_feature: feature file '${test_action_feature.get}' not found"
      }
    } else {
      errBuf += s"$yamlPathPrefix: either test_action_class or test_action_feature must be defined"
    }

    errBuf.toSeq
  }

  def validateTestActionClass: Seq[String] = {
    val errBuf = new ArrayBuffer[String]
    val yamlPathPrefix = s"gt_exec.scenarios['$id']"
    val testClass: Option[Class[_]] = try {
      Some(Class.forName(test_action_class.get))
    } catch {
      case _: ClassNotFoundException =>
        errBuf += s"$yamlPathPrefix.test_action_class: class '${test_action_class.get}' not found"
        None
      // Failures other than a missing class are turned into a message instead of stopping
      // validation of the remaining scenarios.
      case t: Throwable =>
        errBuf += s"$yamlPathPrefix.test_action_class: unexpected exception: $t"
        None
    }

    if (testClass.isDefined) {
      val testActionInterface = classOf[ITestAction]
      if (!testActionInterface.isAssignableFrom(testClass.get)) {
        errBuf += s"$yamlPathPrefix.test_action_class: class ${testClass.get.getName} is not a ${testActionInterface.getName}"
      } else {
        // Creates an instance through the no-argument constructor so the action class can check
        // its own arguments; its Java list of messages is prefixed like the other errors.
        val javaBuf = testClass.get.getDeclaredConstructor().newInstance().asInstanceOf[ITestAction].validate(argsToMap(test_action_args).toMap)
        errBuf.addAll(javaBuf.asScala.map(msg => s"$yamlPathPrefix.test_action_class: $msg").toSeq)
      }
    }

    errBuf.toSeq
  }

  def buildScenario(simulationClass: io.gatling.core.Predef.Simulation, gtLoadConfig: GtLoad): PopulationBuilder = {
    var s: ScenarioBuilder = scenario(id)

    // Feeds are attached in the order listed. If no gt_feeds section exists, the listed feeds are
    // skipped here instead of raising an exception.
    if (feeds.isDefined && gtLoadConfig.gt_feeds.isDefined) {
      feeds.get.foreach(feed_id => {
        gtLoadConfig.gt_feeds.get.find(_.id == feed_id) match {
          case Some(f) => s = s.feed(f.makeFeed)
          case None => throw new GtLoadConfigException(s"Feed id $feed_id not found")
        }
      })
    }

    // Without iterations, the action runs with the UNLIMITED_ITERATIONS constant.
    s = s.exec(com.gw.gtload.PreDef.JavaAkkaFeature(getOrMakeTestAction,
      if (iterations.isDefined) iterations.get else com.gw.gtload.JavaAkkaActionConstant.UNLIMITED_ITERATIONS))

    // The workload gives Right for open injection steps and Left for closed ones, and each goes to
    // the matching inject overload.
    val scenarioBuilder: PopulationBuilder = (gtLoadConfig.buildUserInjectionSteps(workload) match {
      case Right(openSteps) => s.inject(openSteps)
      case Left(closedSteps) => s.inject(closedSteps)
    })

    // Only the loadtest kind keeps pauses, with uniformPauses(10). Datagen and any unrecognised
    // kind disable pauses.
    gtLoadConfig.gt_load.kind match {
      case "datagen" => scenarioBuilder.disablePauses
      case "loadtest" => scenarioBuilder.uniformPauses(10)
      case _ => scenarioBuilder.disablePauses
    }
  }

  /**
   * The cache is keyed only by scenario id, so two scenarios with the same id would share one
   * action instance.
   */
  def getOrMakeTestAction: ITestAction = {
    GtLoadConfig.testActions.get(id) match {
      case Some(a) => a
      case None =>
        val newAction = makeTestAction
        GtLoadConfig.testActions.put(id, newAction)
        newAction
    }
  }

  private def makeTestAction: ITestAction = {
    val testActionInterface = classOf[ITestAction]
    // With no class configured, the Karate action class is used, which is why a feature file must
    // be set in that case.
    val testActionClass = Class.forName(test_action_class.getOrElse(classOf[KarateActionClass].getName))
    if (!testActionInterface.isAssignableFrom(testActionClass)) {
      throw new GtLoadConfigException(s"Class $test_action_class is not a ${testActionInterface.getName}")
    }
    // the Karate action is constructed with the feature file path
    val testAction: ITestAction = testActionClass match {
      // The Karate action receives the feature file path through its String constructor; every
      // other class needs a no-argument constructor.
      case c if c == classOf[KarateActionClass] => testActionClass.getDeclaredConstructor(classOf[String]).newInstance(test_action_feature.get).asInstanceOf[ITestAction]
      case _ => testActionClass.getDeclaredConstructor().newInstance().asInstanceOf[ITestAction]
    }
    // The action is initialised with the scenario's arguments once, before it is cached by
    // getOrMakeTestAction.
    testAction.initialize(argsToMap(test_action_args).toMap)
    testAction
  }

}
