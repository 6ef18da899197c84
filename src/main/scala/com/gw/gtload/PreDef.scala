package com.gw.gtload

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import akka.actor.{Actor, ActorRef, ActorSystem, Props}
import com.intuit.karate.PerfHook
import com.intuit.karate.core.{FeatureResult, FeatureRuntime, PerfEvent, ScenarioRuntime}
import com.intuit.karate.gatling.KarateProtocol
import com.intuit.karate.http.HttpRequest
import com.typesafe.scalalogging.StrictLogging
import io.gatling.commons.stats.{KO, OK}
import io.gatling.commons.util.Clock
import io.gatling.commons.validation._
import io.gatling.core.action.builder.ActionBuilder
import io.gatling.core.action.{Action, ExitableAction, StopInjector}
import io.gatling.core.session.Session
import io.gatling.core.stats.StatsEngine
import io.gatling.core.structure.ScenarioContext
import io.gatling.core.util.NameGen
import org.apache.commons.io.FilenameUtils

import scala.collection.concurrent.TrieMap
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
    // every scenario of the run counts itself here before the run starts; only a capped one counts down
    val unfinished = JavaAkkaAction.unfinished.getOrElseUpdate(ctx.coreComponents.controller, new AtomicInteger)
    unfinished.incrementAndGet()
    val stopInjector = new StopInjector(_ => "every scenario has made its iterations".success, ctx.coreComponents.controller, next)
    new JavaAkkaAction(action, iterations, karateComponents.protocol, karateComponents.system,
      ctx.coreComponents.statsEngine, ctx.coreComponents.clock, next, unfinished, stopInjector)
  }
}

object JavaAkkaAction {
  /** Per run (its controller): the scenarios that have not made all their iterations. */
  private[gtload] val unfinished = TrieMap[ActorRef, AtomicInteger]()
}

class JavaAkkaAction(action: ITestAction, iterations: Int, protocol: KarateProtocol, system: ActorSystem,
                     val statsEngine: StatsEngine, val clock: Clock, val next: Action,
                     unfinished: AtomicInteger, stopInjector: Action)
  extends ExitableAction with NameGen with StrictLogging {

  override val name: String = genName("javaAkkaAction")

  private val runs = new AtomicInteger(0)
  private val finishedRuns = new AtomicInteger(0)

  override def execute(session: Session): Unit = {
    // past the cap a user passes on without running the action, after a short wait so that a
    // closed workload does not restart it in a tight loop
    if (iterations != JavaAkkaActionConstant.UNLIMITED_ITERATIONS && runs.incrementAndGet() > iterations) {
      session.eventLoop.schedule((() => next ! session): Runnable, 100, TimeUnit.MILLISECONDS)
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
    }.foreach { s =>
      // the last run of the last capped scenario ends the run when no scenario is uncapped; the stats
      // are written out first, as a forced stop of the injector leaves them unwritten
      if (finishedRuns.incrementAndGet() == iterations && unfinished.decrementAndGet() == 0)
        statsEngine.stop(system.actorOf(Props(new Actor { def receive = { case _ => stopInjector ! s } })), None)
      else next ! s
    }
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
