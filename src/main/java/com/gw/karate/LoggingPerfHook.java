/*
 * Karate perf hook that only logs: each HTTP event is named by its request URL and logged at info
 * with the current group name, elapsed milliseconds, status code and message. submit sets the
 * group name and then runs the feature on the calling thread, so events are logged under the most
 * recently submitted feature; the group field is shared by all features submitted to one instance.
 * pause only logs and does not wait.
 */
package com.gw.karate;

import com.intuit.karate.PerfHook;
import com.intuit.karate.core.FeatureResult;
import com.intuit.karate.core.FeatureRuntime;
import com.intuit.karate.core.PerfEvent;
import com.intuit.karate.core.ScenarioRuntime;
import com.intuit.karate.http.HttpRequest;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingPerfHook implements PerfHook {

  private static final Logger LOGGER = LoggerFactory.getLogger(LoggingPerfHook.class);

  private String groupName;

  @Override
  public String getPerfEventName(HttpRequest request, ScenarioRuntime sr) {
    LOGGER.debug("LoggingPerfHook.getPerfEventName() called, returning url={}", request.getUrl());
    return request.getUrl();
  }

  @Override
  public void reportPerfEvent(PerfEvent event) {
    String message = event.getMessage();
    // Events without a message are logged with "None" so the line keeps the same shape.
    if (message == null) {
      message = "None";
    }
    LOGGER.info(
        "LoggingPerfHook.reportPerfEvent: {} {} {}ms status={} {}",
        new Object[] {
          groupName,
          event.getName(),
          event.getEndTime() - event.getStartTime(),
          event.getStatusCode(),
          message,
        });
  }

  @Override
  public void submit(Runnable runnable) {
    LOGGER.debug("LoggingPerfHook.submit() called");
    // The runnable must be a FeatureRuntime, as Runner.execute passes; the group is the call tag
    // when Runner set one, otherwise the feature's base name without directory or extension.
    FeatureRuntime featureRuntime = (FeatureRuntime) runnable;
    String basename = FilenameUtils.getBaseName(featureRuntime.feature.toString());
    String callTag = featureRuntime.feature.getCallTag();
    groupName = callTag == null ? basename : callTag;
    runnable.run();
  }

  @Override
  public void afterFeature(FeatureResult fr) {
    LOGGER.debug("LoggingPerfHook.afterFeature() called");
  }

  @Override
  public void pause(Number millis) {
    LOGGER.debug("LoggingPerfHook.pause() called with {} millis", millis);
  }
}
