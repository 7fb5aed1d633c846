package org.bradetia.framework;

/**
 * The party that starts an application and creates its {@link ApplicationContext}.
 */
public interface ApplicationStarter {
}
