package com.cybeto.sdk.common;

/**
 * Marks a class whose names must stay as written, since callers reach it by name.
 */
public interface NonObfuscatable {
}
