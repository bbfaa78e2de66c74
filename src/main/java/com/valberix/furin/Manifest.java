/*
 * Exposes the package-scoped C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.valberix.furin;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String C2D_MESSAGE="com.valberix.furin.permission.C2D_MESSAGE";
  }
}
