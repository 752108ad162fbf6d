/*
 * An abstract base type that declares no fields or methods.
 */
package ads.client;

public abstract class AdsBase {

}
