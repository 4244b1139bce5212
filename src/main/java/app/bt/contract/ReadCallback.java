/*
 * Declares no methods, so any class may implement it freely.
 */
package app.bt.contract;

public interface ReadCallback {
}
