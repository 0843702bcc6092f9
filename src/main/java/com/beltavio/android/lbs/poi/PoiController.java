/*
 * Declares an empty public class in this package, with no fields or methods.
 */
package com.beltavio.android.lbs.poi;

public class PoiController {
}
