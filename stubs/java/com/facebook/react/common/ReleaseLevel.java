// Stand-in for React Native's ReleaseLevel (host program, see README).
package com.facebook.react.common;

public enum ReleaseLevel {
  EXPERIMENTAL,
  CANARY,
  STABLE
}
