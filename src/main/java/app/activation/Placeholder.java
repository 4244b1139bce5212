/*
 * Declares an empty public class with no fields or methods.
 */
package app.activation;

public class Placeholder {}
