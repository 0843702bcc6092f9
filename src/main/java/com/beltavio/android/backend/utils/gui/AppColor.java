/*
 * Adds no members to the platform Color class, so its static constants and helpers are reachable
 * under this name.
 */
package com.beltavio.android.backend.utils.gui;

import android.graphics.Color;

public class AppColor extends Color {
}
