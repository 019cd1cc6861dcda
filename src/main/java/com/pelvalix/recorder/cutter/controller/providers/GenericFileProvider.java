/*
 * An empty FileProvider subclass that gives the app its own provider class.
 */
package com.pelvalix.recorder.cutter.controller.providers;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
