/*
 * Wraps a native SharedMemory.dll, loaded through JNA, so Java code can create, write, read and
 * close named shared-memory mappings. Each method passes Java strings or byte arrays to one native
 * function and turns a failure result into a SharedMemoryException. startSharing returns an int
 * handle, which shareToHandle writes to and stopSharing ends. share, read and getHandle take the
 * mapping name instead of a handle. Only the A entry points are called, and text is encoded with
 * the platform default charset.
 */
package phl.lib.memory.sharedMemory;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.WString;

import java.io.File;

public class SharedMemory {

    private NativeSharedMemory binding;

    /**
     * JNA maps each method by name to an export of the loaded DLL; an int carries a native handle,
     * and the int[] in StartSharing serves as an out-parameter.
     */
    private interface NativeSharedMemory extends Library {
        public int SharedMemory_StartSharingA(String filename, int filesize, int[] result);
        public int SharedMemory_StartSharingW(WString filename, int filesize, int[] result);
        public int SharedMemory_ShareToHandle(int hMapFile, byte[] contents, int size);
        public int SharedMemory_StopSharing(int hMapFile);
        public int SharedMemory_GetHandleA(String filename);
        public int SharedMemory_GetHandleW(WString filename);
        public int SharedMemory_ShareA(String filename, byte[] contents, int size);
        public int SharedMemory_ShareW(WString filename, byte[] contents, int size);
        public int SharedMemory_ReadA(String filename, byte[] buffer, int buffer_size);
        public int SharedMemory_ReadW(WString filename, byte[] buffer, int buffer_size);
    }

    public static class SharedMemoryException extends Exception {
        /**
         * Maps a native status to its symbolic name, e.g. -2 gives
         * SHARED_MEMORY_ERROR_OPENING_MAPPING_OBJECT; any code outside 0 to -3 is shown as
         * *Unknown error code(n)*.
         */
        static String parseCode(int code) {
            if (code == 0) {
                return "SHARED_MEMORY_OK";
            }
            else if (code == -1) {
                return "SHARED_MEMORY_ERROR_CREATING_MAPPING_OBJECT";
            }
            else if (code == -2) {
                return "SHARED_MEMORY_ERROR_OPENING_MAPPING_OBJECT";
            }
            else if (code == -3) {
                return "SHARED_MEMORY_ERROR_MAPPING_VIEW_FILE";
            }
            else {
                return ("*Unknown error code("+code+")*");
            }
        }

        /**
         * The message ends with the bracketed code name, e.g. "Could not read from {x}!
         * [SHARED_MEMORY_ERROR_MAPPING_VIEW_FILE]" for -3.
         */
        public SharedMemoryException(String message, int code) {
            super (
              message + "[" + parseCode(code) + "]"
            );
        }
    }

    /**
     * loadPath must be the directory holding SharedMemory.dll. The binding field belongs to each
     * instance, so every new SharedMemory loads the library through its own binding.
     */
    public SharedMemory(File loadPath) {
        synchronized(SharedMemory.class) {
            if (this.binding == null){
                // The absolute path makes JNA load this exact file rather than search its library
                // path.
                this.binding = Native.loadLibrary(new File(loadPath, "SharedMemory.dll").getAbsolutePath(), NativeSharedMemory.class);
            }
        }
    }

    /**
     * Returns the handle only when the status written to the out-parameter is 0.
     */
    public int startSharing(String filename, int filesize) throws SharedMemoryException {
        int hMapFile;
        int result;
        int[] _result = new int[1];

        // the native call reports its status through the out-parameter
        hMapFile = binding.SharedMemory_StartSharingA(filename, filesize, _result);

        result = _result[0];

        if (result != 0) {
            throw new SharedMemoryException(
              "Could not start sharing at {"+filename+"}! ",
              result
            );
        }

        return (hMapFile);
    }

    public void shareToHandle(int hMapFile, String contents) throws SharedMemoryException {
        int result;
        byte[] bytes;

        // The byte count, not the string length, is passed as the size, so multi-byte characters
        // are measured correctly.
        bytes = contents.getBytes();

        result = binding.SharedMemory_ShareToHandle(hMapFile, bytes, bytes.length);
        if (result != 0) {
            throw new SharedMemoryException(
              "Could not share \""+contents+"\" to {@"+hMapFile+"}! ",
              result
            );
        }
    }

    public void stopSharing(int hMapFile) throws SharedMemoryException {
        int result;

        result = binding.SharedMemory_StopSharing(hMapFile);
        if (result != 0) {
            throw new SharedMemoryException(
              "Could not stop sharing at {@"+hMapFile+"}! ",
              result
            );
        }
    }

    public int getHandle(String filename) throws SharedMemoryException {
        int hMapFile;

        // Here the return value itself is the handle, and 0 means failure; there is no separate
        // status.
        hMapFile = binding.SharedMemory_GetHandleA(filename);
        if (hMapFile == 0) {
            // The fixed code 1 is outside parseCode's table, so the message ends with *Unknown
            // error code(1)*.
            throw new SharedMemoryException(
              "Could not get handle of {"+filename+"}! ",
               1
            );
        }

        return (hMapFile);
    }

    public void share(String filename, String contents) throws SharedMemoryException {
        int result;
        byte[] bytes;

        bytes = contents.getBytes();

        result = binding.SharedMemory_ShareA(filename, bytes, bytes.length);

        if (result != 0) {
            throw new SharedMemoryException(
              "Could not share \""+contents+"\" to {"+filename+"}! ",
              result
            );
        }
    }

    public String read(String filename) throws SharedMemoryException {
        int result;
        byte[] buffer;

        // At most 1024 bytes can come back, the size passed as buffer_size.
        buffer = new byte[1024];

        result = binding.SharedMemory_ReadA(filename, buffer, buffer.length);

        if (result != 0) {
            throw new SharedMemoryException(
              "Could not read from {"+filename+"}! ",
              result
            );
        }

        // Native.toString stops at the first zero byte, so the text ends at the content's
        // terminator or where the unfilled zeros of the buffer begin.
        return (Native.toString(buffer));
    }
}
