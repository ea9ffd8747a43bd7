/*
 * Empty abstract base class; it declares no fields or methods.
 */
package ai.peldaria.shenai_sdk;

public abstract class ShenAIBase {
}
