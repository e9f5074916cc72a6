/*
 * Interface for a module's dependencies, target type and parent module.
 */
package app.module;

import component.Dependency;

public interface Module {
    Dependency[] getDependencies();

    Class<?> getTargetType();

    Module getParent();
}
