package com.beltavio.android.backend.utils;

/**
 * The state of the background service's instance; the service declares it and keeps none yet.
 */
public class InstanceState {
}
