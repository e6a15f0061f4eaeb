package yo.host.model;

/**
 * Marks that the host has started: LocaleUtils holds it once Host.onCreate has set it, before
 * the language is first applied.
 */
public class StartupGate {
}
