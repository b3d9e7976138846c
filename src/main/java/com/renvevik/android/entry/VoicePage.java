/*
 * Declares an empty class with no fields or methods.
 */
package com.renvevik.android.entry;

public class VoicePage {
}
