package app.bt.contract;

/**
 * Declares no members, so holders cast it to a concrete type before use.
 */
public interface ConnectionController {
}
