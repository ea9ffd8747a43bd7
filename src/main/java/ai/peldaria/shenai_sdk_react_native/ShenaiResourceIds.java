/*
 * Uninstantiable holder class with a private constructor and no members.
 */
package ai.peldaria.shenai_sdk_react_native;

public final class ShenaiResourceIds {
    private ShenaiResourceIds() {}
}
