package uts.sdk.modules.ivityCameraXUts;

import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The host's part that the tests and the example share: what a device and the runtime would give.
 */
public class Host {

    /** Robolectric's media retriever keys a file descriptor by the path of the file it is open on. */
    public static void keyFileDescriptorsByPath() {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                Field field = FileDescriptor.class.getDeclaredField("fd");
                field.setAccessible(true);
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
