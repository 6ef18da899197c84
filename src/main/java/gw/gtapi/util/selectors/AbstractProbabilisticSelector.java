/*
 * Maps a random double in [0, 1) to a value by binary search over an ascending
 * cumulative-distribution list, returning the value at the same index in the parallel value list.
 * The subclass's initialize() builds both lists on the first lookup and is expected to call
 * initialize(int) first. setRandomizer can swap in a seeded Random to get a repeatable sequence.
 */
package gw.gtapi.util.selectors;

import gw.gtapi.util.RandomizationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Picks values according to a cumulative distribution held in _cdfList, with the matching
 * values in _valueList.  Subclasses fill both lists in initialize().
 */
public abstract class AbstractProbabilisticSelector {

  List<Double> _cdfList;

  List<String> _valueList;

  protected Random _randomizer;


  protected AbstractProbabilisticSelector() {
    setRandomizer(RandomizationUtil.getRandom());
  }

  protected abstract void initialize();

  protected void initialize(int size) {
    _cdfList = new ArrayList<Double>(size);
    _valueList = new ArrayList<String>(size);
  }

  public void setRandomizer(Random randomizer) {
    _randomizer = randomizer;
  }

  public String getValue() {
    return getValue(_randomizer.nextDouble());
  }

  private String getValue(double randomValue) {
    synchronized (this) {
      if (_cdfList == null) {
        initialize();
      }
    }
    // binarySearch needs _cdfList in ascending order; a miss returns -(insertion point)-1, which
    // is turned into the first entry whose cdf is at least randomValue. With cdf [0.2, 0.7, 1.0],
    // 0.5 gives -2, then index 1.
    int index = Collections.binarySearch(_cdfList, randomValue);
    if (index < 0) {
      index = -(index + 1);
    }
    // index equals size only when randomValue is above the last cdf, and then the last value is
    // used; an empty list still throws IndexOutOfBoundsException.
    return _valueList.get(index == _valueList.size() ? index - 1 : index);
  }

}
