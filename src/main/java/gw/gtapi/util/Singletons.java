package gw.gtapi.util;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configure which library will be used to generate the random data that appears in tests.
 */
public class Singletons {
    private static final Logger LOGGER = LoggerFactory.getLogger(Singletons.class);
    
    private static final String GTLOAD_RANDOM_GENERATION_FACTORY = "GTLOAD_RANDOM_GENERATION_FACTORY";

    private static String _defaultFactory = null;

    /**
     * The generator is built through init(), so it uses whichever _defaultFactory is set at that
     * moment.
     */
    private static final LockingLazyVar<AbstractRandomGeneration> _generator
            = new LockingLazyVar<AbstractRandomGeneration>() {
        @Override
        protected AbstractRandomGeneration init() {
            return Singletons.init();
        }
    };

    private static AbstractRandomGeneration init() {
        String environmentFactoryName = System.getenv(GTLOAD_RANDOM_GENERATION_FACTORY);
        // A non-blank environment value wins. An unset or blank variable falls back to
        // _defaultFactory, which may be null.
        String factoryName = !StringUtils.isBlank(environmentFactoryName) ? environmentFactoryName : _defaultFactory;
        AbstractRandomGeneration generator;

        // This guard is needed because a switch on a null String throws NullPointerException.
        if (factoryName != null) {
            // Matching is exact and case-sensitive. Any other name, including a misspelling,
            // silently selects RandomGenerationSelectors.
            switch (factoryName) {
                case "Faker":
                case "DataFaker":
                case "Data Faker":
                case "JavaFaker":
                case "Java Faker":
                    generator = new RandomGenerationDataFaker();
                    break;
                
                default:
                    generator = new RandomGenerationSelectors();
                    break;
            }
        } else {
            generator = new RandomGenerationSelectors();
        }
        
        LOGGER.info("Singletons.initialize() using random generation library: " + generator.getDescription());
        generator.initialize();
        return generator;
    }

    /**
     * This method may be needed to initialize the random value generator. The specific behavior of this method will
     * depend on what random generation library is being used (see initialize(String defaultFactory)).
     *
     * @return an AbstractRandomGeneration implementation
     */
    public static AbstractRandomGeneration initialize() {
        return _generator.get();
    }

    /**
     * This method may be used to initialize the random value generation. The library specified by
     * GTLOAD_RANDOM_GENERATION_FACTORY in the environment takes precedence over the given default.
     *
     * @param defaultFactory the name of the default data generation library to use. Values selecting Data Faker are:
     *                       "Faker," "DataFaker," "Data Faker," "JavaFaker," "Java Faker"
     *                       To use this default, the GTLOAD_RANDOM_GENERATION_FACTORY env variable cannot be set or
     *                       set to a blank/null value.
     * @return an AbstractRandomGeneration implementation
     */
    public static AbstractRandomGeneration initialize(String defaultFactory) {
        // This only stores the default. It must be set before the generator is first built to
        // affect the choice.
        _defaultFactory = defaultFactory;
        return _generator.get();
    }


    /**
     * This method gives access to the AbstractRandomGeneration singleton used in tests.
     *
     * @return AbstractRandomGeneration implementation
     */
    public static AbstractRandomGeneration getGenerator() {
        // This only warns. It then builds the generator anyway, using whatever default is
        // currently set.
        if (!_generator.isLoaded()) {
            LOGGER.warn("Please call Singletons.initialize() during test initialization before using the random generator");
        }
        return _generator.get();
    }

    public static String getGeneratorDescription() {
        return _generator.get().getDescription();
    }

}
