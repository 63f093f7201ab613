/*
 * Declares an empty package-private final class with no fields or methods.
 */
package com.google.android.gms.cast;

final class d0_2 {
}
