/*
 * A FileProvider subclass with no behavior of its own.
 */
package com.obdenex.dexdump;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
