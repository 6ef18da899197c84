/*
 * Wraps a Datafaker Faker so that providers can be used only after being registered in a preload
 * pass. While preload runs its callback, each getProvider call fetches the provider through Faker
 * and records its class in _activeProviders. After that, calls are checked against that set.
 * Callers must therefore run preload and touch every provider they will need before using the
 * faker normally.
 */
package gw.gtapi.util;

import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import net.datafaker.Faker;
import net.datafaker.providers.base.AbstractProvider;
import net.datafaker.providers.base.ProviderRegistration;
import net.datafaker.service.FakeValuesService;
import net.datafaker.service.FakerContext;
import net.datafaker.service.RandomService;

/**
 * Faker restricted to providers loaded during preloading. Providers requested outside preloading
 * must have been loaded during preloading, otherwise an IllegalStateException is thrown.
 */
public class ThreadSafeDataFaker extends Faker {

    /**
     * Filled only while _preloading is true; adding a class a second time leaves a single entry.
     */
    private final Set<Class<? extends AbstractProvider<? extends ProviderRegistration>>> _activeProviders = new HashSet<>();
    private boolean _preloading;

    public ThreadSafeDataFaker() {
        super();
    }

    public ThreadSafeDataFaker(Locale locale) {
        super(locale);
    }

    public ThreadSafeDataFaker(Random random) {
        super(random);
    }

    public ThreadSafeDataFaker(Locale locale, Random random) {
        super(locale, random);
    }

    public ThreadSafeDataFaker(Locale locale, RandomService randomService) {
        super(locale, randomService);
    }

    public ThreadSafeDataFaker(FakeValuesService fakeValuesService, FakerContext context) {
        super(fakeValuesService, context);
    }

    public void preload(Consumer<ThreadSafeDataFaker> preloader) {
        // The flag is cleared in finally, so a preloader that throws still ends preloading, and
        // providers it reached before throwing stay registered.
        _preloading = true;
        try {
            preloader.accept(this);
        } finally {
            _preloading = false;
        }

    }

    @Override
    public <PR extends ProviderRegistration, AP extends AbstractProvider<PR>> AP getProvider(
            Class<AP> clazz, Function<PR, AP> valueSupplier) {
        if (_preloading) {
            AP provider = super.getProvider(clazz, valueSupplier);
            _activeProviders.add(clazz);
            return provider;
        }

        // Outside preloading, a class that was not recorded earlier is rejected instead of being
        // created on demand.
        if (_activeProviders.contains(clazz)) {
            return super.getProvider(clazz, valueSupplier);
        }

        throw new IllegalStateException("Provider was not loaded at initialization time: " + clazz.getName());
    }
}
