package phl.lib.memory.sharedMemory;

import java.io.File;

/**
 * Arguments: a mapping name, then one or more texts. Shares the first text through the handle,
 * each further one by name, printing what is read back, then stops sharing. Loads the native
 * library from target/, where the build puts it.
 */
public class Example {

    public static void main(String[] args) {
        SharedMemory memory = new SharedMemory(new File("target"));

        try {
            int hMapFile = memory.startSharing(args[0], 1024);
            memory.shareToHandle(hMapFile, args[1]);
            System.out.println(memory.read(args[0]));
            for (int i = 2; i < args.length; i++) {
                memory.share(args[0], args[i]);
                System.out.println(memory.read(args[0]));
            }
            memory.stopSharing(memory.getHandle(args[0]));
            memory.read(args[0]);
        }
        catch (SharedMemory.SharedMemoryException e) {
            System.out.println(e.getMessage());
        }
    }
}
