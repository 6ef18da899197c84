package gw.gtapi.util;

import gw.gtapi.util.selectors.WordSelector;

/**
 * Two random words from the word selector, joined by '-'.
 */
public class RandomWordPair {

    private static final LockingLazyVar<WordSelector> wordSelector = new LockingLazyVar<WordSelector>() {
        @Override
        protected WordSelector init() {
            return new WordSelector(0, 1);
        }
    };

    public static String get() {
        return wordSelector.get().randomWords(2, "-");
    }
}
