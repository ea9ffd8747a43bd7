/*
 * Empty final class; its private constructor blocks creating instances from outside.
 */
package ai.peldaria.shenai_sdk;

public final class R_2 {
    private R_2() {}
}
