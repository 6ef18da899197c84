/*
 * Iterator of Scala string maps feeding test data; validate and initialize default to no errors
 * and doing nothing.
 */
package com.gw.gtload;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import scala.collection.immutable.Map;

public interface ITestFeed extends Iterator<Map<String, String>> {

  default List<String> validate(Map<String, String> args) {
    return Collections.emptyList();
  }

  default void initialize(Map<String, String> args) {}
}
