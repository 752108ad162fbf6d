package components;

/**
 * Stand-in for the library's install result type; the app only passes it on.
 */
public class ProfileResult {
}
