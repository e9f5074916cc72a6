package component;

/**
 * A dependency that a Module declares.
 */
public class Dependency {
}
