/*
 * FileProvider subclass adding no behaviour; all file sharing uses the library defaults.
 */
package com.selsaro.mobile;

import androidx.core.content.FileProvider;

public class TakePhotoFileProvider extends FileProvider {
}
