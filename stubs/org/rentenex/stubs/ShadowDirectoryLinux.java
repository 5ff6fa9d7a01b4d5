// Stand-in for the device's file system under Robolectric: Robolectric's own ShadowLinux opens paths
// through RandomAccessFile and fails for a directory, so UpgradeGate.syncDirectory could never run.
// This lets a directory open; Robolectric's Os.fsync and Os.close do nothing with the descriptor.
package org.rentenex.stubs;

import android.system.ErrnoException;
import java.io.File;
import java.io.FileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowDirectoryLinux extends ShadowLinux {
  @Implementation
  @Override protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
    // For a directory, flags and mode are ignored, and the descriptor refers to no opened file.
    return new File(path).isDirectory() ? new FileDescriptor() : super.open(path, flags, mode);
  }
}
