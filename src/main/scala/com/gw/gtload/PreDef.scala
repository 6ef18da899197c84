package com.gw.gtload

import java.util.concurrent.atomic.AtomicInteger

import akka.actor.ActorSystem
import com.intuit.karate.PerfHook
import com.intuit.karate.core.{FeatureResult, FeatureRuntime, PerfEvent, ScenarioRuntime}
import com.intuit.karate.gatling.KarateProtocol
import com.intuit.karate.http.HttpRequest
import com.typesafe.scalalogging.StrictLogging
import io.gatling.commons.stats.{KO, OK}
import io.gatling.commons.util.Clock
import io.gatling.core.action.builder.ActionBuilder
import io.gatling.core.action.{Action, ExitableAction}
import io.gatling.core.session.Session
import io.gatling.core.stats.StatsEngine
import io.gatling.core.structure.ScenarioContext
import io.gatling.core.util.NameGen
import org.apache.commons.io.FilenameUtils

import scala.concurrent.{ExecutionContextExecutor, Future}

object JavaAkkaActionConstant {
  /** Passed as the iteration count when a scenario sets no iterations: the action is not capped. */
  val UNLIMITED_ITERATIONS: Int = -1
}

object PreDef {
  /** Runs a GT-Load test action once per virtual user, at most `iterations` times in all. */
  def JavaAkkaFeature(action: ITestAction, iterations: Int) = new JavaAkkaActionBuilder(action, iterations)
}

class JavaAkkaActionBuilder(action: ITestAction, iterations: Int) extends ActionBuilder {

  override def build(ctx: ScenarioContext, next: Action): Action = {
    val karateComponents = ctx.protocolComponentsRegistry.components(KarateProtocol.KarateProtocolKey)
    new JavaAkkaAction(action, iterations, karateComponents.protocol, karateComponents.system,
      ctx.coreComponents.statsEngine, ctx.coreComponents.clock, next)
  }
}

class JavaAkkaAction(action: ITestAction, iterations: Int, protocol: KarateProtocol, system: ActorSystem,
                     val statsEngine: StatsEngine, val clock: Clock, val next: Action)
  extends ExitableAction with NameGen with StrictLogging {

  override val name: String = genName("javaAkkaAction")

  private val runs = new AtomicInteger(0)

  override def execute(session: Session): Unit = {
    // past the cap a user passes on without running the action
    if (iterations != JavaAkkaActionConstant.UNLIMITED_ITERATIONS && runs.incrementAndGet() > iterations) {
      next ! session
      return
    }
    implicit val executor: ExecutionContextExecutor = system.dispatcher
    Future {
      try {
        action.execute(session, new GtLoadPerfHook(session))
        session
      } catch {
        case e: Throwable =>
          logger.error(s"Test action of scenario '${session.scenario}' failed", e)
          session.markAsFailed
      }
    }.foreach(next ! _)
  }

  /**
   * Reports each Karate request to Gatling inside a group named as LoggingPerfHook names it: the
   * call tag, else the feature file's base name; the scenario id when no feature was submitted.
   */
  private class GtLoadPerfHook(session: Session) extends PerfHook {
    private var groupName: String = session.scenario

    override def getPerfEventName(req: HttpRequest, sr: ScenarioRuntime): String = protocol.nameResolver(req, sr)

    override def reportPerfEvent(event: PerfEvent): Unit = {
      val status = if (event.isFailed) KO else OK
      statsEngine.logResponse(session.scenario, List(groupName), event.getName, event.getStartTime, event.getEndTime,
        status, Option(event.getStatusCode.toString), Option(event.getMessage))
    }

    // runs on the calling thread: com.gw.karate.Runner reads the result right after submit
    override def submit(runnable: Runnable): Unit = {
      runnable match {
        case fr: FeatureRuntime =>
          val callTag = fr.feature.getCallTag
          groupName = if (callTag == null) FilenameUtils.getBaseName(fr.feature.toString) else callTag
        case _ =>
      }
      runnable.run()
    }

    override def afterFeature(fr: FeatureResult): Unit = {}

    override def pause(millis: Number): Unit = Thread.sleep(millis.longValue)
  }
}
